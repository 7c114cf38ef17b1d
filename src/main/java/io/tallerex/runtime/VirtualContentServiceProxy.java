package io.tallerex.runtime;

import android.content.Context;
import android.net.Uri;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy over the content-service interface. Clone provider URIs become stub URIs, so
 * observers and change notifications name an authority the system knows, and clone package names
 * become the host package before the call is forwarded to base.
 */
public final class VirtualContentServiceProxy implements InvocationHandler {
    private final Context context;
    private final Object base;

    /**
     * Keeps the application context, not the caller's context.
     */
    private VirtualContentServiceProxy(Context context, Object base) {
        this.context = context.getApplicationContext();
        this.base = base;
    }

    public static Object create(Context context, Object base, Class<?> iface) {
        return Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class<?>[]{iface},
                new VirtualContentServiceProxy(context, base));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        rewriteArgs(args);
        try {
            return method.invoke(base, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Rewrites Uri and Uri[] arguments (a Uri[] is copied, not changed in place) and package
     * strings. The host package is kept as is.
     */
    private void rewriteArgs(Object[] args) {
        if (args == null) {
            return;
        }
        String hostPackage = context.getPackageName();
        String activeOriginal = VirtualPackageManagerProxy.getActiveOriginalPackageName();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Uri) {
                args[i] = VirtualProviderRegistry.toStubUri(context, (Uri) arg);
            } else if (arg instanceof Uri[]) {
                Uri[] uris = ((Uri[]) arg).clone();
                for (int j = 0; j < uris.length; j++) {
                    uris[j] = VirtualProviderRegistry.toStubUri(context, uris[j]);
                }
                args[i] = uris;
            } else if (arg instanceof String && !hostPackage.equals(arg)
                    && VirtualActivityManagerProxy.isVirtualPackageName(context, (String) arg, activeOriginal)) {
                args[i] = hostPackage;
            }
        }
    }
}
