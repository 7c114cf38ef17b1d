/*
 * Reports whether the user accepted consent. The value is a boolean read from a private
 * preferences file and defaults to false.
 */
package io.tallerex.membership;

import android.content.Context;

public final class ConsentHelper {
    public static final String CONSENT_PREFS = "app_consent";
    public static final String KEY_CONSENT_ACCEPTED = "accepted";

    private ConsentHelper() {
    }

    public static boolean isAccepted(Context context) {
        // A null context counts as not accepted instead of throwing.
        if (context == null) {
            return false;
        }
        return context.getApplicationContext().getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONSENT_ACCEPTED, false);
    }
}
