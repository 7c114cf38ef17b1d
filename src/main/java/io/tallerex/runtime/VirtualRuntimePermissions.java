package io.tallerex.runtime;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.tallerex.model.CloneInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Works out which dangerous permissions a clone requests that the host must hold on its behalf.
 */
final class VirtualRuntimePermissions {
    private static final String TAG = "VirtualRuntimePermissions";

    private VirtualRuntimePermissions() {
    }

    /**
     * A permission is missing only if four things hold: the clone requests it, it is supported at
     * this SDK level, the host declares it, and the host lacks the grant. The result follows the
     * clone's request order. It is empty on null input or load failure.
     */
    static String[] missingForClone(Context context, CloneInfo cloneInfo) {
        Set<String> requested = requestedPermissions(context, cloneInfo);
        Set<String> supported = supportedDangerousPermissions();
        List<String> missing = new ArrayList<>();
        for (String permission : requested) {
            if (!supported.contains(permission)) {
                continue;
            }
            // The host cannot be granted a permission its own manifest omits. Such entries are
            // logged and left out rather than reported as missing.
            if (!isDeclaredByHost(context, permission)) {
                Log.w(TAG, "Host does not declare clone permission: " + permission);
                continue;
            }
            if (!hasHostPermission(context, permission)) {
                missing.add(permission);
            }
        }
        Log.i(TAG, "clone=" + (cloneInfo != null ? cloneInfo.getOriginalPackageName() : "null")
            + ", requested=" + requested
            + ", missing=" + missing);
        return missing.toArray(new String[0]);
    }

    /**
     * From API 34, a granted READ_MEDIA_VISUAL_USER_SELECTED (partial media access) satisfies
     * image or video requests.
     */
    private static boolean hasHostPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && (Manifest.permission.READ_MEDIA_IMAGES.equals(permission)
                || Manifest.permission.READ_MEDIA_VIDEO.equals(permission))
            && checkPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
            return true;
        }
        return checkPermission(context, permission);
    }

    /**
     * Any package manager failure counts as not granted.
     */
    private static boolean checkPermission(Context context, String permission) {
        try {
            return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to check host permission: " + permission, throwable);
            return false;
        }
    }

    /**
     * Display names are joined with the Chinese enumeration comma. Null or empty input gives the
     * fixed "none" label.
     */
    static String describe(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return "无";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            if (i > 0) {
                builder.append("、");
            }
            builder.append(displayName(permissions[i]));
        }
        return builder.toString();
    }

    /**
     * Blank entries are dropped and duplicates collapse, keeping the clone manifest's order.
     */
    private static Set<String> requestedPermissions(Context context, CloneInfo cloneInfo) {
        Set<String> result = new LinkedHashSet<>();
        if (context == null || cloneInfo == null) {
            return result;
        }
        try {
            VirtualApkRuntime.LoadedRuntime loaded = VirtualApkRuntime.getOrLoad(context, cloneInfo);
            PackageInfo packageInfo = loaded != null ? loaded.packageInfo : null;
            if (packageInfo == null || packageInfo.requestedPermissions == null) {
                return result;
            }
            for (String permission : packageInfo.requestedPermissions) {
                if (permission != null && !permission.trim().isEmpty()) {
                    result.add(permission);
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to read clone requested permissions", throwable);
        }
        return result;
    }

    /**
     * Media permissions exist only from API 33, and READ_MEDIA_VISUAL_USER_SELECTED only from API
     * 34, so each is added only at that level.
     */
    private static Set<String> supportedDangerousPermissions() {
        Set<String> permissions = new LinkedHashSet<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        }
        return permissions;
    }

    /**
     * Reads the host's own manifest; any lookup failure counts as not declared.
     */
    private static boolean isDeclaredByHost(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_PERMISSIONS
            );
            if (packageInfo.requestedPermissions == null) {
                return false;
            }
            for (String declared : packageInfo.requestedPermissions) {
                if (permission.equals(declared)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to inspect host permissions", throwable);
        }
        return false;
    }

    /**
     * Media permissions are matched by suffix. Anything unmatched, including
     * READ_MEDIA_VISUAL_USER_SELECTED, shows its raw name.
     */
    private static String displayName(String permission) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return "麦克风";
        }
        if (Manifest.permission.CAMERA.equals(permission)) {
            return "相机";
        }
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
            || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            return "位置信息";
        }
        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return "电话状态";
        }
        if (permission.endsWith("READ_MEDIA_IMAGES")) {
            return "照片";
        }
        if (permission.endsWith("READ_MEDIA_VIDEO")) {
            return "视频";
        }
        if (permission.endsWith("READ_MEDIA_AUDIO")) {
            return "音频";
        }
        return permission;
    }
}
