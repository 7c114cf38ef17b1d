package io.tallerex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Receives the results of the work-profile install and uninstall sessions that
 * WorkProfileInstaller commits (action "io.tallerex.INSTALL_RESULT"). When the installer asks
 * the user to confirm, its confirmation screen is started; every other result is only logged.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver has no task of its own to start the confirmation in.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        Log.i(TAG, "Install result: status=" + status
                + ", message=" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                + ", package=" + intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
    }
}
