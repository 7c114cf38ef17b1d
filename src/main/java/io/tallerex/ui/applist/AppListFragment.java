/*
 * Shows the app list from a ViewModel shared with the activity, filters it live by a lowercased
 * query, and lets the user create clones in a virtual or profile mode and launch existing ones
 * through CloneEngine. LiveData observers for apps, clone-state version, loading and error drive
 * renderApps, which clears and rebuilds every row view on each call; refreshCloneFlags re-queries
 * CloneEngine before renders triggered by new data, a version bump or onResume. Clone creation and
 * APK import run on plain background threads and return to the UI thread through runOnUiThread,
 * checking the nulled binding to skip work after the view is destroyed. Import copies the picked
 * APK into private storage, parses it with PackageManager, resolves a launch activity, then sends
 * an AppInfo into the normal clone path.
 */
package io.tallerex.ui.applist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.core.IconLoader;
import io.tallerex.databinding.FragmentAppListBinding;
import io.tallerex.membership.CloneLaunchAccessGate;
import io.tallerex.model.AppInfo;
import io.tallerex.model.CloneInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 首页应用列表 Fragment：展示应用列表、搜索过滤、创建与启动分身、导入 APK。
 */
@SuppressWarnings("deprecation")
public class AppListFragment extends Fragment {
    /**
     * Request code matched in onActivityResult, so only results started by openApkPicker trigger
     * an import.
     */
    private static final int REQUEST_IMPORT_APK = 2301;
    /**
     * Android attribute namespace URI; getAndroidAttribute tries it first when reading manifest
     * attributes, then falls back to the un-namespaced attribute.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * ViewBinding 实例，通过生成的绑定类访问布局控件。
     * 在 {@link #onDestroyView()} 中置 null，防止 Fragment 视图销毁后内存泄漏。
     */
    private FragmentAppListBinding binding;

    /**
     * ViewModel，与 Activity 共享实例，负责：
     * <ul>
     *   <li>加载应用列表</li>
     *   <li>暴露 LiveData 供 UI 层观察（apps/loading/error）</li>
     * </ul>
     * 通过 {@link ViewModelProvider#get(Class)} 获取，生命周期与 Activity 绑定。
     */
    private AppListViewModel appListViewModel;

    /**
     * 克隆引擎引用，通过它执行分身操作：
     * <ul>
     *   <li>createClone(AppInfo, String) — 创建应用分身</li>
     *   <li>launchClone(CloneInfo) — 启动已创建的分身</li>
     *   <li>getClonesByOriginalPackage(String) — 查询分身列表</li>
     *   <li>isCloned(String) — 判断是否已分身</li>
     * </ul>
     * 通过 {@link CloneEngine#getInstance(android.content.Context)} 获取单例。
     */
    private CloneEngine cloneEngine;

    /**
     * 已加载的全量应用列表，
     * 由 ViewModel 提供，搜索时从此列表中按关键字过滤。
     */
    private List<AppInfo> appList;
    /**
     * Lowercased, trimmed search text. It starts empty, so the first render shows every app, and
     * while it is empty filterApps returns appList itself.
     */
    private String currentQuery = "";

