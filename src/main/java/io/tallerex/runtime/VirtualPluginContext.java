package io.tallerex.runtime;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;

import io.tallerex.model.CloneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Context handed to a clone's Application, services and providers. It wraps a host context and
 * answers with the clone's side: its Resources, theme, class loader, ApplicationInfo, package name,
 * APK paths and private directories inside the clone sandbox (S/data). Receivers and service
 * bindings made through it are recorded so cleanupPluginBindings can release them.
 */
public class VirtualPluginContext extends ContextWrapper {
    private static final String TAG = "VirtualPluginContext";

    private final CloneInfo clone;
    private final Resources resources;
    private final ApplicationInfo applicationInfo;
    private volatile ClassLoader classLoader;
    private volatile Application pluginApplication;
    private volatile Context outerContext;
    /**
     * The LoadedApk bound to this context. The name matches ContextImpl's field, because
     * VirtualApplicationManager reads "mPackageInfo" on every wrapper of a context chain.
     */
    private volatile Object mPackageInfo;

    private final Object lock = new Object();
    private Resources.Theme theme;
    private int themeResource;
    private LayoutInflater layoutInflater;

    private final Set<BroadcastReceiver> receivers = new LinkedHashSet<>();
    private final Set<ServiceConnection> connections = new LinkedHashSet<>();

