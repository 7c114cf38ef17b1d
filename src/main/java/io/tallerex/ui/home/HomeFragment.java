/*
 * Builds the dashboard: summary figures for the clones held by CloneEngine, a row per clone with
 * launch and delete actions, and a trial-days banner. refreshClones pairs renderClones with
 * updateStats and runs after a delete, after a successful launch and when the engine finishes its
 * background load. Launches pass through CloneLaunchAccessGate before reaching the engine. The
 * statistics are derived locally: a clone counts as running if it was launched within the past
 * hour, and storage is a fixed estimate per clone, not a measured size.
 */
package io.tallerex.ui.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.core.IconLoader;
import io.tallerex.databinding.FragmentHomeBinding;
import io.tallerex.membership.CloneLaunchAccessGate;
import io.tallerex.membership.ConsentHelper;
import io.tallerex.membership.DeviceMembershipAccess;
import io.tallerex.membership.TrialAccessPolicy;
import io.tallerex.model.CloneInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dashboard 页面 (Home)
 *
 * 显示分身概览数据：总数、运行中、存储占用，以及分身列表。
 * 点击分身行直接启动分身，点击删除按钮卸载分身。
 */
public class HomeFragment extends Fragment {

    private FragmentHomeBinding binding;
    private CloneEngine cloneEngine;
    /**
     * Formats creation times to the minute using the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        cloneEngine = CloneEngine.getInstance(requireContext());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        renderClones();
        updateStats();
        updateTrialDays();
    }

    /**
     * 动态渲染分身列表
     */
    private void renderClones() {
        // Clears old rows so repeated refreshes do not stack duplicates; rows are inflated anew
        // each time.
        binding.rvClones.removeAllViews();
        List<CloneInfo> clones = cloneEngine.getAllClones();
        LayoutInflater inflater = LayoutInflater.from(requireContext());

        for (CloneInfo clone : clones) {
            View itemView = inflater.inflate(R.layout.item_clone_app, binding.rvClones, false);
            bindCloneItem(itemView, clone);
            binding.rvClones.addView(itemView);
        }
    }

    /**
     * 绑定单个分身项的数据与事件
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
        if (icon != null) {
            ivIcon.setImageDrawable(icon);
        } else {
            // A null icon falls back to the launcher foreground drawable.
            ivIcon.setImageResource(R.drawable.ic_launcher_foreground);
        }

        tvName.setText(clone.getDisplayName());
        tvOriginal.setText("原应用: " + clone.getOriginalPackageName());
        tvTime.setText("创建于: " + dateFormat.format(new Date(clone.getCreateTime())));
        tvLaunchCount.setText("已启动 " + clone.getLaunchCount() + " 次");

        // 启动按钮（经启动访问校验后才实际启动）
        tvLaunchBtn.setOnClickListener(v -> launchClone(clone));

        // 整行点击也可启动（同一校验）
        itemView.setOnClickListener(v -> launchClone(clone));

        // 删除按钮
        tvDeleteBtn.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.confirm_delete)
                    .setMessage(R.string.confirm_delete_msg)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Removal runs only after confirmation; refreshClones then rebuilds the
                        // rows and recounts the stats.
                        cloneEngine.removeClone(clone.getId());
                        refreshClones();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });
    }

    /**
     * 经启动访问校验允许后，才启动分身。
     */
    private void launchClone(CloneInfo clone) {
        CloneLaunchAccessGate.runIfAllowed(requireActivity(), () -> launchCloneAllowed(clone));
    }

    /**
     * 校验通过后的实际启动逻辑。
     */
    private void launchCloneAllowed(CloneInfo clone) {
        boolean success = cloneEngine.launchClone(clone);
        // A failed launch shows a modal dialog; a success refreshes, so the launch counts and the
        // running figure are read again.
        if (!success) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("启动失败")
                    .setMessage("无法启动该应用分身，请确认原应用已安装。")
                    .setPositiveButton("确定", null)
                    .show();
        } else {
            refreshClones();
        }
    }

    /**
     * 更新统计数据
     */
    private void updateStats() {
        List<CloneInfo> clones = cloneEngine.getAllClones();
        int total = clones.size();

        // 运行中统计：1小时内有启动记录的视为运行中
        int running = 0;
        long usedBytes = 0;
        long now = System.currentTimeMillis();
        for (CloneInfo c : clones) {
            // The cutoff is 60 * 60 * 1000 = 3,600,000 ms before now, so a clone launched 59
            // minutes ago counts as running and one launched 61 minutes ago does not.
            if (c.getLastLaunchTime() > now - 60 * 60 * 1000) {
                running++;
            }
            // 50 * 1024 * 1024 = 52,428,800 fits in an int, and the long sum grows from there;
            // three clones give 157,286,400 bytes, shown as "150.0 MB".
            usedBytes += 50 * 1024 * 1024; // 估算 50MB/个
        }

        binding.tvTotalClones.setText(String.valueOf(total));
        binding.tvRunningClones.setText(String.valueOf(running));
        binding.tvStorageUsed.setText(formatSize(usedBytes));

        // 空状态
        if (clones.isEmpty()) {
            // An empty list shows the placeholder and hides the clone container.
            binding.layoutEmpty.setVisibility(View.VISIBLE);
            binding.rvClones.setVisibility(View.GONE);
        } else {
            binding.layoutEmpty.setVisibility(View.GONE);
            binding.rvClones.setVisibility(View.VISIBLE);
        }
    }

    private void refreshClones() {
        renderClones();
        updateStats();
    }

    /**
     * 更新试用期剩余天数
     */
    private void updateTrialDays() {
        // Without accepted consent, the banner stays hidden and installed days are never looked
        // up.
        if (!ConsentHelper.isAccepted(requireContext())) {
            binding.tvTrialDays.setVisibility(View.GONE);
            return;
        }
        int days = DeviceMembershipAccess.getInstalledDays(requireContext());
        // Remaining days are the trial constant minus the days since install; zero or less hides
        // the banner, so on the day installed days equal FREE_TRIAL_DAYS nothing is shown.
        int remaining = TrialAccessPolicy.FREE_TRIAL_DAYS - days;
        if (remaining > 0) {
            binding.tvTrialDays.setVisibility(View.VISIBLE);
            binding.tvTrialDays.setText("试用期剩余 " + remaining + " 天");
        } else {
            binding.tvTrialDays.setVisibility(View.GONE);
        }
    }

    private String formatSize(long bytes) {
        // Picks the first unit the value stays below: 1536 bytes gives "1.5 KB", and values of 1
        // GiB and above use two decimals. String.format uses the default locale, so the decimal
        // mark may be a comma.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    @Override
    public void onResume() {
        super.onResume();
        // CloneEngine 若尚未加载完成，
        // 在后台线程等待加载完成后再刷新
        if (!cloneEngine.isLoaded()) {
            // ensureLoaded runs off the main thread. The redraw is posted to the UI thread, but
            // only while the fragment is attached, and it runs only while the view still exists.
            new Thread(() -> {
                // This runs off the main thread, because ensureLoaded blocks until the engine has
                // loaded.
                cloneEngine.ensureLoaded();
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        if (binding != null) {
                            refreshClones();
                        }
                    });
                }
            }, "HomeFragment-WaitLoad").start();
        }
        // Runs at once even when the engine is still loading, showing what getAllClones returns
        // now; the background thread adds a second refresh later.
        refreshClones();
        // The trial banner is recomputed on every resume, so consent accepted elsewhere shows up
        // when the user returns.
        updateTrialDays();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The posted redraw tests this field before touching any views.
        binding = null;
    }
}
