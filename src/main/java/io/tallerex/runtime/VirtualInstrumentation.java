/*
 * Wraps the process's original Instrumentation and forwards most callbacks unchanged, while
 * changing two of them. Activity launches are rewritten through VirtualIntentResolver and started
 * from a stable base context. Application creation gets a second attempt with a clone's class
 * loader when the first attempt fails to find the class. The constructor copies the wrapped
 * object's Instrumentation fields so this wrapper starts with the same inherited framework state.
 */
package io.tallerex.runtime;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import io.tallerex.model.CloneInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class VirtualInstrumentation extends Instrumentation {
    
    /**
     * The original instance; forwarded callbacks and the actual launch all go to it.
     */
    private final Instrumentation base;

    public VirtualInstrumentation(Instrumentation base) {
        this.base = base;
        copyInstrumentationState(base);
    }

    /**
     * Calls the base instance's hidden execStartActivity by reflection, because it is not public
     * API. It passes the rewritten intent and the context from VirtualContextChain.stableBase,
     * falling back to who when that returns null.
     */
    @Override
    public ActivityResult execStartActivity(
        Context who,
        IBinder contextThread,
        IBinder token,
        Activity target,
        Intent intent,
        int requestCode,
        Bundle options
    ) {
        Intent proxyIntent = VirtualIntentResolver.rewriteIfVirtual(who, intent);
        Context launchContext = VirtualContextChain.stableBase(who);
        if (launchContext == null) {
            launchContext = who;
        }
        try {
            Method execStartActivity = Instrumentation.class.getDeclaredMethod(
                "execStartActivity",
                Context.class,
                IBinder.class,
                IBinder.class,
                Activity.class,
                Intent.class,
                int.class,
                Bundle.class
            );
            execStartActivity.setAccessible(true);
            return (ActivityResult) execStartActivity.invoke(
                base,
                launchContext,
                contextThread,
                token,
                target,
                proxyIntent,
                requestCode,
                options
            );
        } catch (Exception e) {
            // An unchecked exception thrown by the launch itself, such as ActivityNotFoundException
            // or SecurityException, reaches the caller of startActivity unchanged. Any other
            // reflection or launch failure reaches it wrapped in an unchecked exception.
            if (e instanceof InvocationTargetException && e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException("虚拟 Activity 启动代理失败", e);
        }
    }

    /**
     * Creates the Application through the base. When that fails with ClassNotFoundException,
     * thrown directly or found in a RuntimeException's cause chain, it tries once more with the
     * active clone's loader. If the retry yields nothing, the first exception is rethrown and
     * carries any retry error as a suppressed exception.
     */
    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        try {
            return base.newApplication(cl, className, context);
        } catch (ClassNotFoundException e) {
            Application retried = retryVirtualApplication(className, context, e);
            if (retried == null) {
                throw e;
            }
            return retried;
        } catch (RuntimeException e) {
            if (!containsClassNotFound(e)) {
                throw e;
            }
            try {
                Application retried = retryVirtualApplication(className, context, e);
                if (retried != null) {
                    return retried;
                }
            } catch (Throwable retryError) {
                e.addSuppressed(retryError);
            }
            throw e;
        }
    }

    /**
     * Returns null, not an exception, when no retry applies: a host-prefixed or null class name, a
     * null context, no active clone, a clone in profile mode, or a clone without a sandbox path.
     * Otherwise it loads or reuses the clone's runtime, refreshes its loader and pins it for the
     * context. Any failure is attached to first as suppressed, and null is returned.
     */
    private Application retryVirtualApplication(String className, Context context, Throwable first)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (!shouldRetryVirtualApplication(className) || context == null) {
            return null;
        }
        CloneInfo clone = VirtualPackageManagerProxy.getActiveClone();
        if (clone == null || clone.isProfileMode() || clone.getSandboxPath() == null) {
            return null;
        }
        try {
            VirtualApkRuntime.LoadedRuntime runtime = VirtualApkRuntime.getOrLoad(context, clone);
            VirtualApkRuntime.refreshClassLoaderAfterApplication(context, clone, runtime);
            VirtualApplicationManager.pinLoadedApkForContext(context, runtime.classLoader);
            // Loading the class first makes a missing class fail here, inside the catch, before
            // the base is asked to instantiate it.
            runtime.classLoader.loadClass(className);
            Log.i("VirtualInstrumentation", "Retrying virtual Application with refreshed loader: class=" + className + ", clone=" + clone.getOriginalPackageName());
            return base.newApplication(runtime.classLoader, className, context);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException retryError) {
            first.addSuppressed(retryError);
            return null;
        } catch (Throwable retryError) {
            first.addSuppressed(retryError);
            return null;
        }
    }

    /**
     * Follows getCause links from throwable, and the identity set stops the walk if a cause chain
     * loops back. Example: a RuntimeException caused by an InvocationTargetException caused by a
     * ClassNotFoundException gives true.
     */
    static boolean containsClassNotFound(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = throwable;
        while (current != null && seen.add(current)) {
            if (current instanceof ClassNotFoundException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Classes under the host's io.tallerex. prefix are never retried with a clone loader, and
     * neither is a null name.
     */
    static boolean shouldRetryVirtualApplication(String className) {
        return className != null && !className.startsWith("io.tallerex.");
    }

    /**
     * This override and the ones below forward to base unchanged, so lifecycle calls reach the
     * original instrumentation.
     */
    @Override
    public void callApplicationOnCreate(Application app) {
        base.callApplicationOnCreate(app);
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return base.newActivity(cl, className, intent);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        base.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        base.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        base.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        base.callActivityOnDestroy(activity);
    }

    /**
     * Copies each declared Instrumentation field from source into this wrapper, skipping any field
     * that cannot be read or written. The loop would continue to superclasses, but
     * Instrumentation's superclass is Object, where it stops.
     */
    private void copyInstrumentationState(Instrumentation source) {
        if (source == null) return;
        Class<?> type = Instrumentation.class;
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    field.set(this, field.get(source));
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
    }
}