    public VirtualPluginContext(
            Context host,
            CloneInfo clone,
            Resources resources,
            ClassLoader classLoader,
            ApplicationInfo applicationInfo) {
        super(null);
        // The base must end at a host context. A host that is, or wraps, a plugin context or this
        // context is replaced by the innermost context of its chain.
        Context base = host;
        if (VirtualContextChain.needsHostBaseRepair(this, base)) {
            base = VirtualContextChain.stableBase(host);
            if (base == null || VirtualContextChain.needsHostBaseRepair(this, base)) {
                throw new IllegalStateException("无法为分身上下文找到宿主 Context");
            }
        }
        attachBaseContext(base);
        this.clone = clone;
        this.resources = resources;
        this.classLoader = classLoader;
        this.applicationInfo = applicationInfo;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setPluginApplication(Application application) {
        this.pluginApplication = application;
    }

    /**
     * Accepts any object (a LoadedApk or null).
     */
    public void setPackageInfo(Object loadedApk) {
        this.mPackageInfo = loadedApk;
    }

    /**
     * Mirrors ContextImpl: the component (e.g. the plugin Service) this context belongs to.
     */
    public void setOuterContext(Context context) {
        this.outerContext = context;
    }

    /**
     * The plugin Application once it is set; before that, the host's application context.
     */
    @Override
    public Context getApplicationContext() {
        Application application = pluginApplication;
        return application != null ? application : super.getApplicationContext();
    }

    @Override
    public Resources getResources() {
        return resources != null ? resources : super.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * Built from the plugin Resources, since host and clone share package id 0x7f and a host theme
     * would resolve wrong values. The clone's application theme is used, or the device default.
     */
    @Override
    public Resources.Theme getTheme() {
        synchronized (lock) {
            if (theme == null) {
                theme = getResources().newTheme();
                theme.applyStyle(resolveThemeResource(), true);
            }
            return theme;
        }
    }

    @Override
    public void setTheme(int resid) {
        synchronized (lock) {
            themeResource = resid;
            theme = null;
        }
    }

    private int resolveThemeResource() {
        if (themeResource != 0) {
            return themeResource;
        }
        if (applicationInfo != null && applicationInfo.theme != 0) {
            return applicationInfo.theme;
        }
        return android.R.style.Theme_DeviceDefault_Light_DarkActionBar;
    }

    @Override
    public ClassLoader getClassLoader() {
        ClassLoader loader = classLoader;
        return loader != null ? loader : super.getClassLoader();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return applicationInfo != null ? applicationInfo : super.getApplicationInfo();
    }

    /**
     * The clone's original package, except for GMS, WebView and Chromium callers, which see the
     * host package.
     */
    @Override
    public String getPackageName() {
        return VirtualIdentity.packageNameForCurrentCaller(getBaseContext(), clone.getOriginalPackageName());
    }

    @Override
    public String getPackageCodePath() {
        return VirtualApkPaths.sourceDir(getBaseContext(), clone, applicationInfo);
    }

    @Override
    public String getPackageResourcePath() {
        return VirtualApkPaths.publicSourceDir(getBaseContext(), clone, applicationInfo);
    }

    /**
     * S/data, the same directory the runtime writes into ApplicationInfo.dataDir.
     */
    @Override
    public File getDataDir() {
        return new File(clone.getSandboxPath(), "data");
    }

    @Override
    public File getFilesDir() {
        return ensureDir(new File(getDataDir(), "files"));
    }

    @Override
    public File getCacheDir() {
        return ensureDir(new File(getDataDir(), "cache"));
    }

    @Override
    public File getCodeCacheDir() {
        return ensureDir(new File(getDataDir(), "code_cache"));
    }

    /**
     * Like ContextImpl: S/data/app_&lt;name&gt;.
     */
    @Override
    public File getDir(String name, int mode) {
        return ensureDir(new File(getDataDir(), "app_" + name));
    }

    /**
     * An absolute name is used as is; other names go under S/data/databases.
     */
    @Override
    public File getDatabasePath(String name) {
        if (name != null && name.startsWith(File.separator)) {
            File file = new File(name);
            ensureDir(file.getParentFile());
            return file;
        }
        return new File(ensureDir(new File(getDataDir(), "databases")), name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(name, mode, factory, null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(
            String name,
            int mode,
            SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        int flags = SQLiteDatabase.CREATE_IF_NECESSARY;
        if ((mode & MODE_ENABLE_WRITE_AHEAD_LOGGING) != 0) {
            flags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
        }
        if ((mode & MODE_NO_LOCALIZED_COLLATORS) != 0) {
            flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        }
        return SQLiteDatabase.openDatabase(getDatabasePath(name).getPath(), factory, flags, errorHandler);
    }

    /**
     * S/data/shared_prefs/&lt;name&gt;.xml, so each clone keeps its own preferences.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getSharedPreferences(new File(ensureDir(new File(getDataDir(), "shared_prefs")), name + ".xml"), mode);
    }

    /**
     * Files opened by name live in S/data/files.
     */
    @Override
    public File getFileStreamPath(String name) {
        return new File(getFilesDir(), name);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(getFileStreamPath(name));
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        return new FileOutputStream(getFileStreamPath(name), (mode & MODE_APPEND) != 0);
    }

    @Override
    public boolean deleteFile(String name) {
        return getFileStreamPath(name).delete();
    }

    /**
     * A clone context over the clone's Resources with this configuration applied, as
     * ContextImpl does for its own package. AppCompat's ContextThemeWrapper takes its Resources
     * from here.
     */
    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        Resources current = getResources();
        Configuration configuration = new Configuration(current.getConfiguration());
        configuration.updateFrom(overrideConfiguration);
        VirtualPluginContext context = new VirtualPluginContext(getBaseContext(), clone,
                new Resources(current.getAssets(), current.getDisplayMetrics(), configuration),
                getClassLoader(), applicationInfo);
        context.setPluginApplication(pluginApplication);
        context.setPackageInfo(mPackageInfo);
        return context;
    }

    private static File ensureDir(File dir) {
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            Log.w(TAG, "Unable to create directory: " + dir);
        }
        return dir;
    }

    /**
     * The layout inflater is bound to this context, so layouts resolve against the plugin
     * Resources, theme and class loader.
     */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            synchronized (lock) {
                if (layoutInflater == null) {
                    layoutInflater = new VirtualLayoutInflater(LayoutInflater.from(getBaseContext()), this, null);
                }
                return layoutInflater;
            }
        }
        return super.getSystemService(name);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Intent result = super.registerReceiver(receiver, filter);
        recordReceiver(receiver);
        return result;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Intent result = super.registerReceiver(receiver, filter, flags);
        recordReceiver(receiver);
        return result;
    }

    @Override
    public Intent registerReceiver(
            BroadcastReceiver receiver,
            IntentFilter filter,
            String broadcastPermission,
            Handler scheduler) {
        Intent result = super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
        recordReceiver(receiver);
        return result;
    }

    @Override
    public Intent registerReceiver(
            BroadcastReceiver receiver,
            IntentFilter filter,
            String broadcastPermission,
            Handler scheduler,
            int flags) {
        Intent result = super.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
        recordReceiver(receiver);
        return result;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
        super.unregisterReceiver(receiver);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        boolean bound = super.bindService(service, conn, flags);
        recordConnection(conn, bound);
        return bound;
    }

    @Override
    public boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        boolean bound = super.bindService(service, flags, executor, conn);
        recordConnection(conn, bound);
        return bound;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        synchronized (connections) {
            connections.remove(conn);
        }
        super.unbindService(conn);
    }

    /**
     * Unregisters every receiver and unbinds every service connection still recorded. Failures
     * (e.g. one already released elsewhere) are logged and do not stop the rest.
     */
    public void cleanupPluginBindings() {
        List<BroadcastReceiver> pendingReceivers;
        synchronized (receivers) {
            pendingReceivers = new ArrayList<>(receivers);
            receivers.clear();
        }
        for (BroadcastReceiver receiver : pendingReceivers) {
            try {
                super.unregisterReceiver(receiver);
            } catch (Throwable t) {
                Log.w(TAG, "Unable to unregister plugin receiver", t);
            }
        }
        List<ServiceConnection> pendingConnections;
        synchronized (connections) {
            pendingConnections = new ArrayList<>(connections);
            connections.clear();
        }
        for (ServiceConnection connection : pendingConnections) {
            try {
                super.unbindService(connection);
            } catch (Throwable t) {
                Log.w(TAG, "Unable to unbind plugin service", t);
            }
        }
    }

    private void recordReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (receivers) {
            receivers.add(receiver);
        }
    }

    private void recordConnection(ServiceConnection connection, boolean bound) {
        if (connection == null || !bound) {
            return;
        }
        synchronized (connections) {
            connections.add(connection);
        }
    }
}
