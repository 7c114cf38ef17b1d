/*
 * Points MMKV-style storage classes inside a loaded APK at a private "qmmkv" directory of the
 * given context. For each candidate class found by the APK class loader it fills empty static
 * fields, calls static init-like methods with synthesised arguments, then fills the fields again.
 * Every failure is swallowed per class or per member, so a missing class or a rejected call just
 * skips that step.
 */
package io.tallerex.runtime;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

final class VirtualMmkvCompat {
    /**
     * Each name is tried on its own; names the class loader cannot find throw inside apply and are
     * skipped.
     */
    private static final String[] MMKV_CLASSES = {
            "com.tencent.mobileqq.qmmkv.QMMKV",
            "com.tencent.mobileqq.qmmkv.MMKV",
            "com.tencent.mobileqq.qmmkv.QMMKVManager",
            "com.tencent.mmkv.MMKV"
    };

    private VirtualMmkvCompat() {
    }

    static void apply(Context context, ClassLoader apkClassLoader) {
        if (context == null || apkClassLoader == null) {
            return;
        }
        // getDir already creates the directory; prepareRootDir then restricts its permissions to
        // the owner.
        File root = context.getDir("qmmkv", Context.MODE_PRIVATE);
        prepareRootDir(root);
        for (String className : MMKV_CLASSES) {
            try {
                Class<?> clazz = Class.forName(className, false, apkClassLoader);
                patchStaticFields(context, root, clazz);
                invokeInitializers(context, root, clazz);
                // The second pass fills fields that the initialisers left null, false or blank.
                patchStaticFields(context, root, clazz);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void prepareRootDir(File root) {
        try {
            if (root != null && !root.exists()) {
                root.mkdirs();
            }
            if (root != null) {
                // The ownerOnly argument true limits read, write and execute to the app's own
                // user.
                root.setReadable(true, true);
                root.setWritable(true, true);
                root.setExecutable(true, true);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void invokeInitializers(Context context, File root, Class<?> clazz) {
        // Declared methods include private ones; the order in which several matching initialisers
        // run is not specified by reflection.
        for (Method method : clazz.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || !looksLikeInit(method.getName())) {
                continue;
            }
            Object[] args = buildArgs(context, root, method.getParameterTypes());
            if (args == null) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(null, args);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean looksLikeInit(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        // For example "init", "initMMKV" and "reinitialize" match, while "initData" does not.
        return lower.equals("init")
                || lower.equals("initialize")
                || lower.contains("initmmkv")
                || lower.contains("initialize");
    }

    // Returns null when a parameter type cannot be supplied.
    private static Object[] buildArgs(Context context, File root, Class<?>[] types) {
        // For example (Context, String) becomes [context, root path] and (Context, boolean, int)
        // becomes [context, true, 0]; a long or array parameter makes the method unusable and it
        // is skipped.
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (Context.class.isAssignableFrom(type)) {
                args[i] = context;
            } else if (type == String.class) {
                args[i] = root.getAbsolutePath();
            } else if (type == File.class) {
                args[i] = root;
            } else if (type == boolean.class || type == Boolean.class) {
                args[i] = Boolean.TRUE;
            } else if (type == int.class || type == Integer.class) {
                args[i] = Integer.valueOf(0);
            } else if (type.isInterface()) {
                // Interface parameters such as callbacks are passed as null.
                args[i] = null;
            } else {
                return null;
            }
        }
        return args;
    }

    private static void patchStaticFields(Context context, File root, Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Final fields cannot be reassigned here and are left alone.
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            Object value = valueForField(context, root, field);
            // Null means no rule below matched, so the field keeps its current value.
            if (value == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object current = field.get(null);
                // Existing non-empty values are kept, so settings the library already chose are
                // not overwritten.
                if (shouldReplace(current, field.getType())) {
                    field.set(null, value);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static Object valueForField(Context context, File root, Field field) {
        Class<?> type = field.getType();
        String name = field.getName().toLowerCase(Locale.US);
        // Every class in MMKV_CLASSES lowercases to a name containing ".qmmkv." or ending in
        // ".mmkv", so for them the field type alone decides; the name checks matter only for other
        // declaring classes.
        boolean mmkvClass = isMmkvClass(field.getDeclaringClass());
        if (Context.class.isAssignableFrom(type) && (mmkvClass || name.contains("context"))) {
            return context;
        }
        // String fields may also match on "path", but File fields only on "root" or "dir".
        if (type == String.class && (mmkvClass || name.contains("root") || name.contains("dir")
                || name.contains("path"))) {
            return root.getAbsolutePath();
        }
        if (type == File.class && (mmkvClass || name.contains("root") || name.contains("dir"))) {
            return root;
        }
        if ((type == boolean.class || type == Boolean.class)
                && (mmkvClass || name.contains("init") || name.contains("load"))) {
            return Boolean.TRUE;
        }
        return null;
    }

    private static boolean isMmkvClass(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        String name = clazz.getName().toLowerCase(Locale.US);
        return name.contains(".qmmkv.") || name.endsWith(".mmkv");
    }

    private static boolean shouldReplace(Object current, Class<?> type) {
        // A null of any type is replaced.
        if (current == null) {
            return true;
        }
        if (type == boolean.class || type == Boolean.class) {
            // A primitive boolean is read as a boxed Boolean, so only false is replaced and true
            // stays.
            return Boolean.FALSE.equals(current);
        }
        // A blank string such as "  " is replaced; any other non-null value, for example a Context
        // already set, is kept.
        if (current instanceof String) {
            return ((String) current).trim().isEmpty();
        }
        return false;
    }
}
