/*
 * Locates private fields of android.app.LoadedApk, turning to HiddenApiBypass on API 28 and later
 * when plain reflection is not enough. applicationCacheField finds the static sApplications map
 * and passes it to validateApplicationCacheField, which either returns a usable static Map field,
 * returns null on older releases, or throws when the layout cannot be used.
 */
package io.tallerex.runtime;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

final class VirtualLoadedApkCompat {
    private VirtualLoadedApkCompat() {
    }

    /**
     * Does no plain reflection itself; any other class, or an SDK below P, returns null, as does a
     * name that is not found.
     */
    static Field instanceField(Class<?> clazz, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && "android.app.LoadedApk".equals(clazz.getName())) {
            for (Field field : HiddenApiBypass.getInstanceFields(clazz)) {
                if (name.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Only NoSuchFieldException is absorbed; other reflection errors propagate to the caller.
     */
    static Field applicationCacheField(Class<?> loadedApkClass) throws Exception {
        Field field = null;
        try {
            field = loadedApkClass.getDeclaredField("sApplications");
        } catch (NoSuchFieldException ignored) {
            // Hidden API restrictions may hide the field from plain reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (Field candidate : HiddenApiBypass.getStaticFields(loadedApkClass)) {
                    if ("sApplications".equals(candidate.getName())) {
                        field = candidate;
                        break;
                    }
                }
            }
        }
        return validateApplicationCacheField(field, Build.VERSION.SDK_INT);
    }

    static Field validateApplicationCacheField(Field field, int sdkInt) {
        if (field == null) {
            // For example a null field with sdkInt 33 throws, while with sdkInt 30 it returns null
            // so callers can run without it.
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                throw new IllegalStateException("Cannot isolate LoadedApk.sApplications");
            }
            return null;
        }
        // A field that exists but is not a static Map is rejected on every SDK level.
        if (!Modifier.isStatic(field.getModifiers())
                || !Map.class.isAssignableFrom(field.getType())) {
            throw new IllegalStateException("Unexpected LoadedApk.sApplications layout");
        }
        return field;
    }
}
