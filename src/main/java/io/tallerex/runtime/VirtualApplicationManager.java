/*
 * Builds, caches and returns the Application object of a cloned APK, one per clone id, by running
 * its attach and onCreate inside the host process. For the duration of that call, ActivityThread
 * and the host LoadedApk are made to describe the plugin. ActivityThreadPluginState overwrites
 * those framework fields and package map entries by reflection, keeping a snapshot of each prior
 * value. getOrCreate restores the snapshots in reverse order on both success and failure, together
 * with the host's initial Application and the thread's context class loader. Between lifecycle
 * steps the LoadedApk class loader is re-pinned to the plugin loader, and the finished Application
 * is pushed into its own static fields and setters.
 */
package io.tallerex.runtime;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import io.tallerex.model.CloneInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VirtualApplicationManager {
    private static final String TAG = "VirtualApplicationManager";
    /**
     * Created plugin Applications keyed by clone id; only getOrCreate touches it, so the class
     * lock guards it.
     */
    private static final Map<String, Application> APPLICATIONS = new HashMap<>();
    /**
     * Set only after setDataDirectorySuffix succeeds, so the suffix is applied at most once per
     * process; read and written only under the class lock.
     */
    private static boolean webViewDataDirectoryPrepared = false;

    private VirtualApplicationManager() {
    }

    /**
     * Synchronized on the class, so two callers never swap the shared framework fields at once.
     * Because the lock is reentrant, plugin code that calls back into this method on the same
     * thread still gets in. Returns the cached instance when one exists, otherwise the Application
     * adopted after onCreate.
     */
    public static synchronized Application getOrCreate(
            Context host,
            CloneInfo clone,
            VirtualPluginContext pluginContext,
            VirtualApkRuntime.LoadedRuntime runtime
    ) throws Exception {
        long startedAt = System.nanoTime();
        logStage(clone, "enter getOrCreate");
        // On a cache hit only the per-call setup that can go stale is repeated (code guard, native
        // libraries, class loader refresh, base context, statics, bridges). This path never
        // installs ActivityThreadPluginState and never changes the thread's context class loader.
        Application existing = APPLICATIONS.get(clone.getId());
        if (existing != null) {
            logStage(clone, "reuse cached Application");
            VirtualDynamicCodeGuard.start(clone);
            VirtualNativeLibraryManager.scanAndPrepare(clone);
            VirtualApkRuntime.refreshClassLoaderAfterApplication(host, clone, runtime);
            pluginContext.setClassLoader(runtime.classLoader);
            pluginContext.setPluginApplication(existing);
            bindPluginBaseContext(existing, pluginContext);
            restoreHostApplicationState(host);
            bindApplicationGlobals(existing);
            VirtualPrivacyConsent.apply(pluginContext, runtime.classLoader);
            VirtualNirvanaCompat.apply(pluginContext, runtime.classLoader);
            VirtualMmkvCompat.apply(pluginContext, runtime.classLoader);
            logStage(clone, "return cached Application", startedAt);
            return existing;
        }

        logStage(clone, "create Application class");
        // Loaded through the plugin loader. A class that does not extend Application falls back to
        // the plain framework Application. A class that cannot be loaded throws before any
        // framework state is touched.
        Class<?> type = runtime.classLoader.loadClass(getApplicationClassName(runtime));
        if (!Application.class.isAssignableFrom(type)) {
            type = Application.class;
        }
        // Needs an accessible no-argument constructor; the instance is not attached yet.
        Application app = (Application) type.getDeclaredConstructor().newInstance();
        logStage(clone, "Application instance created: " + type.getName());
        // Saved so both exit paths can put the caller's context class loader back.
        ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();
        logStage(clone, "install ActivityThread plugin state");
        // Installed outside the try. If install throws, no field has been swapped yet, because its
        // cache detach runs before the first field write, and the context class loader is still
        // unchanged.
        ActivityThreadPluginState pluginState = ActivityThreadPluginState.install(host, clone, runtime);
        logStage(clone, "ActivityThread plugin state installed");
        Thread.currentThread().setContextClassLoader(runtime.classLoader);
        // Stays false on every failure path, so the catch block drops any cache entry added during
        // this call.
        boolean initialized = false;
        try {
            VirtualDynamicCodeGuard.start(clone);
            logStage(clone, "dynamic code guard ready");
            VirtualNativeLibraryManager.scanAndPrepare(clone);
            logStage(clone, "native libraries ready");
            pluginContext.setPackageInfo(pluginState.loadedApk);
            // Pinned before attach, after attach and before onCreate, because each of those steps
            // runs plugin or provider code that may change the LoadedApk class loader; every pin
            // writes runtime.classLoader back.
            pinLoadedApkClassLoader(pluginState.loadedApk, runtime.classLoader);
            logStage(clone, "LoadedApk class loader pinned");
            VirtualApkRuntime.prepareReleasedDexBeforeAttach(clone);
            logStage(clone, "released dex protected before attach");
            attachBaseContext(app, pluginContext);
            logStage(clone, "Application.attachBaseContext returned");
            pinLoadedApkClassLoader(pluginState.loadedApk, runtime.classLoader);
            logStage(clone, "LoadedApk class loader rebound after attach");
            VirtualApkRuntime.prepareReleasedDexAfterAttach(clone, runtime);
            logStage(clone, "released dex prepared");
            // The plugin Application becomes ActivityThread.mInitialApplication and enters the
            // cache before providers and onCreate run. A reentrant getOrCreate for the same clone
            // on this thread therefore returns this instance instead of building a second one.
            pluginContext.setPluginApplication(app);
            pluginState.setCurrentApplication(app);
            bindApplicationGlobals(app);
            APPLICATIONS.put(clone.getId(), app);
            prepareWebViewDataDirectory(clone);
            VirtualPrivacyConsent.apply(pluginContext, runtime.classLoader);
            VirtualNirvanaCompat.apply(pluginContext, runtime.classLoader);
            VirtualMmkvCompat.apply(pluginContext, runtime.classLoader);
            logStage(clone, "compatibility bridges applied");
            // Providers are preloaded after attach and before onCreate, the same order the
            // framework uses when a process starts normally.
            VirtualStubProvider.preloadProviders(host, clone, pluginContext, runtime, app);
            logStage(clone, "provider preload returned");
            pinLoadedApkClassLoader(pluginState.loadedApk, runtime.classLoader);
            app.onCreate();
            logStage(clone, "Application.onCreate returned");
            // If plugin code left a different Application in the LoadedApk during onCreate, that
            // object replaces app in the plugin context, in mInitialApplication and in the cache.
            Application onCreateApp = pluginState.getCreatedApplication();
            if (onCreateApp != null && onCreateApp != app) {
                app = onCreateApp;
                pluginContext.setPluginApplication(app);
                pluginState.setCurrentApplication(app);
                APPLICATIONS.put(clone.getId(), app);
            }
            // Rewrites mBase to pluginContext after onCreate in case plugin code replaced the base
            // context.
            bindPluginBaseContext(app, pluginContext);
            Log.i(TAG, "Adopted plugin Application: " + app.getClass().getName());
            prepareFlutterAssets(pluginContext, pluginContext.getResources().getAssets());
            // After the refresh, runtime is read again: its native library directory goes into the
            // LoadedApk and its class loader into the plugin context, then statics and bridges are
            // bound once more.
            VirtualApkRuntime.refreshClassLoaderAfterApplication(host, clone, runtime);
            pluginState.updateNativeLibraryDir(runtime);
            pluginContext.setClassLoader(runtime.classLoader);
            Thread.currentThread().setContextClassLoader(runtime.classLoader);
            bindApplicationGlobals(app);
            VirtualPrivacyConsent.apply(pluginContext, runtime.classLoader);
            VirtualNirvanaCompat.apply(pluginContext, runtime.classLoader);
            VirtualMmkvCompat.apply(pluginContext, runtime.classLoader);
            initialized = true;
            logStage(clone, "getOrCreate completed", startedAt);
        } catch (Throwable throwable) {
            // Removes the entry put earlier in this call, so the next call builds the Application
            // again rather than returning a half-initialised one.
            if (!initialized) {
                APPLICATIONS.remove(clone.getId());
            }
            // Order matters: snapshots are undone first, then the host Application is set
            // explicitly as mInitialApplication, then the caller's context class loader returns;
            // the success path below repeats the same three steps.
            pluginState.restore();
            restoreHostApplicationState(host);
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
            throw throwable;
        }
        pluginState.restore();
        restoreHostApplicationState(host);
        Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        return app;
    }

    private static void logStage(CloneInfo clone, String stage) {
        logStage(clone, stage, 0L);
    }

    private static void logStage(CloneInfo clone, String stage, long startedAt) {
        String cloneId = clone == null ? "null" : clone.getId();
        // Nanoseconds are truncated to whole milliseconds, e.g. 2_700_000 ns gives 2. A
        // non-positive start means untimed and yields -1.
        long elapsedMs = startedAt > 0L ? (System.nanoTime() - startedAt) / 1_000_000L : -1L;
        Log.i(TAG, "[" + cloneId + "] " + stage
                + " thread=" + Thread.currentThread().getName()
                + " elapsedMs=" + elapsedMs);
    }

    /**
     * Falls back to android.app.Application when there is no ApplicationInfo or no name in it or
     * in the manifest. With packageName com.example.demo, ".App" and "App" both become
     * com.example.demo.App, while a.b.App is returned unchanged.
     */
    private static String getApplicationClassName(VirtualApkRuntime.LoadedRuntime runtime) {
        ApplicationInfo info = runtime.packageInfo.applicationInfo;
        if (info == null) {
            return Application.class.getName();
        }
        String className = info.className;
        if (className == null || className.trim().isEmpty()) {
            className = readApplicationNameFromManifest(info);
            if (className != null && !className.trim().isEmpty()) {
                // Written back so the ApplicationInfo copy that ActivityThreadPluginState.install
                // makes later in getOrCreate carries the resolved name.
                info.className = className;
            }
        }
        if (className == null || className.trim().isEmpty()) {
            return Application.class.getName();
        }
        className = className.trim();
        if (className.startsWith(".")) {
            return info.packageName + className;
        }
        return className.contains(".") ? className : info.packageName + "." + className;
    }

    /**
     * Parses the binary AndroidManifest.xml of the APK at sourceDir with a fresh AssetManager.
     * Returns the raw android:name of the first application tag, which may still be relative. Any
     * reflective or parsing failure yields null.
     */
    private static String readApplicationNameFromManifest(ApplicationInfo info) {
        if (info == null || info.sourceDir == null) {
            return null;
        }
        AssetManager manager = null;
        XmlResourceParser parser = null;
        try {
            manager = AssetManager.class.newInstance();
            int cookie = (Integer) AssetManager.class
                    .getMethod("addAssetPath", String.class)
                    .invoke(manager, info.sourceDir);
            // addAssetPath returns 0 when the path could not be added.
            if (cookie == 0) {
                return null;
            }
            parser = manager.openXmlResourceParser(cookie, "AndroidManifest.xml");
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "application".equals(parser.getName())) {
                    return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The parser and the manager are closed on every exit, including the returns inside
            // the try.
            if (parser != null) {
                parser.close();
            }
            if (manager != null) {
                try {
                    manager.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Application.attach is hidden, so it is invoked reflectively; it runs the plugin's
     * attachBaseContext override. mBase is then written directly, so the base is the given context
     * even if that override wrapped or replaced it. Reflection failures propagate to getOrCreate,
     * which rolls back.
     */
    private static void attachBaseContext(Application app, Context context) throws Exception {
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, context);
        Field mBase = ContextWrapper.class.getDeclaredField("mBase");
        mBase.setAccessible(true);
        mBase.set(app, context);
    }

    /**
     * Fixed order: the APK's static asset hook first, then preparation driven by the Application
     * class when the application context is an Application, then the general preparation. A null
     * context or null assets makes this a no-op.
     */
    static void prepareFlutterAssets(Context context, AssetManager assets) {
        if (context == null || assets == null) {
            return;
        }
        ensureApplicationAssets(context, assets);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application) {
            VirtualFlutterAssetArchive.prepareFromApplication(
                    context,
                    assets,
                    applicationContext.getClass()
            );
        }
        VirtualFlutterAssetArchive.prepare(context, assets);
    }

    /**
     * True only when flutter_assets lists at least one entry; listing errors count as false.
     */
    static boolean hasStandardFlutterAssets(AssetManager assets) {
        if (assets == null) {
            return false;
        }
        try {
            String[] entries = assets.list("flutter_assets");
            return entries != null && entries.length > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the static hook on the running application context's class first. If that class has
     * none, it tries the class named in ApplicationInfo.className, loaded through the context's
     * loader without running static initialisers. An empty name stops the search, and loading
     * errors are only logged.
     */
    private static void ensureApplicationAssets(Context context, AssetManager assets) {
        if (context == null || assets == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application
                && invokeAssetHook(applicationContext.getClass(), assets)) {
            return;
        }
        try {
            ApplicationInfo info = context.getApplicationInfo();
            String className = info == null ? null : info.className;
            if (className == null || className.length() == 0) {
                return;
            }
            Class<?> type = Class.forName(
                    className,
                    false,
                    context.getClassLoader()
            );
            invokeAssetHook(type, assets);
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to ensure protected APK assets", throwable);
        }
    }

    /**
     * Only a static ensureAssetsAdded(AssetManager) declared directly on the given class counts;
     * inherited or instance methods give false. Returns true only when the call completed without
     * throwing.
     */
    private static boolean invokeAssetHook(Class<?> type, AssetManager assets) {
        try {
            Method method = type.getDeclaredMethod(
                    "ensureAssetsAdded",
                    AssetManager.class
            );
            if (!Modifier.isStatic(method.getModifiers())) {
                return false;
            }
            method.setAccessible(true);
            method.invoke(null, assets);
            Log.i(TAG, "Ensured protected Flutter assets: " + type.getName());
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to ensure protected assets for " + type.getName(), throwable);
            return false;
        }
    }

    /**
     * Missing fields or failed writes are skipped silently, and nothing here is snapshotted.
     */
    static void pinLoadedApkClassLoader(Object loadedApk, ClassLoader classLoader) {
        if (loadedApk == null || classLoader == null) {
            return;
        }
        setFieldIfExists(loadedApk, "mClassLoader", classLoader);
        setFieldIfExists(loadedApk, "mDefaultClassLoader", classLoader);
    }

    /**
     * Walks the ContextWrapper chain and pins the first context carrying an mPackageInfo value,
     * then stops. The identity set ends the walk if the chain loops. A non-wrapper context also
     * ends it, as does a wrapper whose base is itself.
     */
    static void pinLoadedApkForContext(Context context, ClassLoader classLoader) {
        if (context == null || classLoader == null) {
            return;
        }
        Context cursor = context;
        Set<Context> visited = Collections.newSetFromMap(
                new IdentityHashMap<Context, Boolean>()
        );
        while (cursor != null && visited.add(cursor)) {
            Object loadedApk = getFieldIfExists(cursor, "mPackageInfo");
            if (loadedApk != null) {
                pinLoadedApkClassLoader(loadedApk, classLoader);
                return;
            }
            if (!(cursor instanceof ContextWrapper)) {
                return;
            }
            Context base = ((ContextWrapper) cursor).getBaseContext();
            if (base == cursor) {
                return;
            }
            cursor = base;
        }
    }

    /**
     * Unlike attachBaseContext, failures are ignored here because the Application is already
     * running.
     */
    private static void bindPluginBaseContext(Application app, VirtualPluginContext pluginContext) {
        if (app == null || pluginContext == null) {
            return;
        }
        try {
            Field mBase = ContextWrapper.class.getDeclaredField("mBase");
            mBase.setAccessible(true);
            mBase.set(app, pluginContext);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when the host's application context is not an Application; reflection errors
     * are swallowed.
     */
    private static void restoreHostApplicationState(Context host) {
        try {
            Context hostApplicationCandidate = host == null ? null : host.getApplicationContext();
            if (!(hostApplicationCandidate instanceof Application)) {
                return;
            }
            setFieldIfExists(currentActivityThread(), "mInitialApplication", hostApplicationCandidate);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fields are bound first, then setters, each walking from app's class up to but excluding
     * android.app.Application.
     */
    static void bindApplicationGlobals(Application app) {
        bindStaticApplicationFields(app);
        invokeStaticApplicationSetters(app);
    }

    /**
     * Under the cache's own monitor, it records whether key was present and its value, then
     * removes it, so restore can later return exactly that state. A non-null cached value other
     * than expectedApplication throws instead and leaves the map unchanged. For example, with
     * expected null and the host Application cached under the package name, the call throws.
     */
    static MapEntrySnapshot detachCachedApplication(
            Map<Object, Object> cache,
            String key,
            Object expectedApplication
    ) {
        synchronized (cache) {
            boolean hadValue = cache.containsKey(key);
            Object oldValue = cache.get(key);
            if (oldValue != null && oldValue != expectedApplication) {
                throw new IllegalStateException(
                        "LoadedApk Application cache changed for " + key
                );
            }
            MapEntrySnapshot snapshot = new MapEntrySnapshot(
                    cache,
                    key,
                    hadValue,
                    oldValue
            );
            cache.remove(key);
            return snapshot;
        }
    }

    /**
     * A static non-final field qualifies when its type accepts app or is any Context type. An
     * empty field is always filled. A non-empty one is overwritten only when its type accepts app,
     * so a static Activity field holding a value is left alone. Write errors are ignored.
     */
    private static void bindStaticApplicationFields(Application app) {
        Class<?> current = app.getClass();
        while (current != null && current != Application.class && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                if (!fieldType.isAssignableFrom(app.getClass())
                        && !Context.class.isAssignableFrom(fieldType)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object old = field.get(null);
                    if (old == null || fieldType.isInstance(app)) {
                        field.set(null, app);
                    }
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * Calls every declared static one-parameter method whose name passes the check and whose
     * parameter accepts app or is a Context type. Each call's exceptions are swallowed, so one
     * failing method does not stop the rest.
     */
    private static void invokeStaticApplicationSetters(Application app) {
        Class<?> current = app.getClass();
        while (current != null && current != Application.class && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        || method.getParameterTypes().length != 1
                        || !looksLikeApplicationSetter(method.getName())) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (!parameterType.isAssignableFrom(app.getClass())
                        && !Context.class.isAssignableFrom(parameterType)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(null, app);
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * Case-insensitive substring match, so setApp, getInstance and attachContext all qualify. init
     * and initialize must match exactly, so initSdk fails every test.
     */
    private static boolean looksLikeApplicationSetter(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("application")
                || lower.contains("app")
                || lower.contains("context")
                || lower.contains("instance")
                || lower.equals("init")
                || lower.equals("initialize");
    }

    /**
     * Requires API 28, a non-null clone and no earlier success. setDataDirectorySuffix throws once
     * WebView is in use in the process; that error is swallowed and the flag stays false, so a
     * later call tries again.
     */
    private static void prepareWebViewDataDirectory(CloneInfo clone) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || clone == null || webViewDataDirectoryPrepared) {
            return;
        }
        try {
            WebView.setDataDirectorySuffix("appbox_virtual");
            webViewDataDirectoryPrepared = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike ActivityThreadPluginState.set, no prior value is kept, so restore does not undo these
     * writes.
     */
    private static void setFieldIfExists(Object target, String fieldName, Object value) {
        if (target == null) {
            return;
        }
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static Object currentActivityThread() throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Method method = activityThread.getDeclaredMethod("currentActivityThread");
        method.setAccessible(true);
        return method.invoke(null);
    }

    /**
     * Returns null for a null target, a missing field or a failed read, so callers cannot tell an
     * absent field from a null value.
     */
    private static Object getFieldIfExists(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches declared fields from type up to but excluding Object. When a class lacks the field,
     * VirtualLoadedApkCompat.instanceField is asked for that class and a non-null answer is used.
     * Any other lookup error ends the search with null.
     */
    private static Field findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                Field compatField = VirtualLoadedApkCompat.instanceField(current, fieldName);
                if (compatField != null) {
                    return compatField;
                }
            } catch (Throwable ignored) {
                return null;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Captures one key's presence and value. On restore, a key that held null is put back with
     * null, and an absent key is removed.
     */
    static final class MapEntrySnapshot {
        private final Map<Object, Object> map;
        private final Object key;
        private final boolean hadValue;
        private final Object oldValue;

        MapEntrySnapshot(
                Map<Object, Object> map,
                Object key,
                boolean hadValue,
                Object oldValue
        ) {
            this.map = map;
            this.key = key;
            this.hadValue = hadValue;
            this.oldValue = oldValue;
        }

        /**
         * Synchronised on the map, like detachCachedApplication; failures are swallowed.
         */
        void restore() {
            try {
                synchronized (map) {
                    if (hadValue) {
                        map.put(key, oldValue);
                    } else {
                        map.remove(key);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True for any non-null host Application, so install clears mApplication whenever the host
     * LoadedApk had one.
     */
    static boolean shouldClearLoadedApkApplication(Object hostLoadedApkApplication) {
        return hostLoadedApkApplication != null;
    }

    /**
     * One field's value from before ActivityThreadPluginState.set overwrote it.
     */
    private static final class FieldSnapshot {
        private final Object target;
        private final Field field;
        private final Object oldValue;

        FieldSnapshot(Object target, Field field, Object oldValue) {
            this.target = target;
            this.field = field;
            this.oldValue = oldValue;
        }

        void restore() {
            try {
                field.setAccessible(true);
                field.set(target, oldValue);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Owns the temporary takeover of ActivityThread and the host LoadedApk, and records every
     * overwritten field and map entry so restore can undo them. The cache snapshot is kept apart
     * because it is taken by removal rather than by a write.
     */
    private static final class ActivityThreadPluginState {
        private final Object activityThread;
        private final Object loadedApk;
        private final Application oldLoadedApkApplication;
        private final List<FieldSnapshot> snapshots = new ArrayList<>();
        private final List<MapEntrySnapshot> mapSnapshots = new ArrayList<>();
        private MapEntrySnapshot applicationCacheSnapshot;

        private ActivityThreadPluginState(
                Object activityThread,
                Object loadedApk,
                Application oldLoadedApkApplication
        ) {
            this.activityThread = activityThread;
            this.loadedApk = loadedApk;
            this.oldLoadedApkApplication = oldLoadedApkApplication;
        }

        /**
         * Framework lookups are best effort. A failure leaves activityThread, the bound data or
         * the LoadedApk null, and every later write against a null target is skipped. The
         * LoadedApk comes from mBoundApplication.info when present, otherwise from the host
         * context chain.
         */
        static ActivityThreadPluginState install(
                Context host,
                CloneInfo clone,
                VirtualApkRuntime.LoadedRuntime runtime
        ) throws Exception {
            Object activityThread = null;
            Object boundApplicationData = null;
            Object hostLoadedApk = null;
            Application oldLoadedApkApplication = null;
            try {
                activityThread = currentActivityThread();
                boundApplicationData = getFieldIfExists(activityThread, "mBoundApplication");
                hostLoadedApk = getFieldIfExists(boundApplicationData, "info");
                if (hostLoadedApk == null) {
                    hostLoadedApk = getHostLoadedApk(host);
                }
                // Kept so detachCachedApplication accepts it as the expected cached value and
                // getCreatedApplication does not treat it as newly created.
                Object oldApp = getFieldIfExists(hostLoadedApk, "mApplication");
                if (oldApp instanceof Application) {
                    oldLoadedApkApplication = (Application) oldApp;
                }
            } catch (Throwable ignored) {
            }
            ActivityThreadPluginState state = new ActivityThreadPluginState(
                    activityThread,
                    hostLoadedApk,
                    oldLoadedApkApplication
            );
            // Without plugin ApplicationInfo, nothing is swapped and restore has nothing to undo.
            if (runtime == null || runtime.packageInfo == null || runtime.packageInfo.applicationInfo == null) {
                return state;
            }
            // Works on a copy, so the runtime's own ApplicationInfo keeps its values. Package and
            // process name become the clone's original package, and the data directory becomes the
            // data folder under the sandbox.
            ApplicationInfo appInfo = new ApplicationInfo(runtime.packageInfo.applicationInfo);
            appInfo.packageName = clone.getOriginalPackageName();
            appInfo.processName = clone.getOriginalPackageName();
            VirtualApkPaths.applyTo(host, clone, appInfo);
            appInfo.dataDir = new File(clone.getSandboxPath(), "data").getAbsolutePath();
            appInfo.nativeLibraryDir = VirtualNativeLibraryManager.resolveNativeLibraryDirForLibrary(
                    clone,
                    appInfo.nativeLibraryDir,
                    "libflutter.so"
            );
            VirtualApplicationInfoCompat.sanitize(host, appInfo);
            VirtualApplicationInfoCompat.configureFlutterRenderer(appInfo);
            // Detached before any field write, so an unexpected cached Application throws with
            // nothing yet to roll back.
            state.detachHostApplicationCache();

            state.set(boundApplicationData, "appInfo", appInfo);
            if (shouldClearLoadedApkApplication(oldLoadedApkApplication)) {
                // Clear the host Application so it is not adopted as the plugin Application.
                state.set(hostLoadedApk, "mApplication", null);
            }
            // Each write goes through set, which snapshots the old value first; fields the
            // LoadedApk class lacks are skipped.
            state.set(hostLoadedApk, "mApplicationInfo", appInfo);
            state.set(hostLoadedApk, "mAppDir", appInfo.sourceDir);
            state.set(hostLoadedApk, "mResDir", appInfo.publicSourceDir);
            state.set(hostLoadedApk, "mSplitAppDirs", appInfo.splitSourceDirs);
            state.set(hostLoadedApk, "mSplitResDirs", appInfo.splitPublicSourceDirs);
            state.set(hostLoadedApk, "mDataDir", appInfo.dataDir);
            state.set(hostLoadedApk, "mDataDirFile", new File(appInfo.dataDir));
            state.set(hostLoadedApk, "mLibDir", appInfo.nativeLibraryDir);
            state.set(hostLoadedApk, "mClassLoader", runtime.classLoader);
            state.set(hostLoadedApk, "mDefaultClassLoader", runtime.classLoader);
            state.set(hostLoadedApk, "mResources", runtime.resources);
            state.set(hostLoadedApk, "mIncludeCode", true);
            state.set(hostLoadedApk, "mSecurityViolation", false);
            // These entries go into mapSnapshots, which restore undoes before the field snapshots.
            state.installLoadedApkMapEntries(clone);
            return state;
        }

        /**
         * Each call adds a snapshot. After two calls the list holds the original value and then
         * the first plugin Application, and the reverse restore ends on the original.
         */
        void setCurrentApplication(Application application) {
            set(activityThread, "mInitialApplication", application);
        }

        /**
         * Reapplies a non-blank native library directory to mLibDir through set. It also changes,
         * in place and without a snapshot, the ApplicationInfo objects held by the LoadedApk and
         * the bound data; after a full install these are the copy made there.
         */
        void updateNativeLibraryDir(VirtualApkRuntime.LoadedRuntime runtime) {
            if (runtime == null || runtime.packageInfo == null || runtime.packageInfo.applicationInfo == null) {
                return;
            }
            String nativeLibraryDir = runtime.packageInfo.applicationInfo.nativeLibraryDir;
            if (nativeLibraryDir == null || nativeLibraryDir.trim().isEmpty()) {
                return;
            }
            set(loadedApk, "mLibDir", nativeLibraryDir);
            Object appInfo = getFieldIfExists(loadedApk, "mApplicationInfo");
            if (appInfo instanceof ApplicationInfo) {
                ((ApplicationInfo) appInfo).nativeLibraryDir = nativeLibraryDir;
            }
            Object boundAppInfo = getFieldIfExists(
                    boundApplicationForState(),
                    "appInfo"
            );
            if (boundAppInfo instanceof ApplicationInfo) {
                ((ApplicationInfo) boundAppInfo).nativeLibraryDir = nativeLibraryDir;
            }
        }

        private Object boundApplicationForState() {
            return getFieldIfExists(activityThread, "mBoundApplication");
        }

        /**
         * Returns null when mApplication is unchanged since install, is not an Application, or is
         * a class from the io.tallerex. package.
         */
        Application getCreatedApplication() {
            Object candidate = getFieldIfExists(loadedApk, "mApplication");
            if (!(candidate instanceof Application) || candidate == oldLoadedApkApplication) {
                return null;
            }
            Application application = (Application) candidate;
            if (application.getClass().getName().startsWith("io.tallerex.")) {
                return null;
            }
            return application;
        }

        /**
         * Reverse order means that when a field or key was written more than once, the earliest
         * snapshot, holding the true original, is applied last. Map entries are undone first, then
         * fields, then the detached cache entry. Everything is cleared afterwards, so a second
         * call does nothing.
         */
        void restore() {
            for (int index = mapSnapshots.size() - 1; index >= 0; index--) {
                mapSnapshots.get(index).restore();
            }
            mapSnapshots.clear();
            for (int index = snapshots.size() - 1; index >= 0; index--) {
                snapshots.get(index).restore();
            }
            snapshots.clear();
            if (applicationCacheSnapshot != null) {
                applicationCacheSnapshot.restore();
                applicationCacheSnapshot = null;
            }
        }

        /**
         * Unlike the rest of install, failure here is not swallowed. A cache field that is not a
         * Map, or an mPackageName that is not a String, stops install with an
         * IllegalStateException. With no LoadedApk or no cache field, nothing happens.
         */
        private void detachHostApplicationCache() throws Exception {
            if (loadedApk == null) {
                return;
            }
            Field applicationCacheField = VirtualLoadedApkCompat
                    .applicationCacheField(loadedApk.getClass());
            if (applicationCacheField == null) {
                return;
            }
            applicationCacheField.setAccessible(true);
            Object cacheValue = applicationCacheField.get(null);
            Object packageName = getFieldIfExists(loadedApk, "mPackageName");
            if (!(cacheValue instanceof Map)
                    || !(packageName instanceof String)) {
                throw new IllegalStateException(
                        "Unable to isolate LoadedApk Application cache"
                );
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> cache = (Map<Object, Object>) cacheValue;
            applicationCacheSnapshot = detachCachedApplication(
                    cache,
                    (String) packageName,
                    oldLoadedApkApplication
            );
        }

        /**
         * The snapshot is taken before the write; lookup or access errors skip the field silently.
         */
        private void set(Object target, String fieldName, Object value) {
            if (target == null) {
                return;
            }
            Field field = findField(target.getClass(), fieldName);
            if (field == null) {
                return;
            }
            try {
                field.setAccessible(true);
                snapshots.add(new FieldSnapshot(target, field, field.get(target)));
                field.set(target, value);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Registers a weak reference to the plugin LoadedApk in ActivityThread's
         * mPackages and mResourcePackages maps under both the original and the
         * clone package name.
         */
        private void installLoadedApkMapEntries(CloneInfo clone) {
            if (activityThread == null || loadedApk == null || clone == null) {
                return;
            }
            WeakReference<Object> reference = new WeakReference<>(loadedApk);
            putLoadedApkMapEntry("mPackages", clone.getOriginalPackageName(), reference);
            putLoadedApkMapEntry("mPackages", clone.getClonePackageName(), reference);
            putLoadedApkMapEntry("mResourcePackages", clone.getOriginalPackageName(), reference);
            putLoadedApkMapEntry("mResourcePackages", clone.getClonePackageName(), reference);
        }

        private void putLoadedApkMapEntry(
                String mapFieldName,
                String key,
                WeakReference<Object> reference
        ) {
            // Blank keys add nothing. If both package names are equal, two snapshots are taken for
            // one key, and the reverse restore still ends on the original value.
            if (key == null || key.trim().isEmpty()) {
                return;
            }
            // A missing or non-Map field skips the entry. The snapshot is added before the put, so
            // restore covers it.
            Object value = getFieldIfExists(activityThread, mapFieldName);
            if (!(value instanceof Map)) {
                return;
            }
            try {
                @SuppressWarnings("unchecked")
                Map<Object, Object> map = (Map<Object, Object>) value;
                boolean hadValue = map.containsKey(key);
                Object oldValue = map.get(key);
                mapSnapshots.add(new MapEntrySnapshot(map, key, hadValue, oldValue));
                map.put(key, reference);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Returns the first mPackageInfo found while walking the host's wrapper chain. After the
         * chain, it falls back to reading the field on the innermost base context.
         */
        private static Object getHostLoadedApk(Context host) {
            Context cursor = host;
            while (cursor instanceof ContextWrapper) {
                Object value = getFieldIfExists(cursor, "mPackageInfo");
                if (value != null) {
                    return value;
                }
                cursor = ((ContextWrapper) cursor).getBaseContext();
            }
            return getFieldIfExists(cursor, "mPackageInfo");
        }
    }
}
