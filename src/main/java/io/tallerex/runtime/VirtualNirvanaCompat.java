package io.tallerex.runtime;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class VirtualNirvanaCompat {
    private static final String BUILDER_CLASS =
        "android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper$Builder";
    private static final String HELPER_CLASS =
        "android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper";

    private static final String[] CANDIDATE_CLASSES = {
        "android.nirvana.core.cache.core.db.SQLiteOpenManager",
        "android.nirvana.core.cache.core.db.DatabaseCache",
        "android.nirvana.core.cache.core.db.database.ISQLiteOpenHelper",
        "android.nirvana.core.cache.core.db.database.SQLiteOpenHelperFactory",
        "android.nirvana.core.cache.core.db.database.SQLiteOpenHelperBuilder",
        "android.nirvana.core.cache.core.db.database.SQLiteDatabaseFactory"
    };

    private VirtualNirvanaCompat() {}

    static void apply(Context context, ClassLoader classLoader) {
        if (context == null || classLoader == null) {
            return;
        }
        try {
            Class<?> builder = Class.forName(BUILDER_CLASS, false, classLoader);
            Object builderProxy = ProxyFactory.create(context.getApplicationContext(), classLoader, builder);
            for (String name : CANDIDATE_CLASSES) {
                patchClass(context, classLoader, name, builder, builderProxy);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void patchClass(
        Context context,
        ClassLoader classLoader,
        String className,
        Class<?> builderType,
        Object builderProxy
    ) {
        try {
            Class<?> clazz = Class.forName(className, false, classLoader);
            patchStaticFields(context, classLoader, clazz, builderType, builderProxy);
            invokeStaticRegistrars(context, classLoader, clazz, builderType, builderProxy);
        } catch (Throwable ignored) {
        }
    }

    // Fills still-null, non-final static fields with a builder proxy, an interface proxy or the context.
    private static void patchStaticFields(
        Context context,
        ClassLoader classLoader,
        Class<?> clazz,
        Class<?> builderType,
        Object builderProxy
    ) {
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = null;
            if (type.isAssignableFrom(builderType)) {
                value = builderProxy;
            } else if (type.isInterface() && type.getName().startsWith("android.nirvana.")) {
                value = ProxyFactory.create(context, classLoader, type);
            } else if (Context.class.isAssignableFrom(type) ||
                (Application.class.isAssignableFrom(type) && context instanceof Application)) {
                value = context;
            }
            if (value == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                if (field.get(null) == null) {
                    field.set(null, value);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Calls single-argument static methods whose names look like setters or initializers.
    private static void invokeStaticRegistrars(
        Context context,
        ClassLoader classLoader,
        Class<?> clazz,
        Class<?> builderType,
        Object builderProxy
    ) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 1) {
                continue;
            }
            if (!looksLikeRegistrar(method.getName())) {
                continue;
            }
            Object arg = buildArg(context, classLoader, method.getParameterTypes()[0], builderType, builderProxy);
            if (arg == null) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(null, arg);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean looksLikeRegistrar(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("set") ||
            lower.contains("init") ||
            lower.contains("register") ||
            lower.contains("builder") ||
            lower.contains("helper");
    }

    private static Object buildArg(
        Context context,
        ClassLoader classLoader,
        Class<?> type,
        Class<?> builderType,
        Object builderProxy
    ) {
        if (type.isAssignableFrom(builderType)) {
            return builderProxy;
        }
        if (Context.class.isAssignableFrom(type)) {
            return context;
        }
        if (type.isInterface() && type.getName().startsWith("android.nirvana.")) {
            return ProxyFactory.create(context, classLoader, type);
        }
        return null;
    }

    private static final class ProxyFactory implements InvocationHandler {
        private final Context context;
        private final ClassLoader classLoader;
        private final Map<Class<?>, Object> proxies = new HashMap<>();
        private SQLiteDatabase database;

        ProxyFactory(Context context, ClassLoader classLoader) {
            this.context = context;
            this.classLoader = classLoader;
        }

        static Object create(Context context, ClassLoader classLoader, Class<?> type) {
            return new ProxyFactory(context, classLoader).proxy(type);
        }

        private Object proxy(Class<?> type) {
            Object existing = proxies.get(type);
            if (existing != null) {
                return existing;
            }
            Object proxy = Proxy.newProxyInstance(classLoader, new Class<?>[] { type }, this);
            proxies.put(type, proxy);
            return proxy;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("toString".equals(name)) {
                return "VirtualNirvanaCompatProxy";
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(name)) {
                return proxy == (args != null && args.length > 0 ? args[0] : null);
            }
            Class<?> returnType = method.getReturnType();
            if (returnType == void.class) {
                return null;
            }
            if (returnType.isInstance(proxy)) {
                return proxy;
            }
            if (returnType == SQLiteDatabase.class) {
                // One handle per factory, reopened only after the caller closed it.
                synchronized (this) {
                    if (database == null || !database.isOpen()) {
                        database = context.openOrCreateDatabase("nirvana_compat.db", Context.MODE_PRIVATE, null);
                    }
                    return database;
                }
            }
            if (returnType.isInterface() && returnType.getName().startsWith("android.nirvana.")) {
                return proxy(returnType);
            }
            return defaultValue(returnType);
        }

        private Object defaultValue(Class<?> type) {
            if (!type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class) return false;
            if (type == byte.class) return (byte) 0;
            if (type == short.class) return (short) 0;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            if (type == double.class) return 0d;
            if (type == char.class) return '\u0000';
            return null;
        }
    }
}
