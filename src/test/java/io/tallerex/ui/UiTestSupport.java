package io.tallerex.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.navigation.NavigationView;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.core.WorkProfileManager;
import io.tallerex.membership.MembershipTestSupport;
import io.tallerex.model.AppInfo;
import io.tallerex.model.CloneInfo;
import io.tallerex.TestApks;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up for the screen tests: a fresh clone store, installed apps, waiting, view lookup. */
public final class UiTestSupport {
    private UiTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * CloneEngine and WorkProfileManager are process singletons; each test gets them bound to its
     * own application.
     */
    public static CloneEngine freshEngine() throws Exception {
        ReflectionHelpers.setStaticField(CloneEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkProfileManager.class, "instance", null);
        return CloneEngine.getInstance(app());
    }

    /** Installs a real APK as a package with one launcher activity. */
    public static File install(String packageName, String label) throws Exception {
        File apk = TestApks.build(app().getCacheDir(), packageName, label, ".MainActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        Shadows.shadowOf(app().getPackageManager()).installPackage(info);
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return apk;
    }

    public static CloneInfo addClone(String packageName, String label) throws Exception {
        File apk = install(packageName, label);
        return CloneEngine.getInstance(app()).createClone(new AppInfo(packageName, label, false,
                apk.getPath(), packageName + ".MainActivity"), "virtual");
    }

    /** The device's trial on the stand-in server began daysAgo; with consent, launches ask it. */
    public static void trialStarted(int daysAgo) {
        MembershipTestSupport.server().setInstallTime(MembershipTestSupport.newDevice("ui-device"),
                System.currentTimeMillis() - daysAgo * 86_400_000L - 60_000L);
    }

    /**
     * Waits for the gate's answer from the stand-in server and returns the activity it started.
     * The answer runs on the main looper, which only this wait idles, so what was started before
     * (a picker) is dropped first.
     */
    public static Intent launched() throws InterruptedException {
        Shadows.shadowOf(app()).clearNextStartedActivities();
        waitFor(() -> Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Opens the drawer's screen with a fresh engine whose load waits until the screen's view is
     * destroyed (the fragment stays added), then lets the screen's loader thread finish and runs
     * what it posted.
     */
    public static void viewGoneBeforeLoad(AppCompatActivity activity, int screen, String loader) throws Exception {
        FragmentManager fragments = activity.getSupportFragmentManager();
        synchronized (ReflectionHelpers.getField(freshEngine(), "store")) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(screen, 0);
            ShadowLooper.idleMainLooper();
            fragments.beginTransaction().setMaxLifecycle(
                    fragments.findFragmentById(R.id.nav_host_fragment_content_main), Lifecycle.State.CREATED).commitNow();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (loader.equals(thread.getName())) {
                thread.join(5000);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public static void prefs(String file, String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                app().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The first visible TextView under root whose text contains the given text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest dialog if it is a showing AlertDialog, else null. */
    public static AlertDialog dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }
}
