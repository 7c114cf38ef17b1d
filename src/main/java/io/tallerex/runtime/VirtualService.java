package io.tallerex.runtime;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Host service that stands in for a cloned app's service. It creates the plugin Service, attaches
 * it with this service's token, and forwards lifecycle calls under the plugin class loader.
 */
public class VirtualService extends Service {
    private static final String TAG = "VirtualService";
    private static final String CHANNEL_ID = "virtual_service";
    private static final int NOTIFICATION_ID = 5652816;

    private CloneInfo cloneInfo;
    private Intent pluginIntent;
    private Service pluginService;
    private Application pluginApplication;
    private ClassLoader pluginClassLoader;
    private VirtualPluginContext pluginContext;
    private boolean pluginCreated;
    private boolean foregroundStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        // If promotion fails, foregroundStarted stays false and every later bind or start request
        // is refused.
        promoteToForeground();
    }

    /**
     * The channel is created before the notification that names it. Any failure, including a
     * missing NotificationChannel class, is logged rather than rethrown.
     */
    private void promoteToForeground() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "应用分身服务",
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("应用分身后台服务");
                manager.createNotificationChannel(channel);
            }
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("抖手万能录屏")
                .setContentText("应用分身服务正在运行")
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
            startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
        } catch (Throwable t) {
            Log.e(TAG, "Unable to promote virtual service to foreground", t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!foregroundStarted) {
            return null;
        }
        if (!ensurePlugin(intent)) {
            return null;
        }
        try {
            // pluginIntent comes from the first successful ensurePlugin; later intents are not
            // forwarded.
            return withPluginClassLoader(() -> pluginService.onBind(pluginIntent));
        } catch (Throwable t) {
            Log.e(TAG, "Plugin service bind failed", t);
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!foregroundStarted) {
            // stopSelf(startId) stops the service only if this is the most recent start request.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (!ensurePlugin(intent)) {
            return START_NOT_STICKY;
        }
        try {
            // Each start hands on its own intent, unwrapped and pointed at the plugin as in
            // ensurePlugin. The plugin's own return value decides the restart mode.
            Intent command = unwrapPluginIntent(intent)
                .setComponent(pluginIntent.getComponent()).setPackage(pluginIntent.getPackage());
            return withPluginClassLoader(() -> pluginService.onStartCommand(command, flags, startId));
        } catch (Throwable t) {
            Log.e(TAG, "Plugin service start failed", t);
            return START_NOT_STICKY;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // No plugin was ever created, so the default unbind behaviour applies.
        if (pluginService == null) {
            return super.onUnbind(intent);
        }
        try {
            return withPluginClassLoader(() -> pluginService.onUnbind(this.pluginIntent != null ? this.pluginIntent : intent));
        } catch (Throwable t) {
            Log.e(TAG, "Plugin service unbind failed", t);
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // The plugin is destroyed first, and a failure there does not stop host cleanup. Its
        // context bindings are released afterwards.
        if (pluginService != null) {
            try {
                pluginService.onDestroy();
            } catch (Throwable t) {
                Log.e(TAG, "Plugin service destroy failed", t);
            }
        }
        if (pluginContext != null) {
            pluginContext.cleanupPluginBindings();
        }
        pluginService = null;
        pluginApplication = null;
        pluginClassLoader = null;
        pluginContext = null;
        pluginCreated = false;
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    /** The intent wrapped for the plugin, or a copy of the host intent when none is wrapped. */
    private static Intent unwrapPluginIntent(Intent intent) {
        Intent wrapped = intent.getParcelableExtra(VirtualIntentResolver.EXTRA_SERVICE_INTENT);
        return wrapped != null ? wrapped : new Intent(intent);
    }

    /**
     * Builds the plugin service at most once; later calls return true without reading the intent.
     * The intent must carry a clone id and target class, and profile-mode clones are refused. On
     * failure pluginService is reset to null, so the next call retries.
     */
    private boolean ensurePlugin(Intent intent) {
        if (pluginCreated && pluginService != null) {
            return true;
        }
        if (intent == null) {
            return false;
        }
        try {
            CloneEngine engine = CloneEngine.getInstance(this);
            engine.ensureLoaded();
            String cloneId = intent.getStringExtra(VirtualIntentResolver.EXTRA_SERVICE_CLONE_ID);
            cloneInfo = engine.ensureCloneApksReady(engine.getCloneById(cloneId));
            if (cloneInfo == null || cloneInfo.isProfileMode()) {
                Log.w(TAG, "No virtual clone for service bind: " + cloneId);
                return false;
            }

            String targetClassName = intent.getStringExtra(VirtualIntentResolver.EXTRA_SERVICE_CLASS);
            if (targetClassName == null || targetClassName.trim().isEmpty()) {
                return false;
            }
            // Without a wrapped intent, a copy of the host intent is used. Either way, its
            // component and package are rewritten to the clone.
            pluginIntent = unwrapPluginIntent(intent);
            pluginIntent.setComponent(new ComponentName(cloneInfo.getOriginalPackageName(), targetClassName));
            pluginIntent.setPackage(cloneInfo.getOriginalPackageName());

            // The hooks are installed with the host context before any plugin code runs.
            VirtualHookInstaller.install(getApplicationContext());
            // The clone is activated before loading, so package lookups and provider resolution
            // during plugin creation see it.
            VirtualPackageManagerProxy.setActiveClone(cloneInfo);
            VirtualApkRuntime.LoadedRuntime runtime = VirtualApkRuntime.getOrLoad(this, cloneInfo);
            pluginContext = new VirtualPluginContext(
                this,
                cloneInfo,
                runtime.resources,
                runtime.classLoader,
                runtime.packageInfo.applicationInfo
            );
            Application app = VirtualApplicationManager.getOrCreate(
                getApplicationContext(),
                cloneInfo,
                pluginContext,
                runtime
            );
            pluginApplication = app;
            pluginClassLoader = runtime.classLoader;
            // The application exists before the service so attach can receive it. From here on,
            // getApplicationContext of this host service returns it.
            pluginContext.setPluginApplication(pluginApplication);

            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) runtime.classLoader.loadClass(targetClassName);
            // The cast above is unchecked, so this check is the real guard against non-Service
            // classes.
            if (!Service.class.isAssignableFrom(serviceClass)) {
                Log.w(TAG, "Plugin target is not a Service: " + targetClassName);
                return false;
            }
            pluginService = serviceClass.getDeclaredConstructor().newInstance();
            // The outer context points at the plugin service before attach hands the context over.
            pluginContext.setOuterContext(pluginService);
            attachPluginService(pluginService, pluginContext, targetClassName, app);

            // onCreate runs with the plugin loader as the context class loader, which is restored
            // even if it throws.
            ClassLoader original = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(runtime.classLoader);
            try {
                pluginService.onCreate();
            } finally {
                Thread.currentThread().setContextClassLoader(original);
            }
            pluginCreated = true;
            Log.i(TAG, "Attached plugin service " + targetClassName);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Unable to attach plugin service", t);
            pluginService = null;
            return false;
        }
    }

    @Override
    public Context getApplicationContext() {
        // Once a plugin application exists, it replaces the host application for every caller.
        return pluginApplication != null ? pluginApplication : super.getApplicationContext();
    }

    private interface PluginCall<T> {
        T run() throws Exception;
    }

    /**
     * The plugin loader is set only when one exists; the previous loader is always restored.
     */
    private <T> T withPluginClassLoader(PluginCall<T> call) throws Exception {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        if (pluginClassLoader != null) {
            Thread.currentThread().setContextClassLoader(pluginClassLoader);
        }
        try {
            return call.run();
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * Calls the hidden six-argument Service.attach with the current ActivityThread and this host
     * service's token and activity manager. A signature mismatch throws here, and ensurePlugin
     * then fails.
     */
    private void attachPluginService(
        Service service,
        VirtualPluginContext context,
        String className,
        Application application
    ) throws Exception {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = findStaticActivityThread(activityThreadClass);
        IBinder token = (IBinder) getField(this, "mToken");
        Object activityManager = getField(this, "mActivityManager");
        Method attach = Service.class.getDeclaredMethod(
            "attach",
            Context.class,
            activityThreadClass,
            String.class,
            IBinder.class,
            Application.class,
            Object.class
        );
        attach.setAccessible(true);
        attach.invoke(service, context, activityThread, className, token, application, activityManager);
    }

    private Object findStaticActivityThread(Class<?> activityThreadClass) throws Exception {
        Method current = activityThreadClass.getDeclaredMethod("currentActivityThread");
        current.setAccessible(true);
        return current.invoke(null);
    }

    /**
     * Walks up the class hierarchy for a declared field. Returns null for a null target, a missing
     * field, or a failed read.
     */
    private Object getField(Object target, String name) {
        Class<?> current = target != null ? target.getClass() : null;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
