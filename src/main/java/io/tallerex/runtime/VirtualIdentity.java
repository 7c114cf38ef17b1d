/*
 * Decides from the current call stack whether a package-name query should see the host app's
 * package instead of the virtual app's original one. A caller passes the original name to
 * packageNameForCurrentCaller. That method takes a fresh stack trace and returns the host package
 * when any frame matches the listed class-name or file-name markers.
 */
package io.tallerex.runtime;

import android.content.Context;

import java.util.Locale;

final class VirtualIdentity {
    private VirtualIdentity() {}

    /**
     * A null context keeps the original name even when a matching frame is present.
     */
    static String packageNameForCurrentCaller(Context context, String originalPackageName) {
        return shouldExposeHostPackage() && context != null ? context.getPackageName() : originalPackageName;
    }

    static boolean shouldExposeHostPackage() {
        return shouldExposeHostPackage(Thread.currentThread().getStackTrace());
    }

    static boolean shouldExposeHostPackage(StackTraceElement[] stack) {
        if (stack == null) {
            return false;
        }
        for (StackTraceElement frame : stack) {
            if (frame == null) continue;
            String className = frame.getClassName();
            String fileName = frame.getFileName();
            if (className == null) continue;
            // Class and file name are joined with a space and lowercased, so a prefix ending in a
            // space, such as "com.google.android.gms ", matches a frame whose class name is
            // exactly that package.
            String marker = (className + " " + (fileName == null ? "" : fileName)).toLowerCase(Locale.ROOT);
            if (marker.startsWith("com.google.android.gms.")
                || marker.startsWith("com.google.android.gms ")
                || marker.startsWith("com.google.android.ads.")
                || marker.startsWith("com.google.android.gsf.")
                || isGoogleDynamiteSource(fileName)
                || marker.startsWith("m7.")
                || marker.startsWith("t4.")
                || marker.startsWith("s4.")
                || marker.contains("googleapimanager")
                || marker.contains("android.webkit")
                || marker.contains("org.chromium")
                || marker.contains("chromium")
                || marker.contains("systemwebview")
                || marker.startsWith("wv.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGoogleDynamiteSource(String fileName) {
        if (fileName == null) {
            return false;
        }
        // A leading colon is stripped, so both ":com.google.android.gms.x_dynamite@1" and the same
        // name without the colon count as a match.
        String source = fileName.startsWith(":") ? fileName.substring(1) : fileName;
        return source.startsWith("com.google.android.gms.") && source.contains("_dynamite@");
    }
}
