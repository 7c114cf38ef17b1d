/*
 * Decides whether a clone may be launched, using membership data cached in private preferences,
 * and refreshes that cache from a membership server. refresh fetches this device's record, stores
 * installedDays and vipEndDate, and then answers the callback from the cache through
 * canLaunchCached, so a failed request falls back to the last stored values. A device the server
 * does not know is registered once and then looked up again. Without accepted consent, no request
 * is made and only the cache decides; reportInstalledApps uses the same consent gate.
 */
package io.tallerex.membership;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

public final class DeviceMembershipAccess {
    /**
     * Receives the launch decision, which is computed from the cached values after any server
     * update.
     */
    public interface Callback {
        void onResult(boolean canLaunch);
    }

    private static final String PREFS = "membership_payment";
    private static final String KEY_VIP_END_DATE = "vip_end_date";
    private static final String KEY_INSTALLED_DAYS = "installed_days";

    private DeviceMembershipAccess() {
    }

    public static void refresh(Context context, Callback callback) {
        // Switches to the application context, so the context captured by the network callbacks is
        // not an activity, and allows one registration attempt.
        refresh(context.getApplicationContext(), callback, true);
    }

    public static boolean canLaunchCached(Context context) {
        // Missing values default to zero days and an empty end date. TrialAccessPolicy decides
        // from these and the current time.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return TrialAccessPolicy.canLaunch(prefs.getInt(KEY_INSTALLED_DAYS, 0),
                prefs.getString(KEY_VIP_END_DATE, ""), System.currentTimeMillis());
    }

    public static int getInstalledDays(Context context) {
        // A negative stored value is clamped to zero.
        return Math.max(0, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_INSTALLED_DAYS, 0));
    }

    private static void refresh(Context context, Callback callback, boolean allowRegister) {
        // Without consent, no device ID is read or sent. This is the only path that checks for a
        // null callback; the network paths call it unconditionally.
        if (!ConsentHelper.isAccepted(context)) {
            if (callback != null) {
                callback.onResult(canLaunchCached(context));
            }
            return;
        }

        String deviceId = readDeviceId(context);
        MembershipApi.getMembership(deviceId, new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    // A response with no "data" object is taken to mean the server does not know
                    // this device.
                    JSONObject data = new JSONObject(responseBody).optJSONObject("data");
                    // allowRegister is true on the first pass and false on the retry after
                    // registration. A server that still returns no data therefore ends in the
                    // cached answer instead of a loop.
                    if (data == null && allowRegister) {
                        DeviceMembershipAccess.registerDevice(context, deviceId, callback);
                        return;
                    }
                    if (data != null) {
                        int installedDays = Math.max(0, data.optInt("installedDays", 0));
                        String vipEndDate = data.optString("vipEndDate", "").trim();
                        // optString returns the text "null" for a JSON null, so that value is
                        // treated like an empty date.
                        if ("null".equalsIgnoreCase(vipEndDate)) {
                            vipEndDate = "";
                        }
                        SharedPreferences.Editor editor = context
                                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putInt(KEY_INSTALLED_DAYS, installedDays);
                        // An empty end date removes the stored key, so no earlier date survives
                        // and canLaunchCached sees its empty default.
                        if (TextUtils.isEmpty(vipEndDate)) {
                            editor.remove(KEY_VIP_END_DATE);
                        } else {
                            editor.putString(KEY_VIP_END_DATE, vipEndDate);
                        }
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so the canLaunchCached call below already sees the
                        // new values.
                        editor.apply();
                    }
                } catch (Exception ignored) {
                }
                // Parse errors are swallowed above, and the callback still receives the cached
                // decision.
                callback.onResult(DeviceMembershipAccess.canLaunchCached(context));
            }

            @Override
            public void onFailure(String message) {
                callback.onResult(DeviceMembershipAccess.canLaunchCached(context));
            }
        });
    }

    private static void registerDevice(Context context, String deviceId, Callback callback) {
        MembershipApi.registerDevice(deviceId, readVersionName(context), readFirstInstallTime(context),
                new MembershipApi.JsonCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        // Once registered, the lookup is repeated with registration disabled.
                        DeviceMembershipAccess.refresh(context, callback, false);
                    }

                    @Override
                    public void onFailure(String message) {
                        // A failed registration answers from the cache, just like a failed lookup.
                        callback.onResult(DeviceMembershipAccess.canLaunchCached(context));
                    }
                });
    }

    public static void reportInstalledApps(Context context, String innerApps) {
        if (!ConsentHelper.isAccepted(context)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Sends the device ID, model string, app version, the caller's app list and two flags.
        // Each flag is "1" when its fixed package is installed and "0" otherwise. The remaining
        // arguments are constants.
        MembershipApi.reportInnerApps(readDeviceId(appContext),
                readDeviceModel(),
                readVersionName(context),
                innerApps,
                isPackageInstalled(appContext, "com.tencent.mm") ? "1" : "0",
                isPackageInstalled(appContext, "com.eg.android.AlipayGphone") ? "1" : "0",
                0,
                false,
                0,
                null);
    }

    private static String readDeviceModel() {
        // For example, brand "google", model "Pixel 8" and release "14" give "google Pixel 8
        // android14".
        return Build.BRAND + " " + Build.MODEL + " android" + Build.VERSION.RELEASE;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package cannot be found, which maps to false. On
            // newer Android versions, package visibility rules can also make an installed package
            // look absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int countInstalledApps(Context context) {
        try {
            // Any failure of the query counts as zero apps.
            return context.getPackageManager().getInstalledPackages(0).size();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static String readDeviceId(Context context) {
        String deviceId;
        // On Android 10 and later, ANDROID_ID is used. Below that, the telephony identifier is
        // tried only when READ_PHONE_STATE is granted, with ANDROID_ID as the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                return TextUtils.isEmpty(deviceId) ? "unknown-device" : deviceId;
            }
            if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
                deviceId = telephonyManager.getImei();
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        // A null or empty ID becomes "unknown-device", as on the early return above, so callers
        // never receive an empty ID.
        return TextUtils.isEmpty(deviceId) ? "unknown-device" : deviceId;
    }

    private static String readVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // "unknown" is returned both when versionName is null and when the lookup throws.
            return packageInfo.versionName != null ? packageInfo.versionName : "unknown";
        } catch (Exception exception) {
            return "unknown";
        }
    }

    private static String readFirstInstallTime(Context context) {
        // The install time in milliseconds, sent as a decimal string.
        return String.valueOf(getFirstInstallTime(context));
    }

    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
        } catch (Exception exception) {
            // If the package lookup fails, the current time in milliseconds is returned instead.
            return System.currentTimeMillis();
        }
    }
}
