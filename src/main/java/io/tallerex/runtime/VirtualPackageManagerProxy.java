package io.tallerex.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Parcel;

import io.tallerex.model.CloneInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Dynamic proxy over the package-manager interface. While a clone is active, the core queries
 * about the clone's own package (package, application, activity, service and provider info, and
 * content provider resolution) are answered from its loaded runtime, so the clone sees its package
 * even when it is not installed. Every other call is forwarded to base.
 */
public final class VirtualPackageManagerProxy implements InvocationHandler {
    /**
     * Process-wide; set before a clone is loaded and read from any thread.
     */
    private static volatile CloneInfo activeClone;
    /**
     * Set while this thread builds an answer, so package queries made during that work (e.g. by
     * the loading runtime or CloneEngine) reach the real package manager instead of recursing.
     */
    private static final ThreadLocal<Boolean> ANSWERING = new ThreadLocal<>();
    private static final String HOST_CLASS_PREFIX = "io.tallerex.";
    private static final String RUNTIME_CLASS_PREFIX = "io.tallerex.runtime.";
    private static final Set<String> ANSWERED_METHODS = new HashSet<>(Arrays.asList(
            "getPackageInfo",
            "getApplicationInfo",
            "getActivityInfo",
            "getServiceInfo",
            "getProviderInfo",
            "resolveContentProvider"));

    private final Context context;
    private final Object base;

    /**
     * Keeps the application context, not the caller's context.
     */
    private VirtualPackageManagerProxy(Context context, Object base) {
        this.context = context.getApplicationContext();
        this.base = base;
    }

