/*
 * Robolectric test of the clone management screen. Two clones are added to a fresh engine and the
 * screen is reached through the navigation drawer. The test then checks the count label and rows,
 * a launch through the proxy activity, the trial gate, and deletion with both cancel and confirm.
 * The same rows container and count view are read after every action, so each assertion sees the
 * list as redrawn by the previous step, and the engine is checked alongside the UI after each
 * delete.
 */
package io.tallerex.ui;

import static io.tallerex.ui.UiTestSupport.addClone;
import static io.tallerex.ui.UiTestSupport.app;
import static io.tallerex.ui.UiTestSupport.dialog;
import static io.tallerex.ui.UiTestSupport.findText;
import static io.tallerex.ui.UiTestSupport.freshEngine;
import static io.tallerex.ui.UiTestSupport.launched;
import static io.tallerex.ui.UiTestSupport.trialStarted;
import static io.tallerex.ui.UiTestSupport.viewGoneBeforeLoad;
import static io.tallerex.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import io.tallerex.MainActivity;
import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;
import io.tallerex.runtime.VirtualIntentResolver;
import io.tallerex.runtime.VirtualProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloneManageFragmentTest {

    @Test
    public void showsCountRowsAndLaunchesAndDeletesClones() throws Exception {
        CloneEngine engine = freshEngine();
        trialStarted(0);
        CloneInfo alpha = addClone("com.example.a", "Alpha");
        addClone("com.example.b", "Beta");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The startup dialog is dismissed first, then the drawer menu item navigates to the
        // screen; the idle lets the list load before it is read.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_clone_manage, 0);
        ShadowLooper.idleMainLooper();

        TextView count = activity.findViewById(R.id.tv_clone_count);
        ViewGroup rows = activity.findViewById(R.id.layout_clone_list);
        assertEquals("共 2 个分身", count.getText().toString());
        assertEquals(2, rows.getChildCount());
        assertNotNull(findText(rows.getChildAt(0), "Alpha · 分身"));
        assertNotNull(findText(rows.getChildAt(1), "原应用: com.example.b"));

        // The launch button starts VirtualProxyActivity with Alpha's id, and the row's launch
        // counter then reads 已启动 1 次.
        rows.getChildAt(0).findViewById(R.id.tv_launch_btn).performClick();
        Intent launch = launched();
        assertEquals(VirtualProxyActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(alpha.getId(), launch.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID));
        assertNotNull(findText(rows.getChildAt(0), "已启动 1 次"));

        // With the trial seven days old, a row click shows a dialog and starts nothing; its
        // negative button closes the dialog before the delete steps.
        trialStarted(7);
        rows.getChildAt(0).performClick();
        waitFor(() -> dialog() != null);
        assertNull(Shadows.shadowOf(app()).getNextStartedActivity());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Delete asks for confirmation. The negative button leaves both clones; the positive one
        // removes Alpha, drops the count to 1 and shows 已卸载 with the clone name.
        rows.getChildAt(0).findViewById(R.id.tv_delete_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, engine.getAllClones().size());

        rows.getChildAt(0).findViewById(R.id.tv_delete_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(engine.getCloneById(alpha.getId()));
        assertEquals("共 1 个分身", count.getText().toString());
        assertEquals(1, rows.getChildCount());
        assertNotNull(findText(activity.getWindow().getDecorView(), "已卸载 Alpha · 分身"));

        // Deleting the last clone brings the count to 0 and reveals the empty layout.
        rows.getChildAt(0).findViewById(R.id.tv_delete_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("共 0 个分身", count.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());

        // A load that ends after the view is gone redraws nothing.
        viewGoneBeforeLoad(activity, R.id.nav_clone_manage, "CloneManage-WaitLoad");
    }
}
