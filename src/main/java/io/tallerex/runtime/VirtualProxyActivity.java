package io.tallerex.runtime;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.databinding.ActivityCloneStartupBinding;
import io.tallerex.model.CloneInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Host activity that stands in for a cloned app's activity. It shows the startup state while the
 * clone loads, then creates the plugin Activity, attaches it with this activity's token and window,
 * and forwards lifecycle calls, results, permission results and back presses to it. A failure
 * leaves the startup screen with an error panel.
 */
public class VirtualProxyActivity extends Activity {
    private static final String TAG = "VirtualProxyActivity";
    private static final String KEY_PLUGIN_STATE = "virtual.plugin.state";
    private static final String LIFECYCLE_REASON = "VirtualProxyActivity";
    private static final int REQUEST_CLONE_PERMISSIONS = 5601;

    private final VirtualStartupGate startupGate = new VirtualStartupGate();

    // Startup views, package-private so tests in this package can read the startup state.
    TextView statusText;
    LinearLayout errorPanel;
    TextView errorText;
    Button permissionButton;
    Button restartButton;
    private ProgressBar spinner;
    private TextView titleText;
    private ActivityCloneStartupBinding binding;

    private String cloneId;
    private String originalPackage;
    private String targetActivity;
    private Intent originalIntent;
    private Bundle pluginSavedState;

    /**
     * Bumped by every load; results of an older load (before a restart) are dropped.
     */
    private int loadGeneration;
    private CloneInfo cloneInfo;
    private VirtualApkRuntime.LoadedRuntime runtime;
    private String[] missingPermissions = new String[0];
    private boolean needsRestart;
    private boolean showingStartupState = true;
    private String startupError;
    /**
     * A permission or storage notice that holds the launch until the user acts on it.
     */
    private String notice;

