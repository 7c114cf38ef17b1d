/*
 * Loads app icons from an installed package through PackageManager or from an APK file on disk,
 * and gives each icon square 52dp bounds in prepareIcon. The CloneInfo overload tries the clone's
 * source APK first and falls back to the installed icon of the original package. Missing packages
 * and unreadable APKs give null.
 */
package io.tallerex.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import io.tallerex.model.CloneInfo;

/**
 * Loads application icons from installed packages or APK files.
 */
public class IconLoader {

    private static final int ICON_SIZE_DP = 52;

    public static Drawable loadIcon(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            Drawable icon = packageManager.getApplicationIcon(packageName);
            return prepareIcon(context, icon);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    public static Drawable loadIcon(Context context, CloneInfo clone) {
        if (clone == null) {
            return null;
        }

        Drawable apkIcon = loadIconFromApk(context, clone.getSourceApkPath());
        if (apkIcon != null) {
            return apkIcon;
        }

        return loadIcon(context, clone.getOriginalPackageName());
    }

    public static Drawable loadIconFromApk(Context context, String apkPath) {
        if (apkPath == null || apkPath.isEmpty()) {
            return null;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageArchiveInfo parses the archive without installing it; null here means the
            // file could not be parsed as a package.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return null;
            }

            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // An ApplicationInfo parsed from an archive lacks source paths, so both are set to the
            // APK path; without them loadIcon cannot open the APK's resources.
            applicationInfo.sourceDir = apkPath;
            applicationInfo.publicSourceDir = apkPath;
            return prepareIcon(context, applicationInfo.loadIcon(packageManager));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Drawable prepareIcon(Context context, Drawable icon) {
        if (icon == null) {
            return null;
        }

        int sizePx = dpToPx(context, ICON_SIZE_DP);
        icon.setBounds(0, 0, sizePx, sizePx);
        return icon;
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 2.625, 52 dp gives 136.5 + 0.5, truncated to 137
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
