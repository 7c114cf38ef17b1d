/*
 * Puts a dynamic proxy in front of a notification manager interface and forwards each call to the
 * base object. Before forwarding, it replaces string arguments naming the active original package
 * or any known clone with the host package name. If the base throws a SecurityException, boolean,
 * int and void methods get a default result; any other failure is rethrown unchanged.
 */
package io.tallerex.runtime;

import android.app.NotificationManager;
import android.content.Context;

import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class VirtualNotificationManagerProxy implements InvocationHandler {
    /**
     * Sentinel that is separate from null, because null is the real result for void methods.
     */
    private static final Object NO_FALLBACK = new Object();

    private final Context context;
    private final Object base;

    private VirtualNotificationManagerProxy(Context context, Object base) {
        // The host package is later read from this application context.
        this.context = context.getApplicationContext();
        this.base = base;
    }

    public static Object create(Context context, Object base, Class<?> managerInterface) {
        return Proxy.newProxyInstance(
            managerInterface.getClassLoader(),
            new Class<?>[] { managerInterface },
            new VirtualNotificationManagerProxy(context, base)
        );
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Arguments are changed in place, so the base receives the rewritten array.
        rewritePackageArgs(args);
        try {
            return method.invoke(base, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the base's own exception.
            Throwable cause = e.getTargetException();
            Object fallback = fallbackForSecurityException(method, cause);
            if (fallback != NO_FALLBACK) {
                return fallback;
            }
            throw cause;
        }
    }

    // Replaces original or clone package names in the arguments with the host package name.
    private void rewritePackageArgs(Object[] args) {
        if (args == null) {
            return;
        }
        String activeOriginal = VirtualPackageManagerProxy.getActiveOriginalPackageName();
        String hostPackage = context.getPackageName();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (!(arg instanceof String)) {
                continue;
            }
            String value = (String) arg;
            // The host package is left alone and skips the clone lookup.
            if (hostPackage.equals(value)) {
                continue;
            }
            if (activeOriginal != null && activeOriginal.equals(value)) {
                args[i] = hostPackage;
                continue;
            }
            if (isKnownClonePackage(value)) {
                args[i] = hostPackage;
            }
        }
    }

    private boolean isKnownClonePackage(String packageName) {
        if (packageName == null || packageName.trim().isEmpty()) {
            return false;
        }
        try {
            // Scans every clone on each check; any failure in the engine counts as not a clone.
            for (CloneInfo clone : CloneEngine.getInstance(context).getAllClones()) {
                if (packageName.equals(clone.getOriginalPackageName()) ||
                    packageName.equals(clone.getClonePackageName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // Returns a permissive default for calls rejected with a SecurityException, or NO_FALLBACK to rethrow.
    private Object fallbackForSecurityException(Method method, Throwable cause) {
        if (!(cause instanceof SecurityException)) {
            return NO_FALLBACK;
        }
        Class<?> returnType = method.getReturnType();
        String name = method.getName();
        if (returnType == boolean.class || returnType == Boolean.class) {
            // For example, areNotificationsEnabled returns true, while a boolean method whose name
            // lacks Notification and Notify returns false.
            if (name.startsWith("areNotificationsEnabled") ||
                name.contains("Notification") ||
                name.contains("Notify")) {
                return true;
            }
            return false;
        }
        if (returnType == int.class || returnType == Integer.class) {
            // For example, a method named getImportance gets IMPORTANCE_DEFAULT, and other int
            // methods get 0.
            if (name.contains("Importance")) {
                return NotificationManager.IMPORTANCE_DEFAULT;
            }
            return 0;
        }
        if (returnType == void.class) {
            return null;
        }
        // Object return types get no default, so the SecurityException reaches the caller.
        return NO_FALLBACK;
    }
}