    private VirtualPluginContext pluginContext;
    private Instrumentation instrumentation;
    private Activity pluginActivity;
    private boolean proxyStarted;
    private boolean proxyResumed;
    private boolean pluginStarted;
    private boolean pluginPostCreated;
    private boolean pluginResumed;
    private boolean pluginPostResumed;
    private boolean pluginStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.virtual_container_title);
        binding = ActivityCloneStartupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        buildStartupViews(binding.cloneStartupRoot);

        Intent intent = getIntent();
        cloneId = intent.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID);
        originalPackage = intent.getStringExtra(VirtualIntentResolver.EXTRA_ORIGINAL_PACKAGE);
        targetActivity = intent.getStringExtra(VirtualIntentResolver.EXTRA_TARGET_ACTIVITY);
        // The nested intent's own extras stay parcelled until the plugin class loader is set.
        originalIntent = intent.getParcelableExtra(VirtualIntentResolver.EXTRA_ORIGINAL_INTENT);
        pluginSavedState = savedInstanceState != null ? savedInstanceState.getBundle(KEY_PLUGIN_STATE) : null;

        watchFirstFrame(binding.getRoot());
        // The hooks go in with the host context before any plugin code runs.
        Log.i(TAG, VirtualHookInstaller.install(getApplicationContext()));
        startLoading(false);
    }

    private void buildStartupViews(FrameLayout root) {
        int padding = dp(24);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(padding, padding, padding, padding);

        spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        titleText = new TextView(this);
        titleText.setText(R.string.virtual_container_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, dp(16), 0, dp(8));
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);

        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setPadding(0, dp(16), 0, 0);
        errorText = new TextView(this);
        permissionButton = new Button(this);
        permissionButton.setText("授予权限");
        permissionButton.setOnClickListener(view -> onPermissionAction());
        restartButton = new Button(this);
        restartButton.setText("重新启动");
        restartButton.setOnClickListener(view -> startLoading(true));
        errorPanel.addView(errorText);
        errorPanel.addView(permissionButton);
        errorPanel.addView(restartButton);

        column.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(titleText);
        column.addView(statusText);
        column.addView(errorPanel);
        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the startup gate on the first draw of the startup screen, so it is shown before the
     * plugin starts.
     */
    private void watchFirstFrame(View root) {
        root.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                if (startupGate.canLaunch()) {
                    return;
                }
                startupGate.markFirstFrameDrawn();
                // A draw listener cannot be removed while draw listeners are being dispatched, so
                // the removal and the launch are posted.
                root.post(() -> {
                    root.getViewTreeObserver().removeOnDrawListener(this);
                    launchIfReady();
                });
            }
        });
    }

    /**
     * Resets the startup state and loads on a worker thread. A restart first clears the runtime
     * cache, so the clone is prepared and loaded from scratch.
     */
    private void startLoading(boolean restart) {
        final int generation = ++loadGeneration;
        runtime = null;
        startupError = null;
        notice = null;
        missingPermissions = new String[0];
        needsRestart = false;
        showingStartupState = true;
        statusText.setText(R.string.loading);
        renderState();
        new Thread(() -> load(generation, restart), "VirtualProxy-Load").start();
    }

    /**
     * Worker thread: every step here may read the clone store, copy or parse APKs.
     */
    private void load(int generation, boolean restart) {
        try {
            if (restart) {
                VirtualApkRuntime.clearCache(cloneId);
            }
            CloneEngine engine = CloneEngine.getInstance(this);
            engine.ensureLoaded();
            CloneInfo clone = engine.ensureCloneApksReady(engine.getCloneById(cloneId));
            String refusal = null;
            if (clone == null) {
                refusal = "找不到分身: " + cloneId;
            } else if (clone.isProfileMode()) {
                refusal = "工作资料分身不能在虚拟容器中运行: " + clone.getRuntimeLabel();
            } else if (originalPackage != null && !originalPackage.equals(clone.getOriginalPackageName())) {
                refusal = "分身与启动请求的应用不一致: " + originalPackage;
            }
            if (refusal != null) {
                String message = refusal;
                runOnUiThread(() -> showStartupError(generation, message));
                return;
            }
            runOnUiThread(() -> showCloneTitle(generation, clone));
            // The clone is activated before loading, so package lookups during loading see it.
            VirtualPackageManagerProxy.setActiveClone(clone);
            VirtualApkRuntime.LoadedRuntime loaded = VirtualApkRuntime.getOrLoad(this, clone);
            String[] missing = VirtualRuntimePermissions.missingForClone(this, clone);
            boolean storageGranted = VirtualStoragePermission.hasRequiredAccess(this, clone);
            runOnUiThread(() -> onLoaded(generation, clone, loaded, missing, storageGranted));
        } catch (Throwable throwable) {
            Log.e(TAG, "Unable to load clone " + cloneId, throwable);
            String message = "加载分身失败: " + describe(throwable);
            runOnUiThread(() -> showStartupError(generation, message));
        }
    }

    private boolean isCurrent(int generation) {
        return generation == loadGeneration && !isDestroyed();
    }

    private void showCloneTitle(int generation, CloneInfo clone) {
        if (!isCurrent(generation)) {
            return;
        }
        setTitle(clone.getRuntimeLabel());
        titleText.setText(clone.getRuntimeLabel());
    }

    private void showStartupError(int generation, String message) {
        if (isCurrent(generation)) {
            showStartupError(message);
        }
    }

    private void showStartupError(String message) {
        startupError = message;
        showingStartupState = false;
        statusText.setText("启动失败");
        renderState();
    }

    private void onLoaded(int generation, CloneInfo clone, VirtualApkRuntime.LoadedRuntime loaded,
            String[] missing, boolean storageGranted) {
        if (!isCurrent(generation)) {
            return;
        }
        cloneInfo = clone;
        runtime = loaded;
        missingPermissions = missing;
        needsRestart = !storageGranted;
        if (needsRestart) {
            notice = VirtualStoragePermission.missingAccessMessage(clone);
        } else if (missing.length > 0) {
            notice = "分身需要以下权限: " + VirtualRuntimePermissions.describe(missing);
        }
        statusText.setText(notice != null ? "等待授权" : "正在启动…");
        renderState();
        launchIfReady();
    }

    /**
     * The permission action opens the all-files access settings when storage access is missing;
     * the user then comes back and restarts. Otherwise it requests the missing runtime permissions.
     */
    private void onPermissionAction() {
        if (needsRestart) {
            startActivity(VirtualStoragePermission.buildSettingsIntent(this));
        } else if (missingPermissions.length > 0) {
            requestPermissions(missingPermissions, REQUEST_CLONE_PERMISSIONS);
        }
    }

    private void renderState() {
        boolean showingError = startupError != null;
        String message = showingError ? startupError : notice;
        int missingCount = missingPermissions.length + (needsRestart ? 1 : 0);
        spinner.setVisibility(showingStartupState && message == null ? View.VISIBLE : View.GONE);
        errorText.setText(message);
        errorText.setVisibility(message != null ? View.VISIBLE : View.GONE);
        permissionButton.setVisibility(VirtualProxyStatusPolicy.shouldShowPermissionAction(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M, showingError, missingCount) ? View.VISIBLE : View.GONE);
        restartButton.setVisibility(VirtualProxyStatusPolicy.shouldShowRestartAction(
                showingStartupState, showingError, needsRestart) ? View.VISIBLE : View.GONE);
        boolean panelVisible = message != null
                || permissionButton.getVisibility() == View.VISIBLE
                || restartButton.getVisibility() == View.VISIBLE;
        errorPanel.setVisibility(panelVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Launches once the clone is loaded, no notice or error is showing, and the startup screen
     * has been drawn.
     */
    private void launchIfReady() {
        if (pluginActivity == null && runtime != null && startupError == null && notice == null
                && startupGate.canLaunch() && !isFinishing()) {
            launchPlugin();
        }
    }

    /**
     * Main thread, in VirtualService.ensurePlugin's order: plugin context, Application, then the
     * PackageManager hook again. The plugin Activity is then attached with this activity's token,
     * given a VirtualWindow over this activity's window, created and caught up with this
     * activity's lifecycle.
     */
    private void launchPlugin() {
        VirtualApkRuntime.LoadedRuntime loaded = runtime;
        ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
        try {
            pluginContext = new VirtualPluginContext(
                this,
                cloneInfo,
                loaded.resources,
                loaded.classLoader,
                loaded.packageInfo.applicationInfo
            );
            Application app = VirtualApplicationManager.getOrCreate(
                getApplicationContext(),
                cloneInfo,
                pluginContext,
                loaded
            );
            pluginContext.setPluginApplication(app);
            VirtualHookInstaller.ensurePackageManager(getApplicationContext());
            // Flutter preflight: protected or released asset archives are mounted when the APK has
            // no plain flutter_assets.
            AssetManager assets = loaded.resources.getAssets();
            if (!VirtualApplicationManager.hasStandardFlutterAssets(assets)) {
                VirtualApplicationManager.prepareFlutterAssets(pluginContext, assets);
            }

            // Read after getOrCreate, which may have refreshed the loader.
            ClassLoader loader = loaded.classLoader;
            Thread.currentThread().setContextClassLoader(loader);
            String className = targetActivity != null ? targetActivity : cloneInfo.getLaunchActivityName();
            ActivityInfo found = findActivityInfo(loaded.packageInfo, className);
            if (found == null) {
                throw new IllegalStateException("分身中找不到 Activity: " + className);
            }
            ActivityInfo info = new ActivityInfo(found);
            info.applicationInfo = loaded.packageInfo.applicationInfo;
            String activityClass = info.targetActivity != null ? info.targetActivity : info.name;

            Intent intent = originalIntent != null ? new Intent(originalIntent) : new Intent();
            intent.setComponent(new ComponentName(cloneInfo.getOriginalPackageName(), className));
            intent.setExtrasClassLoader(loader);

            instrumentation = currentInstrumentation();
            Activity activity = instrumentation.newActivity(loader, activityClass, intent);
            pluginContext.setOuterContext(activity);
            attachPluginActivity(activity, app, intent, info);
            int theme = info.getThemeResource();
            if (theme != 0) {
                activity.setTheme(theme);
            }
            VirtualWindow window = new VirtualWindow(getWindow(), pluginContext);
            setActivityField(activity, "mWindow", window);
            // Events of this activity's window now reach the plugin activity.
            window.setCallback(activity);
            window.setPluginFactory2(activity);
            window.setPluginActivity(activity);
            pluginActivity = activity;

            // The startup screen is removed, so the plugin's content replaces it and hasContent
            // tells whether the plugin set any.
            ((ViewGroup) binding.getRoot().getParent()).removeView(binding.getRoot());
            if (pluginSavedState != null) {
                pluginSavedState.setClassLoader(loader);
            }
            instrumentation.callActivityOnCreate(activity, pluginSavedState);
            showingStartupState = false;
            catchUpPlugin();
            watchPluginContent(window);
        } catch (Throwable throwable) {
            Log.e(TAG, "Unable to launch clone activity", throwable);
            pluginActivity = null;
            getWindow().setCallback(this);
            if (binding.getRoot().getParent() == null) {
                setContentView(binding.getRoot());
            }
            if (pluginContext != null) {
                pluginContext.cleanupPluginBindings();
            }
            showStartupError("启动分身失败: " + describe(throwable));
        } finally {
            Thread.currentThread().setContextClassLoader(originalLoader);
        }
    }

    private static ActivityInfo findActivityInfo(PackageInfo packageInfo, String className) {
        if (className == null || packageInfo.activities == null) {
            return null;
        }
        for (ActivityInfo info : packageInfo.activities) {
            if (className.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Calls the hidden Activity.attach, whose parameter list grows with the platform release. The
     * longest overload is filled by parameter type: this activity's token goes in the first
     * IBinder slot, and the slots not named here (parent, id, non-config instances, referrer,
     * voice interactor, window, config callback and the other tokens) get null.
     */
    private void attachPluginActivity(Activity activity, Application app, Intent intent, ActivityInfo info)
            throws Exception {
        Method attach = null;
        for (Method method : Activity.class.getDeclaredMethods()) {
            if ("attach".equals(method.getName())
                    && (attach == null || method.getParameterTypes().length > attach.getParameterTypes().length)) {
                attach = method;
            }
        }
        if (attach == null) {
            throw new NoSuchMethodException("Activity.attach");
        }
        Object activityThread = VirtualHookInstaller.currentActivityThread();
        IBinder token = (IBinder) getActivityField(this, "mToken");
        Class<?>[] types = attach.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean tokenUsed = false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == Context.class) {
                args[i] = pluginContext;
            } else if (type == activityThread.getClass()) {
                args[i] = activityThread;
            } else if (type == Instrumentation.class) {
                args[i] = instrumentation;
            } else if (type == IBinder.class && !tokenUsed) {
                args[i] = token;
                tokenUsed = true;
            } else if (type == int.class) {
                args[i] = 0;
            } else if (type == Application.class) {
                args[i] = app;
            } else if (type == Intent.class) {
                args[i] = intent;
            } else if (type == ActivityInfo.class) {
                args[i] = info;
            } else if (type == CharSequence.class) {
                args[i] = cloneInfo.getRuntimeLabel();
            } else if (type == Configuration.class) {
                args[i] = new Configuration(getResources().getConfiguration());
            }
        }
        attach.setAccessible(true);
        attach.invoke(activity, args);
    }

    /**
     * After the first layout: repairs Compose content that measured 0x0 and logs a plugin that set
     * no content.
     */
    private void watchPluginContent(VirtualWindow window) {
        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                window.repairComposeContentLayout();
                if (!window.hasContent()) {
                    Log.w(TAG, "Clone activity set no content: " + window.describeContent());
                }
            }
        });
    }

    /**
     * Runs the callbacks the plugin still owes to reach this activity's state. The plugin is
     * launched late (after the first frame), and is caught up again on every start and resume.
     */
    private void catchUpPlugin() {
        if (pluginActivity == null) {
            return;
        }
        List<String> pending = VirtualPluginLifecycle.pendingCallbacks(
            proxyStarted,
            proxyStarted,
            proxyResumed,
            proxyResumed,
            pluginStarted,
            pluginPostCreated,
            pluginResumed,
            pluginPostResumed
        );
        for (String callback : pending) {
            if ("onStart".equals(callback)) {
                boolean started = callPlugin(callback, () -> {
                    if (pluginStopped) {
                        restartPlugin(pluginActivity);
                    } else {
                        invokeActivity(pluginActivity, "performStart",
                                new Class<?>[] {String.class}, LIFECYCLE_REASON);
                    }
                    // Saved state is restored after the first start, as the framework does.
                    if (!pluginPostCreated && pluginSavedState != null) {
                        instrumentation.callActivityOnRestoreInstanceState(pluginActivity, pluginSavedState);
                    }
                });
                if (started) {
                    pluginStarted = true;
                    pluginStopped = false;
                }
            } else if ("onPostCreate".equals(callback)) {
                callPlugin(callback, () -> instrumentation.callActivityOnPostCreate(pluginActivity, pluginSavedState));
                pluginPostCreated = true;
            } else if ("onResume".equals(callback)) {
                // performResume also runs onPostResume, so both count as done.
                callPlugin(callback, () -> invokeActivity(pluginActivity, "performResume",
                        new Class<?>[] {boolean.class, String.class}, false, LIFECYCLE_REASON));
                pluginResumed = true;
                pluginPostResumed = true;
            }
        }
    }

    /**
     * Calls the hidden Activity.performRestart, whose parameter list changes with the platform
     * release (a trailing reason on some), found by name as attachPluginActivity does.
     */
    private static void restartPlugin(Activity activity) throws Exception {
        for (Method method : Activity.class.getDeclaredMethods()) {
            if ("performRestart".equals(method.getName())) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == boolean.class ? true : LIFECYCLE_REASON;
                }
                method.setAccessible(true);
                method.invoke(activity, args);
                return;
            }
        }
        throw new NoSuchMethodException("Activity.performRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        proxyStarted = true;
        catchUpPlugin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        proxyResumed = true;
        catchUpPlugin();
    }

    @Override
    protected void onPause() {
        proxyResumed = false;
        if (pluginActivity != null && pluginResumed) {
            callPlugin("onPause", () -> instrumentation.callActivityOnPause(pluginActivity));
            pluginResumed = false;
            pluginPostResumed = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        proxyStarted = false;
        if (pluginActivity != null && pluginStarted) {
            // The window is preserved: it is this activity's, and its own stop handles it.
            callPlugin("onStop", () -> invokeActivity(pluginActivity, "performStop",
                    new Class<?>[] {boolean.class, String.class}, true, LIFECYCLE_REASON));
            pluginStarted = false;
            pluginStopped = true;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (pluginActivity != null) {
            callPlugin("onDestroy", () -> instrumentation.callActivityOnDestroy(pluginActivity));
            pluginActivity = null;
        }
        if (pluginContext != null) {
            pluginContext.cleanupPluginBindings();
        }
        super.onDestroy();
    }

    /**
     * The manifest keeps this activity through configuration changes, so the clone's Resources
     * take the new configuration before the plugin hears of it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pluginActivity != null) {
            runtime.resources.updateConfiguration(newConfig, getResources().getDisplayMetrics());
            callPlugin("onConfigurationChanged", () -> pluginActivity.onConfigurationChanged(newConfig));
        }
    }

    /**
     * A start of the hosted activity with flags such as SINGLE_TOP lands here: the plugin gets
     * the nested original intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (pluginActivity == null) {
            return;
        }
        Intent original = intent.getParcelableExtra(VirtualIntentResolver.EXTRA_ORIGINAL_INTENT);
        Intent delivered = original != null ? new Intent(original) : new Intent();
        delivered.setComponent(pluginActivity.getComponentName());
        delivered.setExtrasClassLoader(runtime.classLoader);
        callPlugin("onNewIntent", () -> instrumentation.callActivityOnNewIntent(pluginActivity, delivered));
    }

    /**
     * While a plugin is hosted, the window's views are the plugin's and their saved state may hold
     * plugin classes this activity could not restore, so only the plugin's own state is saved, as
     * one nested bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (pluginActivity == null) {
            super.onSaveInstanceState(outState);
            return;
        }
        Bundle state = new Bundle();
        callPlugin("onSaveInstanceState", () -> instrumentation.callActivityOnSaveInstanceState(pluginActivity, state));
        outState.putBundle(KEY_PLUGIN_STATE, state);
    }

    /**
     * The plugin starts activities with this activity's token, so their results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pluginActivity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data != null) {
            data.setExtrasClassLoader(runtime.classLoader);
        }
        callPlugin("onActivityResult", () -> invokeActivity(pluginActivity, "onActivityResult",
                new Class<?>[] {int.class, int.class, Intent.class}, requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pluginActivity != null) {
            // The plugin's request was sent with this activity's token, so its pending-request flag
            // is cleared here, as the framework does for the activity that receives the result.
            callPlugin("onRequestPermissionsResult", () -> {
                setActivityField(pluginActivity, "mHasCurrentPermissionsRequest", false);
                pluginActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            });
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CLONE_PERMISSIONS) {
            // Granted or not, the launch goes on; the clone asks again for what is still denied.
            missingPermissions = new String[0];
            notice = null;
            statusText.setText("正在启动…");
            renderState();
            launchIfReady();
        }
    }

    @Override
    public void onBackPressed() {
        if (pluginActivity != null) {
            callPlugin("onBackPressed", pluginActivity::onBackPressed);
        } else {
            super.onBackPressed();
        }
    }

    private interface PluginCall {
        void run() throws Exception;
    }

    /**
     * Runs a forwarded call with the plugin class loader as the context class loader. Plugin
     * failures are logged, not rethrown into the host activity; false tells the call failed.
     */
    private boolean callPlugin(String name, PluginCall call) {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        if (runtime != null) {
            Thread.currentThread().setContextClassLoader(runtime.classLoader);
        }
        try {
            call.run();
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "Clone activity " + name + " failed", throwable);
            return false;
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    private static void invokeActivity(Activity target, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = Activity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(target, args);
    }

    private static Object getActivityField(Activity target, String name) throws Exception {
        Field field = Activity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setActivityField(Activity target, String name, Object value) throws Exception {
        Field field = Activity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The process Instrumentation, which VirtualHookInstaller has replaced with
     * VirtualInstrumentation.
     */
    private static Instrumentation currentInstrumentation() throws Exception {
        Field field = Class.forName("android.app.ActivityThread").getDeclaredField("mInstrumentation");
        field.setAccessible(true);
        return (Instrumentation) field.get(VirtualHookInstaller.currentActivityThread());
    }

    /**
     * "Type: message", reporting the cause of a reflective call rather than its wrapper.
     */
    private static String describe(Throwable throwable) {
        Throwable cause = throwable;
        while (cause instanceof InvocationTargetException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return cause.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