    /**
     * Fragment 创建视图时的回调，进行 ViewBinding 绑定和 ViewModel/引擎获取
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // ViewBinding 绑定：false 表示不直接 addView 到 container
        binding = FragmentAppListBinding.inflate(inflater, container, false);

        // 获取与 Activity 共享的 ViewModel 实例
        appListViewModel = new ViewModelProvider(requireActivity())
                .get(AppListViewModel.class);

        // 获取 CloneEngine 单例
        cloneEngine = CloneEngine.getInstance(requireContext());

        // Only the root is returned here; listeners and observers are attached in onViewCreated,
        // where getViewLifecycleOwner is available.
        return binding.getRoot();
    }

    /**
     * 配置布局、注册观察者、触发首次数据加载
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 配置搜索功能
        setupSearch();
        // 配置下拉刷新
        setupSwipeRefresh();

        // The import button is found by resource name at runtime, so the null check skips wiring
        // when the layout has no such view.
        View importButton = view.findViewById(getImportButtonId());
        if (importButton != null) {
            importButton.setOnClickListener(v -> openApkPicker());
        }

        // 注册 LiveData 观察者
        observeApps();

        // 首次加载数据
        appListViewModel.loadApps(false);
    }

    // ==================== 搜索 ====================

    /**
     * 设置搜索栏监听：
     * <ul>
     *   <li>实时监听输入，将关键字转为小写后缓存在 currentQuery</li>
     *   <li>每次输入变化立即调用 renderApps()，无需点击搜索按钮</li>
     * </ul>
     */
    private void setupSearch() {
        // 搜索框 TextWatcher：每次文本变化实时过滤列表
        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 将输入转为小写并去首尾空格，统一用于大小写不敏感匹配
                currentQuery = s == null ? "" : s.toString().toLowerCase().trim();
                // 立即重绘列表，显示过滤结果
                renderApps();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * 配置下拉刷新：
     * <ul>
     *   <li>用户下拉触发 SwipeRefreshLayout 刷新</li>
     *   <li>调用 ViewModel 重新加载（forceRefresh=true）</li>
     *   <li>刷新指示器状态在 {@link #observeApps} 中随 loading LiveData 更新</li>
     * </ul>
     */
    private void setupSwipeRefresh() {
        // 下拉刷新监听：用户下拉时触发
        binding.swipeRefresh.setOnRefreshListener(
            () -> appListViewModel.loadApps(true)
        );
    }

    /**
     * All observers are bound to the view lifecycle, so they stop when the view is destroyed and
     * receive the latest value again when a new view observes. The apps and cloneStateVersion
     * observers both re-sync clone flags before rendering.
     */
    private void observeApps() {
        // 观察应用列表数据变化
        appListViewModel.getApps().observe(getViewLifecycleOwner(), apps -> {
            // Keeps the ViewModel's list itself; refreshCloneFlags then calls setCloned on those
            // same AppInfo objects.
            appList = apps;
            refreshCloneFlags();
            // 数据就绪，使用当前搜索关键字过滤后重绘
            renderApps();
        });
        // A version bump means clone state changed; before the first app list arrives there is
        // nothing to re-flag or render, so it returns early.
        appListViewModel.getCloneStateVersion().observe(getViewLifecycleOwner(), version -> {
            if (appList == null) {
                return;
            }
            refreshCloneFlags();
            renderApps();
        });

        // 观察加载状态变化
        appListViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // 仅当加载中且列表为空时显示全屏 ProgressBar，已有列表时不显示
            boolean showProgress = Boolean.TRUE.equals(isLoading) && appList == null;
            // Example: on the first load, with isLoading true and no list, the spinner shows and
            // the list hides. On a pull-to-refresh with a list present, the list stays visible and
            // the swipe indicator shows instead.
            binding.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            binding.rvAppList.setVisibility(showProgress ? View.GONE : View.VISIBLE);
            // 已有列表时刷新指示器随加载状态显示，加载结束即隐藏
            binding.swipeRefresh.setRefreshing(Boolean.TRUE.equals(isLoading) && appList != null);
        });

        // 观察错误消息（加载失败时展示给用户）
        appListViewModel.getError().observe(getViewLifecycleOwner(), error -> {
            if (error != null) {
                // Each non-null error is shown once, then cleared through the ViewModel; null
                // values are ignored.
                Snackbar.make(binding.getRoot(), error, Snackbar.LENGTH_LONG).show();
                appListViewModel.clearError();   // 清除错误状态
            }
        });
    }

    // ==================== 渲染 ====================

    /**
     * 将 appList 经搜索过滤后逐项渲染到 layout_app_list 中：
     * <ul>
     *   <li>从 item_app_info.xml 填充每项视图</li>
     *   <li>绑定分身按钮（创建分身）和列表项点击（启动分身）事件</li>
     *   <li>更新应用数量文本</li>
     * </ul>
     */
    private void renderApps() {
        // binding is null after onDestroyView, and appList is null before the first emission;
        // UI-thread callbacks and onResume can reach here in either state, so rendering is
        // skipped. With 120 apps and a query matching 3, the count reads 共 3 / 120 个应用.
        if (binding == null || appList == null) return;

        // 1. 清空旧列表
        binding.layoutAppList.removeAllViews();
        // 2. 准备布局填充器
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // 3. 根据搜索关键字过滤应用列表，返回匹配的 AppInfo 子列表
        List<AppInfo> filteredApps = filterApps(appList);

        // 4. 逐项渲染：inflate 填充 item_app_info.xml 布局，绑定数据，添加到容器
        for (AppInfo appInfo : filteredApps) {
            // 从 item_app_info.xml 布局创建视图（attachToRoot=false，由容器统一管理）
            View appView = inflater.inflate(
                R.layout.item_app_info,
                binding.layoutAppList,
                false
            );
            // 绑定应用数据到视图子控件（图标、名称、包名、已分身标记等）
            bindAppItem(appView, appInfo);
            // 将渲染好的应用条目添加到列表容器中
            binding.layoutAppList.addView(appView);
        }

        // 5. 更新应用总数显示
        binding.tvAppCount.setText(
            "共 " + filteredApps.size() + " / " + appList.size() + " 个应用"
        );
    }

