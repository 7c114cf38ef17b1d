/*
 * Lists the device's launchable apps as AppInfo records and builds single records on demand, all
 * through PackageManager queries for the ACTION_MAIN/CATEGORY_LAUNCHER intent. scanInstalledApps
 * drops packages rejected by shouldExclude, resolves each entry's real launch activity with
 * getRealActivityName and marks Flutter builds by opening the base APK in isFlutterArchive.
 * getAppInfo finds its launch activity through getLaunchActivityName instead, which can fall back
 * to the package's launch intent. The Flutter verdicts sit in a static cache shared by every
 * instance.
 */
package io.tallerex.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import io.tallerex.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

/**
 * Scans installed launcher applications on the device.
 */
public class AppScanner {

    /**
     * Compared by exact equality in shouldExclude, so only this one package name is skipped, not
     * names that merely start with it.
     */
    private static final String SELF_PACKAGE = "io.tallerex";
    /**
     * Filled once by the static block and only read afterwards; entries are plain prefixes, so
     * "android" also catches any package whose name begins with those letters.
     */
    private static final Set<String> EXCLUDED_PREFIXES = new HashSet<>();

    /**
     * Archive entries whose presence marks a Flutter build; any single one is enough.
     */
    private static final String[] FLUTTER_ASSET_ENTRIES = new String[] {
        "assets/flutter_assets/AssetManifest.json",
        "assets/flutter_assets/AssetManifest.bin",
        "assets/flutter_assets/FontManifest.json",
    };
    /**
     * ABI folders tried under lib/ when no asset entry matched; a libflutter.so or libapp.so in
     * any of them marks the APK as Flutter.
     */
    private static final String[] NATIVE_LIB_ABIS = new String[] {
        "arm64-v8a",
        "armeabi-v7a",
        "x86_64",
        "x86",
    };
    /**
     * Maps "path:length:lastModified" to the Flutter verdict, so a replaced APK with a new size or
     * time gets a fresh key instead of an old answer; a concurrent map lets callers on different
     * threads share it.
     */
    private static final Map<String, Boolean> FLUTTER_ARCHIVE_CACHE = new ConcurrentHashMap<>();

    static {
        // System app prefixes to exclude
        EXCLUDED_PREFIXES.add("com.android.");
        EXCLUDED_PREFIXES.add("com.google.android.");
        EXCLUDED_PREFIXES.add("android");
    }

    private final Context context;
    private final PackageManager packageManager;

    public AppScanner(Context context) {
        this.context = context.getApplicationContext();
        this.packageManager = context.getPackageManager();
    }

