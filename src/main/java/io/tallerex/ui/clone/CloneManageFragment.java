/*
 * Shows every clone held by CloneEngine as inflated rows in a plain container, with launch and
 * delete actions on each row, plus a count line and an empty-state toggle. Every change rebuilds
 * all rows from getAllClones and then recomputes the empty state, so the two calls always run as a
 * pair. The changes are a delete, a successful launch and the engine finishing its load. A launch
 * goes through CloneLaunchAccessGate first, and only the allowed callback reaches the engine. The
 * view binding lives between onCreateView and onDestroyView, and background reloads check it
 * before redrawing.
 */
package io.tallerex.ui.clone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.core.IconLoader;
import io.tallerex.databinding.FragmentCloneManageBinding;
import io.tallerex.membership.CloneLaunchAccessGate;
import io.tallerex.model.CloneInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 分身管理页面
 *
 * 管理所有应用分身，提供启动、删除操作。
 * 点击分身行直接启动分身。
 */
public class CloneManageFragment extends Fragment {

    private FragmentCloneManageBinding binding;
    private CloneEngine cloneEngine;
    /**
     * Formats creation times to the minute using the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentCloneManageBinding.inflate(inflater, container, false);
        // The engine is fetched before the view exists, so onViewCreated can read clones right
        // away.
        cloneEngine = CloneEngine.getInstance(requireContext());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        renderClones();
        updateEmptyState();
    }

    /**
     * 渲染所有分身项
     */
    private void renderClones() {
        // Clearing first keeps repeated calls from appending duplicate rows; each clone gets a
        // freshly inflated view, with no recycling.
        binding.layoutCloneList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        List<CloneInfo> clones = cloneEngine.getAllClones();

        for (CloneInfo clone : clones) {
            View itemView = inflater.inflate(R.layout.item_clone_app, binding.layoutCloneList, false);
            bindCloneItem(itemView, clone);
            binding.layoutCloneList.addView(itemView);
        }
    }

    /**
     * 绑定单个分身数据
     */
    private void bindCloneItem(View itemView, CloneInfo clone) {
        ImageView ivIcon = itemView.findViewById(R.id.iv_clone_icon);
        TextView tvName = itemView.findViewById(R.id.tv_clone_name);
        TextView tvOriginal = itemView.findViewById(R.id.tv_clone_original);
        TextView tvTime = itemView.findViewById(R.id.tv_clone_time);
        TextView tvLaunchCount = itemView.findViewById(R.id.tv_clone_launch_count);
        TextView tvLaunchBtn = itemView.findViewById(R.id.tv_launch_btn);
        TextView tvDeleteBtn = itemView.findViewById(R.id.tv_delete_btn);

        // 加载图标
        Drawable icon = IconLoader.loadIcon(requireContext(), clone);
        // Falls back to the launcher foreground drawable when IconLoader returns null.
        if (icon != null) {
            ivIcon.setImageDrawable(icon);
        } else {
            ivIcon.setImageResource(R.drawable.ic_launcher_foreground);
        }

        tvName.setText(clone.getDisplayName());
        tvOriginal.setText("原应用: " + clone.getOriginalPackageName());
        // getCreateTime is treated as epoch milliseconds by the Date constructor.
        tvTime.setText("创建于: " + dateFormat.format(new Date(clone.getCreateTime())));
        tvLaunchCount.setText("已启动 " + clone.getLaunchCount() + " 次");

        // 启动按钮
        tvLaunchBtn.setOnClickListener(v -> launchClone(clone));

        // 整行点击也可启动
        itemView.setOnClickListener(v -> launchClone(clone));

        // 删除按钮
        tvDeleteBtn.setOnClickListener(v -> {
            // Removal happens only on the positive button; the negative button has a null listener
            // and just dismisses the dialog.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.confirm_delete)
                    .setMessage(R.string.confirm_delete_msg)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        cloneEngine.removeClone(clone.getId());
                        // Rebuilding after removal drops the deleted row and lowers the count text
                        // by one.
                        renderClones();
                        updateEmptyState();
                        // clone is the row's captured object, so its display name is still
                        // available after the engine has removed it.
                        Snackbar.make(binding.getRoot(), "已卸载 " + clone.getDisplayName(), Snackbar.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });
    }

    /**
     * 经启动访问校验允许后，才启动分身。
     */
    private void launchClone(CloneInfo clone) {
        // If the gate refuses, the runnable never runs and nothing is launched.
        CloneLaunchAccessGate.runIfAllowed(requireActivity(), () -> launchCloneAllowed(clone));
    }

    /**
     * 校验通过后的实际启动逻辑。
     */
    private void launchCloneAllowed(CloneInfo clone) {
        boolean success = cloneEngine.launchClone(clone);
        // On success the rows are rebuilt so their text, such as the launch count, is read fresh
        // from the engine; on failure the rows are left untouched.
        if (success) {
            renderClones();
            updateEmptyState();
        } else {
            Snackbar.make(binding.getRoot(),
                    "启动失败，请确认原应用已安装", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新空状态视图
     */
    private void updateEmptyState() {
        List<CloneInfo> clones = cloneEngine.getAllClones();
        // Zero clones shows the empty layout and hides rvClones; the count line is set in both
        // cases, e.g. "共 0 个分身".
        if (clones.isEmpty()) {
            binding.layoutEmpty.setVisibility(View.VISIBLE);
            binding.rvClones.setVisibility(View.GONE);
        } else {
            binding.layoutEmpty.setVisibility(View.GONE);
            binding.rvClones.setVisibility(View.VISIBLE);
        }
        binding.tvCloneCount.setText("共 " + clones.size() + " 个分身");
    }

    @Override
    public void onResume() {
        super.onResume();
        // CloneEngine 若尚未加载完成，
        // 在后台线程等待加载完成后再刷新
        if (!cloneEngine.isLoaded()) {
            new Thread(() -> {
                cloneEngine.ensureLoaded();
                // Skip the redraw if the fragment is no longer attached, or its view is gone by
                // the time the redraw runs.
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        if (binding == null) {
                            return;
                        }
                        renderClones();
                        updateEmptyState();
                    });
                }
            }, "CloneManage-WaitLoad").start();
        }
        renderClones();
        updateEmptyState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding releases the view, and the background redraw checks this field to
        // skip its work.
        binding = null;
    }
}
