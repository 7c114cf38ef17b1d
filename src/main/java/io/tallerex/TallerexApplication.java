package io.tallerex;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Asks for the hidden-API exemptions that the virtual runtime's reflection needs, before any of
 * it runs.
 */
public class TallerexApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                HiddenApiBypass.addHiddenApiExemptions("L");
            } catch (Throwable throwable) {
                // Hosts without the platform internals (Robolectric) can't initialise the bypass.
                Log.w("TallerexApplication", "Hidden API exemption failed", throwable);
            }
        }
    }
}