    /**
     * Asks CloneEngine about every app and overwrites its cloned flag, so apps whose clones were
     * removed also become uncloned, not only newly cloned ones.
     */
    private void refreshCloneFlags() {
        if (appList == null) {
            return;
        }
        for (AppInfo appInfo : appList) {
            appInfo.setCloned(cloneEngine.isCloned(appInfo.getPackageName()));
        }
    }

    // ==================== 过滤 ====================

    /**
     * 根据当前关键字过滤应用列表
     *
     * @param source 全量应用列表
     * @return 匹配的子列表（无过滤条件时返回原列表引用）
     */
    private List<AppInfo> filterApps(List<AppInfo> source) {
        // 无过滤条件时返回原列表引用
        if (currentQuery.isEmpty()) {
            // The returned list is appList itself in this case, so callers only iterate it and
            // must not modify it.
            return source;
        }
        List<AppInfo> filtered = new ArrayList<>();
        // Example: the query "chat" matches an app named "My Chat" through its lowercased name, or
        // the package com.example.chatapp through its package name.
        for (AppInfo appInfo : source) {
            // 关键字包含在应用名或包名中都算匹配
            if (appInfo.getAppName().toLowerCase().contains(currentQuery)
                    || appInfo.getPackageName().toLowerCase().contains(currentQuery)) {
                filtered.add(appInfo);
            }
        }
        return filtered;
    }

    // ==================== 绑定 item 数据 ====================

    /**
     * 将 AppInfo 数据绑定到 item_app_info.xml 的视图组件
     *
     * @param view    从 item_app_info.xml 填充的视图
     * @param appInfo 待绑定的应用信息
     */
    private void bindAppItem(View view, AppInfo appInfo) {
        // 查找布局中的各个子控件（此处用 findViewById 而非 View Binding，因为是动态 inflate 的子布局）
        ImageView ivIcon = view.findViewById(R.id.iv_app_icon);
        TextView tvName = view.findViewById(R.id.tv_app_name);
        TextView tvPackage = view.findViewById(R.id.tv_package_name);
        TextView tvCloneBtn = view.findViewById(R.id.tv_clone_btn);
        TextView tvSystemTag = view.findViewById(R.id.tv_system_tag);
        TextView tvClonedTag = view.findViewById(R.id.tv_cloned_tag);

        // 设置应用图标
        ivIcon.setImageDrawable(IconLoader.loadIcon(
            requireContext(),
            appInfo.getPackageName()
        ));
        // 设置应用显示名称
        tvName.setText(appInfo.getAppName());
        // 设置包名（用于用户识别应用身份）
        tvPackage.setText(appInfo.getPackageName());

        // 显示系统应用标签
        tvSystemTag.setVisibility(appInfo.isSystemApp() ? View.VISIBLE : View.GONE);

        // 显示 Flutter 应用标签
        // 布局中可能不存在 tv_flutter_tag，此时 findViewById 返回 null，需安全处理
        TextView tvFlutterTag = view.findViewById(R.id.tv_flutter_tag);
        if (tvFlutterTag != null) {
            tvFlutterTag.setVisibility(appInfo.isFlutterApp() ? View.VISIBLE : View.GONE);
        }

        // 根据已创建的分身模式设置标签与按钮状态
        List<CloneInfo> clones = cloneEngine.getClonesByOriginalPackage(appInfo.getPackageName());
        // Both flags come from one clones query per row; together they decide the tag text, the
        // button label, and which mode a click creates.
        boolean hasVirtual = CloneEngine.hasCloneMode(clones, appInfo.getPackageName(), "virtual");
        boolean hasProfile = CloneEngine.hasCloneMode(clones, appInfo.getPackageName(), "profile");
        if (hasVirtual || hasProfile) {
            tvClonedTag.setVisibility(View.VISIBLE);
            if (hasVirtual && hasProfile) {
                tvClonedTag.setText("两种模式已创建");
                tvCloneBtn.setText("已创建");
                // With both modes present, the button is disabled and dimmed, so its click
                // listener does not fire.
                tvCloneBtn.setEnabled(false);
                tvCloneBtn.setAlpha(0.5f);
            } else {
                // Example: if only a profile clone exists, the tag reads 工作资料已创建 and the button
                // offers 添加另一模式. A click then goes to createClone(appInfo), which creates the
                // virtual mode.
                tvClonedTag.setText(hasVirtual ? "虚拟容器已创建" : "工作资料已创建");
                tvCloneBtn.setText("添加另一模式");
                tvCloneBtn.setEnabled(true);
                tvCloneBtn.setAlpha(1f);
            }
        } else {
            // 未克隆：显示"克隆"按钮，启用状态，可点击
            tvClonedTag.setVisibility(View.GONE);
            tvCloneBtn.setText(R.string.clone_button);
            tvCloneBtn.setEnabled(true);
            tvCloneBtn.setAlpha(1f);
        }

        // 绑定"分身"按钮点击事件. With only the virtual mode created, it adds the profile mode.
        tvCloneBtn.setOnClickListener(v -> {
            // hasVirtual is captured when the row is bound. If the state changes before the click,
            // createClone(appInfo, mode) checks isCloned again on the worker thread.
            if (hasVirtual) {
                createClone(appInfo, "profile");
            } else {
                createClone(appInfo);
            }
        });

        // 单击列表项启动已存在分身（优先虚拟容器，无则取第一个）
        view.setOnClickListener(v -> launchExistingClones(appInfo));
    }

