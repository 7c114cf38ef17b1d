package io.tallerex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/** Job 7: launching a virtual clone up to the point where Robolectric cannot run its dex. */
@RunWith(RobolectricTestRunner.class)
public class VirtualLaunchTest extends RuntimeTestBase {

    @Test
    public void launchShowsStartupStateThenLoadFailure() throws Exception {
        CloneInfo clone = cloneOf("com.example.launch");
        assertTrue(CloneEngine.getInstance(app).launchClone(clone));
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VirtualProxyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clone.getId(), intent.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID));

        VirtualProxyActivity activity;
        // Holding the engine's lock keeps the loading thread from reading the clone meanwhile.
        synchronized (CloneEngine.class) {
            activity = Robolectric.buildActivity(VirtualProxyActivity.class, intent).setup().get();
            assertEquals(app.getString(R.string.loading), activity.statusText.getText().toString());
            assertEquals(View.GONE, activity.errorText.getVisibility());
            assertEquals(View.GONE, activity.permissionButton.getVisibility());
            assertEquals(View.VISIBLE, activity.restartButton.getVisibility());
        }
        awaitError(activity);
        assertEquals("Label", activity.getTitle().toString());
        assertEquals("启动失败", activity.statusText.getText().toString());
        assertTrue(activity.errorText.getText().toString(),
                activity.errorText.getText().toString().startsWith("加载分身失败: "));
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        assertEquals(View.GONE, activity.permissionButton.getVisibility());
        assertEquals(View.GONE, activity.restartButton.getVisibility());
        // Loading made the sandbox APK world-readable and read-only before parsing it.
        Set<PosixFilePermission> modes = Files.getPosixFilePermissions(Paths.get(clone.getSourceApkPath()));
        assertTrue(modes.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(modes.contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void unknownMismatchedAndProfileClonesAreRefused() throws Exception {
        writeStore("[{\"id\":\"p1\",\"originalPackageName\":\"com.example.prof\",\"appName\":\"Prof\","
                + "\"launchActivityName\":\"com.example.prof.Main\",\"cloneMode\":\"profile\"},{\"id\":\"v1\",\"originalPackageName\":\"com.example.v\","
                + "\"appName\":\"V\",\"cloneMode\":\"virtual\"}]");
        Intent unknown = new Intent(app, VirtualProxyActivity.class)
                .putExtra(VirtualIntentResolver.EXTRA_CLONE_ID, "missing");
        assertEquals("找不到分身: missing", awaitError(start(unknown)));
        Intent mismatched = new Intent(app, VirtualProxyActivity.class)
                .putExtra(VirtualIntentResolver.EXTRA_CLONE_ID, "v1")
                .putExtra(VirtualIntentResolver.EXTRA_ORIGINAL_PACKAGE, "com.example.other");
        assertEquals("分身与启动请求的应用不一致: com.example.other", awaitError(start(mismatched)));
        CloneEngine engine = CloneEngine.getInstance(app);
        engine.ensureLoaded();
        Intent profile = VirtualIntentResolver.buildLaunchIntent(app, engine.getCloneById("p1"));
        assertEquals("工作资料分身不能在虚拟容器中运行: Prof", awaitError(start(profile)));
    }

    private static VirtualProxyActivity start(Intent intent) {
        return Robolectric.buildActivity(VirtualProxyActivity.class, intent).setup().get();
    }

    private static String awaitError(VirtualProxyActivity activity) throws InterruptedException {
        for (int i = 0; i < 400 && activity.errorText.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        return activity.errorText.getText().toString();
    }
}
