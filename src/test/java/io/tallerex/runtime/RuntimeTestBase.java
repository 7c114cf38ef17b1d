package io.tallerex.runtime;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import io.tallerex.TestApks;
import io.tallerex.core.CloneEngine;
import io.tallerex.model.AppInfo;
import io.tallerex.model.CloneInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each test gets a CloneEngine bound to its own Application, and the process-wide state the
 * runtime changes (hooked framework fields, the active clone) is put back afterwards, so later
 * tests in this JVM run against Robolectric's own objects.
 */
abstract class RuntimeTestBase {
    static final String HOST = "io.tallerex";
    final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> restore = new ArrayList<>();

    @Before
    public void keepProcessState() {
        ReflectionHelpers.setStaticField(CloneEngine.class, "instance", null);
        keep(ActivityThread.currentActivityThread(), "mInstrumentation");
        keep(ActivityThread.class, "sPackageManager");
        keep(ContentResolver.class, "sContentService");
        keep(NotificationManager.class, "sService");
        keep(ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton"), "mInstance");
        keep(ReflectionHelpers.getStaticField(ActivityTaskManager.class, "IActivityTaskManagerSingleton"), "mInstance");
    }

    private void keep(Object owner, String name) {
        if (owner instanceof Class) {
            Class<?> type = (Class<?>) owner;
            Object value = ReflectionHelpers.getStaticField(type, name);
            restore.add(() -> ReflectionHelpers.setStaticField(type, name, value));
        } else if (owner != null) {
            Object value = ReflectionHelpers.getField(owner, name);
            restore.add(() -> ReflectionHelpers.setField(owner, name, value));
        }
    }

    @After
    public void restoreProcessState() {
        restore.forEach(Runnable::run);
        ReflectionHelpers.setStaticField(VirtualHookInstaller.class, "installed", false);
        VirtualPackageManagerProxy.setActiveClone(null);
        ReflectionHelpers.setStaticField(CloneEngine.class, "instance", null);
    }

    /** A virtual clone made by CloneEngine from a real APK with launcher activity pkg.Main. */
    CloneInfo cloneOf(String pkg) throws Exception {
        return cloneOf(pkg, pkg + ".Main");
    }

    CloneInfo cloneOf(String pkg, String launcher) throws Exception {
        File apk = TestApks.build(app.getCacheDir(), pkg, "Label", launcher);
        return CloneEngine.getInstance(app).createClone(
                new AppInfo(pkg, "Label", false, apk.getPath(), launcher), "virtual");
    }

    /** Writes the persisted clone list before the engine first reads it. */
    void writeStore(String json) throws Exception {
        Files.write(new File(app.getFilesDir(), "clones.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Robolectric cannot load a clone's APK, so the runtime cache is given what a load would have
     * produced: the APK's parsed manifest and activities, Resources over the APK alone, these
     * providers and the test class loader.
     */
    VirtualApkRuntime.LoadedRuntime cacheRuntime(CloneInfo clone, ProviderInfo... providers) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(clone.getSourceApkPath(),
                PackageManager.GET_ACTIVITIES);
        info.providers = providers;
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ClassParameter.from(String.class, clone.getSourceApkPath()));
        Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        VirtualApkRuntime.LoadedRuntime runtime =
                new VirtualApkRuntime.LoadedRuntime(info, resources, getClass().getClassLoader(), "");
        Map<String, Object> cache = ReflectionHelpers.getStaticField(VirtualApkRuntime.class, "RUNTIME_CACHE");
        cache.put(clone.getId(), ReflectionHelpers.callConstructor(
                Class.forName(VirtualApkRuntime.class.getName() + "$CacheEntry"),
                ClassParameter.from(List.class, Collections.singletonList(new File(clone.getSourceApkPath()))),
                ClassParameter.from(VirtualApkRuntime.LoadedRuntime.class, runtime)));
        return runtime;
    }

    static ProviderInfo provider(String authority, Class<?> type) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = type.getName();
        return info;
    }
}
