/*
 * Runs an action only after a fresh membership check allows launching. If launching is not
 * allowed, it shows a dialog that offers to open the membership screen. The check's result is
 * handed to the UI thread before the activity is touched.
 */
package io.tallerex.membership;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.tallerex.R;

public final class CloneLaunchAccessGate {
    private CloneLaunchAccessGate() {
    }

    public static void runIfAllowed(FragmentActivity activity, Runnable action) {
        DeviceMembershipAccess.refresh(activity, allowed -> activity.runOnUiThread(() -> {
            // The activity may finish while the check is pending. The result is then dropped, so
            // neither the action runs nor a dialog is shown on a dead window.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (allowed) {
                action.run();
                return;
            }
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.trial_expired_title)
                    .setMessage(R.string.trial_expired_message)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.trial_buy_membership, (dialog, which) ->
                            activity.startActivity(new Intent(activity, VipActivity.class)))
                    .show();
        }));
    }
}
