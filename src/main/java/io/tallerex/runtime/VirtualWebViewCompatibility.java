/*
 * Copies a jar bundled in the app assets into a private files directory and returns its absolute
 * path only once the copy is non-empty and read-only, the state isUsableDex checks. prepare is
 * synchronized so concurrent callers do not write the same temp file at once. It writes to a
 * ".tmp" file, syncs it to disk and renames it onto the output name, so a partially written copy
 * does not take the final name. Every failure ends in null rather than an exception.
 */
package io.tallerex.runtime;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class VirtualWebViewCompatibility {
    private static final String OUTPUT_NAME = "androidx-webkit-compat.jar";
    private static final String ASSET_NAME = "androidx-webkit-compat.jar";

    private VirtualWebViewCompatibility() {
    }

    static synchronized String prepare(Context context) {
        if (context == null) return null;
        final File outputDir = new File(context.getFilesDir(), "virtual_compat");
        final File output = new File(outputDir, OUTPUT_NAME);
        try {
            // Reuse an existing non-empty copy once it is read-only.
            if (output.isFile() && output.length() > 0L && ensureReadOnly(output)) {
                return output.getAbsolutePath();
            }
            // Returns null when the directory is missing and cannot be created.
            if (!outputDir.exists() && !outputDir.mkdirs()) return null;
            final File temp = new File(outputDir, OUTPUT_NAME + ".tmp");
            try (InputStream input = context.getAssets().open(ASSET_NAME);
                 FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Flushes the bytes to storage before the rename, so the renamed file holds the
                // complete copy.
                out.getFD().sync();
            }
            if (!temp.renameTo(output)) {
                // Rename failed: keep an existing output file and drop the temp copy.
                if (!output.exists()) return null;
                temp.delete();
            }
            // Readable by all users and not executable.
            output.setReadable(true, false);
            output.setExecutable(false, false);
            // A copy that cannot be made read-only is deleted and null returned, so the next call
            // starts a fresh copy.
            if (!ensureReadOnly(output)) {
                output.delete();
                return null;
            }
            return isUsableDex(output) ? output.getAbsolutePath() : null;
        } catch (Throwable error) {
            Log.w("VirtualWebViewCompatibility", "Unable to prepare AndroidX WebKit compatibility jar", error);
            return null;
        }
    }

    /**
     * "Usable" means a non-empty regular file this process cannot write, and null gives false.
     */
    static boolean isUsableDex(File file) {
        return file != null && file.isFile() && file.length() > 0L && !file.canWrite();
    }

    /**
     * Calls setReadOnly only when the file is not already usable, then checks again so the result
     * reflects the file's actual state.
     */
    private static boolean ensureReadOnly(File file) {
        if (isUsableDex(file)) return true;
        if (file != null && file.isFile() && file.setReadOnly()) {
            return isUsableDex(file);
        }
        return false;
    }
}
