/*
 * Replaces several framework-internal service references in the current process with proxies, by
 * reflection, so that calls to the instrumentation, the activity managers, the package manager,
 * the content service and the notification manager pass through the Virtual* wrappers. install
 * runs each installer in a fixed order. Each installer appends its own status lines to a shared
 * StringBuilder and catches its own failures, so one failing hook does not stop the rest. The
 * joined text is cached in lastStatus, and the static installed flag turns later install calls
 * into a lookup. ensurePackageManager reruns only the package-manager step, because that hook also
 * writes into a Context's own PackageManager instance.
 */
package io.tallerex.runtime;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class VirtualHookInstaller {
    /**
     * Written only inside the synchronized install; true once at least one hook has succeeded.
     */
    private static boolean installed;
    /**
     * Returned unchanged by install once installed is true, and by getLastStatus; holds the
     * initial placeholder text until install first runs.
     */
    private static String lastStatus = "尚未安装";

    private VirtualHookInstaller() {}

    /**
     * Once any hook has been installed, later calls return the cached text without touching the
     * framework again, so hooks that failed on the first pass are not retried here. If every hook
     * fails, installed stays false and the next call tries all of them again. Example:
     * instrumentation fails but PackageManager succeeds, so installed becomes true and the
     * instrumentation failure line stays in lastStatus for good.
     */
    public static synchronized String install(Context context) {
        if (installed) {
            return lastStatus;
        }
        StringBuilder status = new StringBuilder();
        // Instrumentation needs no Context; the other installers pass context on to the proxies
        // they create.
        boolean instrumentation = installInstrumentation(status);
        boolean activityManager = installActivityManagers(context, status);
        boolean packageManager = installPackageManager(context, status);
        boolean contentService = installContentService(context, status);
        boolean notificationManager = installNotificationManager(context, status);
        installed = instrumentation || activityManager || packageManager || contentService || notificationManager;
        // trim drops the trailing newline that each status line ends with.
        lastStatus = status.toString().trim();
        return lastStatus;
    }

    public static String getLastStatus() {
        return lastStatus;
    }

    /**
     * Re-binds the package-manager proxy even after install has run, for a Context whose
     * PackageManager may still hold the unproxied service. Returns false for a null context; the
     * failure text is only logged and is not stored in lastStatus.
     */
    public static synchronized boolean ensurePackageManager(Context context) {
        if (context == null) {
            return false;
        }
        StringBuilder status = new StringBuilder();
        boolean installed = installPackageManager(context, status);
        if (!installed) {
            Log.w("VirtualHookInstaller", "Unable to refresh PackageManager hook: " + status);
        }
        return installed;
    }

    /**
     * Swaps ActivityThread.mInstrumentation for a VirtualInstrumentation wrapping the current one.
     * The instanceof check keeps a second call from wrapping the wrapper, and the hook is reported
     * as installed either way.
     */
    private static boolean installInstrumentation(StringBuilder status) {
        try {
            Object activityThread = currentActivityThread();
            Field field = activityThread.getClass().getDeclaredField("mInstrumentation");
            field.setAccessible(true);
            Instrumentation current = (Instrumentation) field.get(activityThread);
            if (!(current instanceof VirtualInstrumentation)) {
                field.set(activityThread, new VirtualInstrumentation(current));
            }
            status.append("Instrumentation Hook: 已安装\n");
            return true;
        } catch (Throwable throwable) {
            status.append("Instrumentation Hook: 失败 ")
                .append(throwable.getClass().getSimpleName())
                .append(readableMessage(throwable))
                .append("\n");
            return false;
        }
    }

    /**
     * Installs one IPackageManager proxy in two places: the ActivityThread cache sPackageManager,
     * and the mPM field of the context's PackageManager, which holds its own reference and would
     * otherwise bypass the proxy. An empty cache is filled first by calling getPackageManager. Any
     * reflection failure, including a missing mPM, lands in the catch and becomes a failed status
     * line.
     */
    private static boolean installPackageManager(Context context, StringBuilder status) {
        try {
            Object activityThread = currentActivityThread();
            Class<?> threadClass = activityThread.getClass();
            Field packageManagerField = threadClass.getDeclaredField("sPackageManager");
            packageManagerField.setAccessible(true);
            Object packageManager = packageManagerField.get(activityThread);
            if (packageManager == null) {
                Method getPackageManager = threadClass.getDeclaredMethod("getPackageManager");
                getPackageManager.setAccessible(true);
                packageManager = getPackageManager.invoke(activityThread);
            }

            Class<?> packageManagerInterface = Class.forName("android.content.pm.IPackageManager");
            Object delegate = packageManager;
            // Wraps only when the current object is not already a proxy with a
            // VirtualPackageManagerProxy handler, so repeated calls from ensurePackageManager
            // reuse the existing proxy instead of nesting proxies.
            if (!Proxy.isProxyClass(packageManager.getClass())
                || !(Proxy.getInvocationHandler(packageManager) instanceof VirtualPackageManagerProxy)) {
                delegate = VirtualPackageManagerProxy.create(context, packageManager, packageManagerInterface);
            }
            // Written back even when unchanged, so both fields end up with the same delegate.
            packageManagerField.set(activityThread, delegate);

            PackageManager contextManager = context.getPackageManager();
            // Searched up the class chain because the runtime PackageManager class may inherit mPM
            // rather than declare it.
            Field mPmField = findField(contextManager.getClass(), "mPM");
            if (mPmField == null) {
                throw new NoSuchFieldException(contextManager.getClass().getName() + ".mPM");
            }
            mPmField.setAccessible(true);
            mPmField.set(contextManager, delegate);
            Log.i("VirtualHookInstaller", "PackageManager bound: pm=" + contextManager.getClass().getName() + ", delegate=" + delegate.getClass().getName());
            status.append("PackageManager Hook: 已安装\n");
            return true;
        } catch (Throwable throwable) {
            status.append("PackageManager Hook: 失败 ")
                .append(throwable.getClass().getSimpleName())
                .append(readableMessage(throwable))
                .append("\n");
            return false;
        }
    }

    /**
     * Walks from type towards Object and returns the first declared field with this name. Returns
     * null when no class below Object declares it; Object itself is never checked.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries the ActivityTaskManager and ActivityManager singletons independently, and each attempt
     * adds its own status line. The result is true if either one was replaced. If one owner class
     * is absent, Class.forName fails and only that attempt reports a failure.
     */
    private static boolean installActivityManagers(Context context, StringBuilder status) {
        boolean success = false;
        success |= installSingletonProxy(
            context,
            "android.app.ActivityTaskManager",
            "IActivityTaskManagerSingleton",
            "android.app.IActivityTaskManager",
            "ActivityTaskManager Hook",
            status
        );
        success |= installSingletonProxy(
            context,
            "android.app.ActivityManager",
            "IActivityManagerSingleton",
            "android.app.IActivityManager",
            "ActivityManager Hook",
            status
        );
        return success;
    }

    /**
     * Replaces the static ContentResolver.sContentService with a VirtualContentServiceProxy, first
     * forcing the service to load through getContentService when the cache is still empty. An
     * existing VirtualContentServiceProxy is left in place and counts as success, so repeated runs
     * never stack proxies.
     */
    private static boolean installContentService(Context context, StringBuilder status) {
        try {
            Field field = ContentResolver.class.getDeclaredField("sContentService");
            field.setAccessible(true);
            Object service = field.get(null);
            if (service == null) {
                Method getContentService = ContentResolver.class.getDeclaredMethod("getContentService");
                getContentService.setAccessible(true);
                service = getContentService.invoke(null);
            }
            if (service == null) {
                status.append("ContentService Hook: 不存在\n");
                return false;
            }
            if (Proxy.isProxyClass(service.getClass())
                && Proxy.getInvocationHandler(service) instanceof VirtualContentServiceProxy) {
                status.append("ContentService Hook: 已安装\n");
                return true;
            }
            Class<?> serviceInterface = Class.forName("android.content.IContentService");
            Object proxy = VirtualContentServiceProxy.create(context, service, serviceInterface);
            field.set(null, proxy);
            status.append("ContentService Hook: 已安装\n");
            return true;
        } catch (Throwable throwable) {
            status.append("ContentService Hook: 失败 ")
                .append(throwable.getClass().getSimpleName())
                .append(readableMessage(throwable))
                .append("\n");
            return false;
        }
    }

    /**
     * Same pattern as installContentService, applied to the static NotificationManager.sService
     * and the INotificationManager interface.
     */
    private static boolean installNotificationManager(Context context, StringBuilder status) {
        try {
            Field field = NotificationManager.class.getDeclaredField("sService");
            field.setAccessible(true);
            Object service = field.get(null);
            if (service == null) {
                Method getService = NotificationManager.class.getDeclaredMethod("getService");
                getService.setAccessible(true);
                service = getService.invoke(null);
            }
            if (service == null) {
                status.append("NotificationManager Hook: 不存在\n");
                return false;
            }
            if (Proxy.isProxyClass(service.getClass())
                && Proxy.getInvocationHandler(service) instanceof VirtualNotificationManagerProxy) {
                status.append("NotificationManager Hook: 已安装\n");
                return true;
            }
            Class<?> serviceInterface = Class.forName("android.app.INotificationManager");
            Object proxy = VirtualNotificationManagerProxy.create(context, service, serviceInterface);
            field.set(null, proxy);
            status.append("NotificationManager Hook: 已安装\n");
            return true;
        } catch (Throwable throwable) {
            status.append("NotificationManager Hook: 失败 ")
                .append(throwable.getClass().getSimpleName())
                .append(readableMessage(throwable))
                .append("\n");
            return false;
        }
    }

    /**
     * Replaces the service held inside an android.util.Singleton stored in a static field of
     * ownerClassName. mInstance is read directly. If the singleton has not created its service
     * yet, get() is called to create it, so the proxy wraps that service rather than null. There
     * is no check for an existing proxy here, so each successful call wraps whatever mInstance
     * currently holds.
     */
    private static boolean installSingletonProxy(
        Context context,
        String ownerClassName,
        String singletonFieldName,
        String interfaceClassName,
        String label,
        StringBuilder status
    ) {
        try {
            Class<?> ownerClass = Class.forName(ownerClassName);
            Field singletonField = ownerClass.getDeclaredField(singletonFieldName);
            singletonField.setAccessible(true);
            Object singleton = singletonField.get(null);
            // A null field means the owner has no singleton object; this is reported with the
            // absent marker rather than as a failure.
            if (singleton == null) {
                status.append(label).append(": 不存在\n");
                return false;
            }

            Class<?> singletonClass = Class.forName("android.util.Singleton");
            Field mInstance = singletonClass.getDeclaredField("mInstance");
            mInstance.setAccessible(true);
            Object originalService = mInstance.get(singleton);
            if (originalService == null) {
                Method get = singletonClass.getDeclaredMethod("get");
                get.setAccessible(true);
                originalService = get.invoke(singleton);
            }

            Class<?> serviceInterface = Class.forName(interfaceClassName);
            Object proxy = VirtualActivityManagerProxy.create(context, originalService, serviceInterface);
            mInstance.set(singleton, proxy);
            status.append(label).append(": 已安装\n");
            return true;
        } catch (Throwable throwable) {
            status.append(label).append(": 失败 ")
                .append(throwable.getClass().getSimpleName())
                .append(readableMessage(throwable))
                .append("\n");
            return false;
        }
    }

    /**
     * Fetches the process's ActivityThread through its static currentActivityThread method. A null
     * result throws IllegalStateException, which the installers in this class turn into a failed
     * status line.
     */
    static Object currentActivityThread() throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
        currentActivityThread.setAccessible(true);
        Object value = currentActivityThread.invoke(null);
        if (value == null) {
            throw new IllegalStateException("ActivityThread 尚未初始化");
        }
        return value;
    }

    /**
     * Builds the suffix placed after the exception's simple class name: empty for a null or empty
     * message, otherwise the message in parentheses. For example, the message abc gives " (abc)".
     */
    private static String readableMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isEmpty() ? "" : " (" + message + ")";
    }
}