    /**
     * 创建应用分身（主流程入口）
     */
    private void createClone(AppInfo appInfo) {
        // Checked on the UI thread, so an existing virtual clone gives immediate feedback without
        // starting a worker thread; imported APKs enter here as well.
        List<CloneInfo> clones = cloneEngine.getClonesByOriginalPackage(appInfo.getPackageName());
        if (CloneEngine.hasCloneMode(clones, appInfo.getPackageName(), "virtual")) {
            Snackbar.make(binding.getRoot(), "虚拟容器分身已创建", Snackbar.LENGTH_SHORT).show();
            return;
        }
        createClone(appInfo, "virtual");
    }

    /**
     * 按指定模式创建应用分身
     *
     * <p>子线程执行：</p>
     * <ol>
     *   <li>CloneEngine.ensureLoaded() 确保引擎就绪</li>
     *   <li>CloneEngine.createClone(AppInfo, String mode) 执行实际克隆流程</li>
     *   <li>显示分身创建成功/失败提示</li>
     * </ol>
     *
     * @param appInfo 待创建分身的目标应用
     * @param mode    分身模式，如 "virtual"
     */
    private void createClone(AppInfo appInfo, String mode) {
        // Shows progress and disables import. Every path out of the worker, success or exception,
        // ends in showCloneResult, which restores both on the UI thread.
        binding.progressBar.setVisibility(View.VISIBLE);
        setImportButtonEnabled(false);

        new Thread(() -> {
            try {
                // 确保引擎已加载
                cloneEngine.ensureLoaded();
                // Checked again after ensureLoaded, because the button state was computed earlier;
                // the thrown message becomes the text of the failure Snackbar.
                if (cloneEngine.isCloned(appInfo.getPackageName(), mode)) {
                    throw new IllegalStateException("所选模式的分身已创建");
                }
                CloneInfo cloneInfo = cloneEngine.createClone(appInfo, mode);
                showCloneResult(cloneInfo, null);
            } catch (Exception e) {
                // 发生异常：展示失败信息
                showCloneResult(null, e.getMessage());
            }
        }).start();
    }

    private void launchExistingClones(AppInfo appInfo) {
        // The item click hands the launch to CloneLaunchAccessGate as a callback rather than
        // launching directly.
        CloneLaunchAccessGate.runIfAllowed(requireActivity(), () -> launchExistingClonesAllowed(appInfo));
    }