    public static Object create(Context context, Object base, Class<?> iface) {
        return Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class<?>[]{iface},
                new VirtualPackageManagerProxy(context, base));
    }

    public static void setActiveClone(CloneInfo clone) {
        activeClone = clone;
    }

    public static CloneInfo getActiveClone() {
        return activeClone;
    }

    /**
     * Null when no clone is active.
     */
    public static String getActiveOriginalPackageName() {
        CloneInfo clone = activeClone;
        return clone == null ? null : clone.getOriginalPackageName();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        CloneInfo clone = activeClone;
        if (clone != null
                && args != null
                && args.length > 0
                && ANSWERED_METHODS.contains(method.getName())
                && ANSWERING.get() == null
                && !isHostCaller(Thread.currentThread().getStackTrace())) {
            ANSWERING.set(Boolean.TRUE);
            try {
                Object answer = answer(clone, method.getName(), args);
                // Only an answer of the declared return type replaces the real call.
                if (answer != null && method.getReturnType().isInstance(answer)) {
                    return answer;
                }
            } catch (Throwable ignored) {
                // Any failure while answering leaves the call to the real package manager.
            } finally {
                ANSWERING.remove();
            }
        }
        try {
            return method.invoke(base, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * True when host code outside the runtime (e.g. CloneEngine or the UI) is on the stack. Such
     * callers ask about the installed original package, not the clone.
     */
    static boolean isHostCaller(StackTraceElement[] stack) {
        if (stack == null) {
            return false;
        }
        for (StackTraceElement frame : stack) {
            String className = frame == null ? null : frame.getClassName();
            if (className != null
                    && className.startsWith(HOST_CLASS_PREFIX)
                    && !className.startsWith(RUNTIME_CLASS_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the clone-side answer, or null to forward the call.
     */
    private Object answer(CloneInfo clone, String name, Object[] args) throws Exception {
        Object first = args[0];
        long flags = args.length > 1 && args[1] instanceof Number ? ((Number) args[1]).longValue() : 0L;
        switch (name) {
            case "getPackageInfo":
                if (first instanceof String && VirtualIntentResolver.isVirtualPackageTarget(clone, (String) first)) {
                    return packageInfo(clone, flags);
                }
                return null;
            case "getApplicationInfo":
                if (first instanceof String && VirtualIntentResolver.isVirtualPackageTarget(clone, (String) first)) {
                    return applicationInfo(clone, loaded(clone).packageInfo.applicationInfo);
                }
                return null;
            case "getActivityInfo":
                return isCloneComponent(clone, first)
                        ? componentInfo(clone, loaded(clone).packageInfo.activities, (ComponentName) first)
                        : null;
            case "getServiceInfo":
                return isCloneComponent(clone, first)
                        ? componentInfo(clone, loaded(clone).packageInfo.services, (ComponentName) first)
                        : null;
            case "getProviderInfo":
                return isCloneComponent(clone, first)
                        ? componentInfo(clone, loaded(clone).packageInfo.providers, (ComponentName) first)
                        : null;
            case "resolveContentProvider":
                if (!(first instanceof String)) {
                    return null;
                }
                VirtualProviderRegistry.ProviderMatch match =
                        VirtualProviderRegistry.findByAuthority(context, (String) first);
                // Only the active clone's providers are answered here.
                return match != null && clone.getId().equals(match.cloneInfo.getId()) ? match.providerInfo : null;
            default:
                return null;
        }
    }

    private VirtualApkRuntime.LoadedRuntime loaded(CloneInfo clone) throws Exception {
        return VirtualApkRuntime.getOrLoad(context, clone);
    }

    private static boolean isCloneComponent(CloneInfo clone, Object value) {
        return value instanceof ComponentName
                && VirtualIntentResolver.isVirtualPackageTarget(clone, ((ComponentName) value).getPackageName());
    }

    /**
     * A parcel copy of the runtime's PackageInfo, keeping only the parts the flags ask for.
     */
    private PackageInfo packageInfo(CloneInfo clone, long flags) throws Exception {
        PackageInfo source = loaded(clone).packageInfo;
        Parcel parcel = Parcel.obtain();
        PackageInfo copy;
        try {
            source.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            copy = PackageInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        copy.packageName = clone.getOriginalPackageName();
        copy.applicationInfo = applicationInfo(clone, copy.applicationInfo);
        if ((flags & PackageManager.GET_ACTIVITIES) == 0) copy.activities = null;
        if ((flags & PackageManager.GET_RECEIVERS) == 0) copy.receivers = null;
        if ((flags & PackageManager.GET_SERVICES) == 0) copy.services = null;
        if ((flags & PackageManager.GET_PROVIDERS) == 0) copy.providers = null;
        if ((flags & PackageManager.GET_PERMISSIONS) == 0) {
            copy.permissions = null;
            copy.requestedPermissions = null;
            copy.requestedPermissionsFlags = null;
        }
        if ((flags & PackageManager.GET_SIGNATURES) == 0) copy.signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) {
            copy.signingInfo = null;
        }
        normalizeComponents(clone, copy.applicationInfo, copy.activities);
        normalizeComponents(clone, copy.applicationInfo, copy.receivers);
        normalizeComponents(clone, copy.applicationInfo, copy.services);
        normalizeComponents(clone, copy.applicationInfo, copy.providers);
        return copy;
    }

    /**
     * A copy with the original package as package and process name and the clone's APK paths.
     */
    private ApplicationInfo applicationInfo(CloneInfo clone, ApplicationInfo source) {
        if (source == null) {
            return null;
        }
        ApplicationInfo copy = new ApplicationInfo(source);
        copy.packageName = clone.getOriginalPackageName();
        copy.processName = clone.getOriginalPackageName();
        VirtualApkPaths.applyTo(context, clone, copy);
        return copy;
    }

    private void normalizeComponents(CloneInfo clone, ApplicationInfo applicationInfo, ComponentInfo[] components) {
        if (components == null) {
            return;
        }
        for (ComponentInfo component : components) {
            if (component != null) {
                component.packageName = clone.getOriginalPackageName();
                component.applicationInfo = applicationInfo;
            }
        }
    }

    /**
     * Finds the component by class name and returns a normalised copy, or null.
     */
    private ComponentInfo componentInfo(CloneInfo clone, ComponentInfo[] components, ComponentName name) {
        if (components == null) {
            return null;
        }
        for (ComponentInfo component : components) {
            if (component == null || !name.getClassName().equals(component.name)) {
                continue;
            }
            ComponentInfo copy;
            if (component instanceof ActivityInfo) {
                copy = new ActivityInfo((ActivityInfo) component);
            } else if (component instanceof ServiceInfo) {
                copy = new ServiceInfo((ServiceInfo) component);
            } else if (component instanceof ProviderInfo) {
                copy = new ProviderInfo((ProviderInfo) component);
            } else {
                return null;
            }
            copy.packageName = clone.getOriginalPackageName();
            copy.applicationInfo = applicationInfo(clone, component.applicationInfo);
            return copy;
        }
        return null;
    }
}
