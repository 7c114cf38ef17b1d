/*
 * Decides whether a clone needs the host's all-files access and builds the settings intent and
 * explanatory message for granting it. requiresAllFilesAccess returns false for every clone, so
 * hasRequiredAccess returns true before it reaches any platform check.
 */
package io.tallerex.runtime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import io.tallerex.model.CloneInfo;

final class VirtualStoragePermission {
    private VirtualStoragePermission() {
    }

    static boolean requiresAllFilesAccess(CloneInfo info) {
        return false;
    }

    static boolean hasRequiredAccess(Context context, CloneInfo info) {
        if (!requiresAllFilesAccess(info)) {
            return true;
        }
        // All-files access exists only from Android 11 (R), so older releases count as already
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        }
        // isExternalStorageManager exists only on R and later, and any throw is treated as access
        // not granted.
        try {
            return Environment.isExternalStorageManager();
        } catch (Throwable ignored) {
            return false;
        }
    }

    static Intent buildSettingsIntent(Context context) {
        // On R and later this opens the per-app all-files access screen for the host package;
        // older releases fall back to the host's app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            return intent;
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Builds a multi-line user message naming the clone's original package, so info must be
     * non-null.
     */
    static String missingAccessMessage(CloneInfo info) {
        return "需要授予宿主“所有文件访问权限”\n"
                + "原因: " + info.getOriginalPackageName() + " 可能访问 /storage/emulated/0 下的普通文件或隐藏文件。\n"
                + "例如 /storage/emulated/0/.dev_id.txt 不属于图片/视频/音频媒体权限范围。\n"
                + "Android 11+ 下如果没有 MANAGE_EXTERNAL_STORAGE，MediaProvider 会拒绝 external_primary/file 这类通用文件访问。\n"
                + "授权后返回这里重新启动分身。";
    }
}
