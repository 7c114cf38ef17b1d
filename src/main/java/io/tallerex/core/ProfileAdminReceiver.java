/*
 * Receives device-admin callbacks from the system and hands the enable and provisioning-complete
 * events to static hooks in WorkProfileManager; disabling is only logged.
 */
package io.tallerex.core;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Device admin receiver for work profile provisioning and maintenance.
 */
public class ProfileAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "ProfileAdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i(TAG, "Device admin enabled");
        // The system calls this once this receiver's admin becomes active; follow-up work happens
        // in WorkProfileManager.onAdminEnabled.
        WorkProfileManager.onAdminEnabled(context);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.i(TAG, "Device admin disabled");
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        Log.i(TAG, "Profile provisioning complete");
        // Delivered after the managed profile has been provisioned, so
        // WorkProfileManager.onProfileReady runs only once the profile exists.
        WorkProfileManager.onProfileReady(context);
    }
}
