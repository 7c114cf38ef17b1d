/*
 * Robolectric tests of the home dashboard in MainActivity. Clones are added to a fresh engine with
 * a trial started today, the activity is opened through start(), and the tests check totals, the
 * running count, storage, rows, the trial-days label, launch and delete, and the expired-trial
 * path to VipActivity. Preference values written with prefs before start() decide consent and
 * trial days, so a test that changes them starts a new activity to see the effect.
 */
package io.tallerex.ui;

import static io.tallerex.ui.UiTestSupport.app;
import static io.tallerex.ui.UiTestSupport.addClone;
import static io.tallerex.ui.UiTestSupport.dialog;
import static io.tallerex.ui.UiTestSupport.findText;
import static io.tallerex.ui.UiTestSupport.freshEngine;
import static io.tallerex.ui.UiTestSupport.launched;
import static io.tallerex.ui.UiTestSupport.prefs;
import static io.tallerex.ui.UiTestSupport.trialStarted;
import static io.tallerex.ui.UiTestSupport.viewGoneBeforeLoad;
import static io.tallerex.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.tallerex.MainActivity;
import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.membership.ConsentHelper;
import io.tallerex.membership.VipActivity;
import io.tallerex.model.CloneInfo;
import io.tallerex.runtime.VirtualIntentResolver;
import io.tallerex.runtime.VirtualProxyActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private CloneEngine engine;

    @Before
    public void setUp() throws Exception {
        engine = freshEngine();
        trialStarted(0);
    }

    /**
     * Sets up MainActivity and drains the main looper. The startup dialog is accepted only when
     * one is showing, so start() can be called several times in one test.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (dialog() != null) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTotalsRunningStorageAndRows() throws Exception {
        // Running counts clones launched within the last hour: Alpha at 59 minutes counts, Beta at
        // 61 does not, and Gamma was never launched, giving 1 of 3. For these three clones the
        // test expects 150.0 MB of storage.
        long now = System.currentTimeMillis();
        addClone("com.example.a", "Alpha").setLastLaunchTime(now - 59 * 60 * 1000);
        addClone("com.example.b", "Beta").setLastLaunchTime(now - 61 * 60 * 1000);
        addClone("com.example.c", "Gamma");

        MainActivity activity = start();
        assertEquals("3", text(activity, R.id.tv_total_clones));
        assertEquals("1", text(activity, R.id.tv_running_clones));
        assertEquals("150.0 MB", text(activity, R.id.tv_storage_used));
        ViewGroup rows = activity.findViewById(R.id.rv_clones);
        assertEquals(3, rows.getChildCount());
        // Row 1 is Beta, which is second both in the order the clones were added and by name.
        assertNotNull(findText(rows.getChildAt(1), "Beta · 分身"));
        assertNotNull(findText(rows.getChildAt(1), "原应用: com.example.b"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_empty).getVisibility());

        // A load that ends after the view is gone redraws nothing.
        viewGoneBeforeLoad(activity, R.id.nav_home, "HomeFragment-WaitLoad");
    }

    @Test
    public void trialDaysLabelNeedsConsentAndCountsDown() {
        // With 2 installed days and no stored consent, the label stays hidden. Once consent is
        // stored, it shows 5 days left, which is 7 minus 2. At 7 installed days it is hidden
        // again.
        prefs("membership_payment", "installed_days", 2);
        assertEquals(View.GONE, start().findViewById(R.id.tv_trial_days).getVisibility());

        prefs(ConsentHelper.CONSENT_PREFS, ConsentHelper.KEY_CONSENT_ACCEPTED, true);
        TextView label = start().findViewById(R.id.tv_trial_days);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("试用期剩余 5 天", label.getText().toString());

        prefs("membership_payment", "installed_days", 7);
        assertEquals(View.GONE, start().findViewById(R.id.tv_trial_days).getVisibility());
    }

    @Test
    public void rowLaunchesThroughGateAndDeleteNeedsConfirmation() throws Exception {
        CloneInfo clone = addClone("com.example.a", "Alpha");
        MainActivity activity = start();
        ViewGroup rows = activity.findViewById(R.id.rv_clones);

        // The running count goes to 1 right after the launch, in line with the last-hour rule
        // above, and the row shows one launch.
        rows.findViewById(R.id.tv_launch_btn).performClick();
        Intent launch = launched();
        assertEquals(VirtualProxyActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(clone.getId(), launch.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID));
        assertEquals("1", text(activity, R.id.tv_running_clones));
        assertNotNull(findText(rows, "已启动 1 次"));

        // Cancel keeps the clone. Confirm removes it together with its sandbox directory, sets the
        // total to 0 and storage to 0 B, and reveals the empty layout.
        rows.findViewById(R.id.tv_delete_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, engine.getAllClones().size());

        rows.findViewById(R.id.tv_delete_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(engine.getAllClones().isEmpty());
        assertFalse(new File(clone.getSandboxPath()).exists());
        assertEquals("0", text(activity, R.id.tv_total_clones));
        assertEquals("0 B", text(activity, R.id.tv_storage_used));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void expiredTrialBlocksLaunchAndOffersVip() throws Exception {
        // The trial is set as expired before the activity starts. A row click shows the
        // trial-ended dialog and starts nothing, and the dialog's positive button opens
        // VipActivity, started from the activity rather than the application.
        addClone("com.example.a", "Alpha");
        trialStarted(7);
        MainActivity activity = start();

        ((ViewGroup) activity.findViewById(R.id.rv_clones)).getChildAt(0).performClick();
        waitFor(() -> dialog() != null);
        assertNull(Shadows.shadowOf(app()).getNextStartedActivity());
        assertNotNull(findText(dialog().getWindow().getDecorView(), "试用期已结束"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(VipActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