    private void launchExistingClonesAllowed(AppInfo appInfo) {
        List<CloneInfo> clones = cloneEngine.getClonesByOriginalPackage(appInfo.getPackageName());
        if (clones.isEmpty()) {
            // 无已存在的分身，不处理
            return;
        }
        // 优先选择虚拟容器分身（若存在），否则选择第一个分身
        CloneInfo cloneInfo = cloneEngine.getCloneByOriginalPackage(
                appInfo.getPackageName(), "virtual");
        // Example: a package with both profile and virtual clones launches the virtual one; a
        // package with only a profile clone launches clones.get(0).
        if (cloneInfo != null) {
            cloneEngine.launchClone(cloneInfo);
        } else {
            cloneEngine.launchClone(clones.get(0));
        }
    }

    /**
     * 系统 APK 选择器：通过 SAF（Storage Access Framework）获取 APK 的 Uri，失败时回退到 GET_CONTENT。
     */
    private void openApkPicker() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("application/vnd.android.package-archive");
        try {
            // If no activity handles ACTION_OPEN_DOCUMENT for the APK MIME type,
            // startActivityForResult throws. The catch then retries with a chooser over
            // GET_CONTENT for any type, and isApkFile rejects picks that are not APKs.
            startActivityForResult(picker, REQUEST_IMPORT_APK);
        } catch (Exception ignored) {
            Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
            fallback.addCategory(Intent.CATEGORY_OPENABLE);
            fallback.setType("*/*");
            startActivityForResult(Intent.createChooser(fallback, "选择 APK 安装包"), REQUEST_IMPORT_APK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancellation, and results without a Uri, so a dismissed
        // picker does nothing.
        if (requestCode != REQUEST_IMPORT_APK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        importApkFromUri(data.getData());
    }

    private void importApkFromUri(Uri apkUri) {
        // The display name may be null when the provider offers none. isApkFile then falls back to
        // the Uri path and MIME type, and sanitizeApkName falls back to import.apk.
        String apkName = getDisplayName(apkUri);
        if (!isApkFile(apkUri, apkName)) {
            Snackbar.make(binding.getRoot(), "请选择 .apk 安装包", Snackbar.LENGTH_SHORT).show();
            return;
        }
        // On failure, showCloneResult restores the progress bar and the button. On success they
        // are restored on the UI thread just before createClone is called.
        binding.progressBar.setVisibility(View.VISIBLE);
        setImportButtonEnabled(false);
        new Thread(() -> {
            try {
                cloneEngine.ensureLoaded();
                // The content Uri is copied to a real file, because getPackageArchiveInfo and the
                // AssetManager both read from a filesystem path; the AppInfo gets the copy's
                // absolute path.
                File sourceApk = copyApkToImportDir(apkUri, apkName);
                PackageInfo packageInfo = parseArchive(sourceApk);
                if (packageInfo == null || packageInfo.packageName == null) {
                    throw new IllegalStateException("无法解析 APK");
                }
                String packageName = packageInfo.packageName;
                // The import requires a launch activity; without one it fails, and the failure
                // Snackbar shows 未找到入口 Activity.
                String launchActivityName = findLaunchActivityName(sourceApk, packageInfo);
                if (launchActivityName == null || launchActivityName.trim().isEmpty()) {
                    throw new IllegalStateException("未找到入口 Activity");
                }
                String appName = readArchiveLabel(sourceApk, packageInfo);
                // Built as the same AppInfo type the list uses, so an imported APK goes through
                // the same createClone path as listed apps.
                AppInfo importedApp = new AppInfo(
                        packageName,
                        appName,
                        false,
                        sourceApk.getAbsolutePath(),
                        launchActivityName
                );
                // A detached fragment has no activity, so the worker returns without any UI
                // update.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!isAdded() || binding == null) {
                        return;
                    }
                    binding.progressBar.setVisibility(View.GONE);
                    setImportButtonEnabled(true);
                    // Runs on the UI thread, so createClone(AppInfo) can check for an existing
                    // virtual clone and start its own worker, which shows the progress bar again.
                    createClone(importedApp);
                });
            } catch (Exception e) {
                showCloneResult(null, e.getMessage());
            }
        }).start();
    }

    /**
     * 分身创建结果处理：从子线程回到主线程展示结果
     *
     * @param cloneInfo    克隆成功时返回的 CloneInfo，失败为 null
     * @param errorMessage 克隆失败时的错误消息，成功时为 null
     */
    private void showCloneResult(CloneInfo cloneInfo, String errorMessage) {
        // 通过 Activity.runOnUiThread() 将 UI 操作切回主线程
        Activity activity = getActivity();
        // getActivity is read on the worker thread; when the fragment is detached it is null and
        // the result is dropped.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // 防御性检查：Fragment 可能在回调到达前被销毁
            if (!isAdded() || binding == null) return;
            // 隐藏加载进度条
            binding.progressBar.setVisibility(View.GONE);
            setImportButtonEnabled(true);

            if (cloneInfo != null) {
                // 克隆成功：
                // 1. 更新列表中对应应用的 isCloned 标记
                if (appList != null) {
                    // Only the first app whose package equals the clone's original package is
                    // flagged. renderApps then redraws, and bindAppItem rebuilds the button state
                    // from CloneEngine queries.
                    for (AppInfo item : appList) {
                        // 通过原包名匹配找到对应的应用项
                        if (cloneInfo.getOriginalPackageName().equals(item.getPackageName())) {
                            item.setCloned(true);    // 标记为已克隆
                            break;
                        }
                    }
                    // 2. 重新渲染列表，更新按钮状态
                    renderApps();
                }
                // 3. Snackbar 提示创建成功，提供"启动"按钮，经 CloneLaunchAccessGate 检查后启动分身
                Snackbar.make(binding.getRoot(), "✓ " + cloneInfo.getDisplayName() + " 创建成功", Snackbar.LENGTH_LONG)
                        .setAction("启动", v -> CloneLaunchAccessGate.runIfAllowed(requireActivity(), () -> cloneEngine.launchClone(cloneInfo)))
                        .show();
            } else {
                // 克隆失败：展示错误信息
                Snackbar.make(binding.getRoot(), "创建分身失败: " + (errorMessage != null ? errorMessage : "未知错误"), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Accepts the pick if any of three checks passes, tried in order: display name ending in .apk,
     * Uri path ending in .apk, or the resolver's MIME type. A document Uri without an .apk suffix
     * but typed application/vnd.android.package-archive still passes. Locale.US keeps the
     * lowercasing independent of the device locale.
     */
    private boolean isApkFile(Uri apkUri, String displayName) {
        if (displayName != null && displayName.toLowerCase(Locale.US).endsWith(".apk")) {
            return true;
        }
        String path = apkUri.getPath();
        if (path != null && path.toLowerCase(Locale.US).endsWith(".apk")) {
            return true;
        }
        String type = requireContext().getContentResolver().getType(apkUri);
        return "application/vnd.android.package-archive".equals(type);
    }

    /**
     * Null-safe on binding because it runs from UI-thread callbacks that can arrive after
     * onDestroyView. It looks the button up by name each time, as onViewCreated does.
     */
    private void setImportButtonEnabled(boolean enabled) {
        if (binding == null) {
            return;
        }
        View button = binding.getRoot().findViewById(getImportButtonId());
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    private int getImportButtonId() {
        // getIdentifier returns 0 when no id with this name exists in the app package.
        return getResources().getIdentifier("btn_import_apk", "id", requireContext().getPackageName());
    }

    /**
     * Queries only the DISPLAY_NAME column. A null cursor, an empty cursor, a missing column or
     * any exception all yield null instead of an error.
     */
    private String getDisplayName(Uri apkUri) {
        try (Cursor cursor = requireContext().getContentResolver()
                .query(apkUri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
            return index < 0 ? null : cursor.getString(index);
        } catch (Exception ignored) {
            return null;
        }
    }

    private File copyApkToImportDir(Uri apkUri, String displayName) throws IOException {
        File importDir = new File(requireContext().getFilesDir(), "import_apks");
        if (!importDir.exists() && !importDir.mkdirs()) {
            throw new IOException("无法创建导入目录");
        }
        // The millisecond prefix keeps repeated imports of the same file from overwriting each
        // other, giving names such as <millis>_Game.apk.
        File sourceApk = new File(importDir, System.currentTimeMillis() + "_" + sanitizeApkName(displayName));
        try (InputStream inputStream = requireContext().getContentResolver().openInputStream(apkUri);
             FileOutputStream outputStream = new FileOutputStream(sourceApk)) {
            // The null check sits inside try-with-resources, so the already opened output stream
            // is still closed when the input cannot be read.
            if (inputStream == null) {
                throw new IOException("无法读取安装包");
            }
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // sync forces the copied bytes to storage before the file is parsed and used as the
            // clone source.
            outputStream.getFD().sync();
        }
        // A source that delivered no bytes leaves a zero-length file, which is rejected here with
        // 安装包为空.
        if (sourceApk.length() == 0) {
            throw new IOException("安装包为空");
        }
        return sourceApk;
    }

    /**
     * Example: "Downloads/My Game (1).APK" keeps "My Game (1).APK" after the last slash, becomes
     * "My_Game__1_.APK", and keeps its suffix because the check ignores case. A null or blank name
     * becomes import.apk, "readme" becomes readme.apk, and a name ending in a slash is kept whole
     * with the slash turned into an underscore.
     */
    private String sanitizeApkName(String displayName) {
        String name = displayName == null || displayName.trim().isEmpty() ? "import.apk" : displayName.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < name.length()) {
            name = name.substring(slash + 1);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!name.toLowerCase(Locale.US).endsWith(".apk")) {
            name += ".apk";
        }
        return name;
    }

    /**
     * API 33 and above use the PackageInfoFlags overload, and older releases use int flags.
     * GET_ACTIVITIES fills packageInfo.activities for the fallback in findLaunchActivityName. A
     * null result for an unparsable file becomes 无法解析 APK in the caller.
     */
    private PackageInfo parseArchive(File apkFile) {
        PackageManager packageManager = requireContext().getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(),
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES));
        }
        return packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
    }

    private String readArchiveLabel(File apkFile, PackageInfo packageInfo) {
        PackageManager packageManager = requireContext().getPackageManager();
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo != null) {
            // An archive's ApplicationInfo has no install location, so both source dirs point at
            // the copied file, letting loadLabel read label resources from it. A null or empty
            // label, or an exception, falls back to the package name.
            applicationInfo.sourceDir = apkFile.getAbsolutePath();
            applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
            try {
                CharSequence label = applicationInfo.loadLabel(packageManager);
                if (label != null && label.length() > 0) {
                    return label.toString();
                }
            } catch (Exception ignored) {
            }
        }
        return packageInfo.packageName;
    }

    /**
     * Resolution order: first the MAIN/LAUNCHER activity or alias from the manifest, then the
     * first exported activity, then the first declared activity, each made fully qualified.
     * Returns null when no activity is declared.
     */
    private String findLaunchActivityName(File apkFile, PackageInfo packageInfo) {
        String manifestActivity = findManifestLauncherActivity(apkFile, packageInfo.packageName);
        if (manifestActivity != null && !manifestActivity.trim().isEmpty()) {
            return manifestActivity;
        }
        if (packageInfo.activities == null || packageInfo.activities.length == 0) {
            return null;
        }
        for (ActivityInfo activityInfo : packageInfo.activities) {
            if (activityInfo != null && activityInfo.exported) {
                return normalizeActivityName(packageInfo.packageName, activityInfo.name);
            }
        }
        return normalizeActivityName(packageInfo.packageName, packageInfo.activities[0].name);
    }

    /**
     * Intent filters are not part of PackageInfo, so the binary manifest is read through a
     * separately constructed AssetManager. Any reflection or parsing failure returns null, letting
     * the caller fall back to PackageInfo.activities.
     */
    private String findManifestLauncherActivity(File apkFile, String packageName) {
        AssetManager assetManager = null;
        XmlResourceParser parser = null;
        try {
            // 通过隐藏 API 创建独立的 AssetManager 并加载 APK，读取其二进制 AndroidManifest.xml
            Constructor<AssetManager> constructor =
                    AssetManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            assetManager = constructor.newInstance();
            Method addAssetPath = AssetManager.class.getDeclaredMethod(
                    "addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            Object cookie = addAssetPath.invoke(assetManager, apkFile.getAbsolutePath());
            // addAssetPath yields a nonzero Integer cookie when the APK was added; zero or any
            // other result means it could not be loaded.
            if (!(cookie instanceof Integer) || ((Integer) cookie) == 0) {
                return null;
            }
            parser = assetManager.openXmlResourceParser("AndroidManifest.xml");
            return parseLauncherActivity(parser, packageName);
        } catch (Exception ignored) {
            return null;
        } finally {
            // The parser and the private AssetManager are closed on every path, including the
            // early return and exceptions.
            if (parser != null) {
                parser.close();
            }
            if (assetManager != null) {
                assetManager.close();
            }
        }
    }

    /**
     * Streams through the manifest, tracking one activity or activity-alias at a time. Its start
     * tag records the name, the targetActivity for aliases, and the depth; nested action and
     * category tags set the two flags. On the matching end tag at the same depth, the entry is
     * returned if both MAIN and LAUNCHER were seen; otherwise all state resets. The first
     * qualifying entry in document order wins.
     */
    private String parseLauncherActivity(XmlResourceParser parser, String packageName) throws Exception {
        boolean inActivity = false;
        String activityTag = null;
        String activityName = null;
        String targetActivity = null;
        int activityDepth = -1;
        boolean hasMainAction = false;
        boolean hasLauncherCategory = false;
        int event = parser.next();
        while (event != XmlResourceParser.END_DOCUMENT) {
            if (event == XmlResourceParser.START_TAG) {
                String tag = parser.getName();
                if ("activity".equals(tag) || "activity-alias".equals(tag)) {
                    inActivity = true;
                    activityTag = tag;
                    activityDepth = parser.getDepth();
                    activityName = getAndroidAttribute(parser, "name");
                    targetActivity = "activity-alias".equals(tag)
                            ? getAndroidAttribute(parser, "targetActivity")
                            : null;
                    hasMainAction = false;
                    hasLauncherCategory = false;
                } else if (inActivity && "action".equals(tag)) {
                    hasMainAction |= "android.intent.action.MAIN".equals(getAndroidAttribute(parser, "name"));
                } else if (inActivity && "category".equals(tag)) {
                    hasLauncherCategory |= "android.intent.category.LAUNCHER".equals(getAndroidAttribute(parser, "name"));
                }
            } else if (event == XmlResourceParser.END_TAG
                    && inActivity
                    && parser.getDepth() == activityDepth
                    && parser.getName().equals(activityTag)) {
                if (hasMainAction && hasLauncherCategory) {
                    // For an alias, its target is launched: an alias .Launcher targeting
                    // .MainActivity in package com.example.app yields
                    // com.example.app.MainActivity.
                    String finalName = targetActivity == null || targetActivity.trim().isEmpty()
                            ? activityName
                            : targetActivity;
                    return normalizeActivityName(packageName, finalName);
                }
                inActivity = false;
                activityTag = null;
                activityName = null;
                targetActivity = null;
                activityDepth = -1;
                hasMainAction = false;
                hasLauncherCategory = false;
            }
            event = parser.next();
        }
        return null;
    }

    /**
     * Compiled manifests usually store android: attributes under the Android namespace; the
     * un-namespaced lookup covers attributes stored without it.
     */
    private String getAndroidAttribute(XmlResourceParser parser, String attr) {
        String value = parser.getAttributeValue(ANDROID_NS, attr);
        return value != null ? value : parser.getAttributeValue(null, attr);
    }

    /**
     * Examples for package com.example.app: ".ui.Main" gives com.example.app.ui.Main, "Main" gives
     * com.example.app.Main, and "org.x.Main" is kept unchanged. A null or blank name yields null.
     */
    private String normalizeActivityName(String packageName, String activityName) {
        if (activityName == null || activityName.trim().isEmpty()) {
            return null;
        }
        if (activityName.startsWith(".")) {
            return packageName + activityName;
        }
        if (activityName.indexOf('.') < 0) {
            return packageName + "." + activityName;
        }
        return activityName;
    }

    @Override
    public void onResume() {
        // Re-syncs flags on every resume, so clones created or removed while the fragment was
        // paused show up; before the first list arrives there is nothing to render.
        super.onResume();
        // Fragment 恢复时刷新一次当前列表的克隆状态
        if (appList != null) {
            refreshCloneFlags();
            renderApps();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 清空 ViewBinding 引用，防止 Fragment 视图已销毁但 binding 仍持有 View 导致的内存泄漏
        binding = null;
    }
}