    /**
     * Get installed launcher applications, excluding this app and excluded prefixes.
     */
    public List<AppInfo> scanInstalledApps() {
        List<AppInfo> result = new ArrayList<>();

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> launcherActivities;
        // From API 33 the int-flags overload is deprecated in favor of ResolveInfoFlags; both
        // branches pass MATCH_ALL, so components that default queries filter out are returned too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcherActivities = packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
        } else {
            launcherActivities = packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.MATCH_ALL);
        }

        if (launcherActivities == null) {
            return result;
        }

        // One AppInfo is added per resolved launcher activity, so a package with several launcher
        // activities appears once for each.
        for (ResolveInfo resolveInfo : launcherActivities) {
            String pkgName = resolveInfo.activityInfo.packageName;
            if (shouldExclude(pkgName)) continue;

            try {
                // A NameNotFoundException here drops only this activity, through the outer catch,
                // and the scan continues.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);

                boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                String appName = appInfo.loadLabel(packageManager).toString();

                String launchActivityName = getRealActivityName(resolveInfo.activityInfo);
                AppInfo info = new AppInfo(
                    pkgName,
                    appName,
                    isSystem,
                    appInfo.sourceDir,
                    appInfo.splitSourceDirs,
                    launchActivityName
                );

                // Try to get install time
                try {
                    // Kept in its own try so a failed lookup leaves the install time unset but
                    // still adds the entry.
                    PackageInfo pi = packageManager.getPackageInfo(pkgName, 0);
                    info.setInstallTime(pi.firstInstallTime);
                } catch (PackageManager.NameNotFoundException ignored) {}

                info.setFlutterApp(isFlutterApp(appInfo));
                result.add(info);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // The order comes from AppInfo's own compareTo, so AppInfo has to stay Comparable.
        Collections.sort(result);
        return result;
    }

    /**
     * Get AppInfo for a specific package name.
     */
    public AppInfo getAppInfo(String packageName) {
        // Returns null when the package is not installed; unlike scanInstalledApps it applies no
        // exclusion list and does not run the Flutter check.
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            boolean isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            String appName = ai.loadLabel(packageManager).toString();

            AppInfo info = new AppInfo(
                packageName,
                appName,
                isSystem,
                ai.sourceDir,
                ai.splitSourceDirs,
                getLaunchActivityName(packageName)
            );

            try {
                PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
                info.setInstallTime(pi.firstInstallTime);
            } catch (PackageManager.NameNotFoundException ignored) {}

            return info;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True for this app's own package and for any name starting with an entry of
     * EXCLUDED_PREFIXES; "com.android.settings", for example, matches "com.android.".
     */
    private boolean shouldExclude(String packageName) {
        if (SELF_PACKAGE.equals(packageName)) {
            return true;
        }

        for (String prefix : EXCLUDED_PREFIXES) {
            if (packageName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two stages: first the launcher activities of only this package (setPackage narrows the
     * query), taking the first; if none, the platform's launch intent for the package. Null when
     * neither yields a component.
     */
    private String getLaunchActivityName(String packageName) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setPackage(packageName);

        List<ResolveInfo> launcherActivities;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcherActivities = packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
        } else {
            launcherActivities = packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.MATCH_ALL);
        }

        if (launcherActivities != null && !launcherActivities.isEmpty()) {
            return getRealActivityName(launcherActivities.get(0).activityInfo);
        }

        Intent fallbackLaunchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (fallbackLaunchIntent != null && fallbackLaunchIntent.getComponent() != null) {
            try {
                // If the component's ActivityInfo cannot be read, the bare class name from the
                // intent is returned, with no alias resolution.
                ActivityInfo activityInfo = packageManager.getActivityInfo(
                    fallbackLaunchIntent.getComponent(), PackageManager.MATCH_ALL);
                return getRealActivityName(activityInfo);
            } catch (PackageManager.NameNotFoundException ignored) {
                return fallbackLaunchIntent.getComponent().getClassName();
            }
        }

        return null;
    }

    /**
     * For an activity-alias, name is the alias and targetActivity the real class, which is
     * returned. A target starting with "." is relative: package "com.example.app" with
     * ".MainActivity" gives "com.example.app.MainActivity". A null or blank target falls back to
     * name.
     */
    private String getRealActivityName(ActivityInfo activityInfo) {
        if (activityInfo == null) {
            return null;
        }

        if (activityInfo.targetActivity != null
            && !activityInfo.targetActivity.trim().isEmpty()) {
            if (activityInfo.targetActivity.startsWith(".")) {
                return activityInfo.packageName + activityInfo.targetActivity;
            }
            return activityInfo.targetActivity;
        }

        return activityInfo.name;
    }

    /**
     * Only the base APK in sourceDir is inspected; split APKs are not opened, and a null or empty
     * path counts as not Flutter.
     */
    private boolean isFlutterApp(ApplicationInfo appInfo) {
        String sourceDir = appInfo.sourceDir;
        if (sourceDir == null || sourceDir.isEmpty()) {
            return false;
        }
        return isFlutterArchive(new File(sourceDir));
    }

    static boolean isFlutterArchive(File apkFile) {
        if (apkFile == null || !apkFile.isFile()) {
            return false;
        }

        // A 2048-byte file at /x/base.apk with lastModified 99 gives the key
        // "/x/base.apk:2048:99".
        String cacheKey = apkFile.getAbsolutePath() + ':' + apkFile.length() + ':' + apkFile.lastModified();
        Boolean cached = FLUTTER_ARCHIVE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        boolean result = false;
        // Any exception while opening or reading, such as a file that is not a valid zip, leaves
        // the result false, and that false is cached like any other answer; try-with-resources
        // closes the archive on every path.
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            for (String assetEntry : FLUTTER_ASSET_ENTRIES) {
                if (zipFile.getEntry(assetEntry) != null) {
                    result = true;
                    break;
                }
            }

            // Native library names are checked only when no asset manifest was found.
            if (!result) {
                for (String abi : NATIVE_LIB_ABIS) {
                    if (zipFile.getEntry("lib/" + abi + "/libflutter.so") != null
                        || zipFile.getEntry("lib/" + abi + "/libapp.so") != null) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            result = false;
        }

        FLUTTER_ARCHIVE_CACHE.put(cacheKey, result);
        return result;
    }
}
