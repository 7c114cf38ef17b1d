/*
 * Drives VirtualProxyActivity under Robolectric to check what a virtual clone launch shows and how
 * a hosted clone activity is wired into it. Each test makes clones through RuntimeTestBase helpers
 * (cloneOf, writeStore, cacheRuntime) and starts the proxy from an intent built by CloneEngine or
 * VirtualIntentResolver. It then polls the main looper until an error becomes visible (awaitError)
 * or the hosted GuestActivity reaches onResume (launchGuest). Clone loading runs on another
 * thread, so no test asserts on the final screen right after setup. GuestActivity keeps its
 * callback log in static state shared by all tests, which launchGuest resets around each launch.
 */
package io.tallerex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import io.tallerex.R;
import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Job 7: launching a virtual clone up to the point where Robolectric cannot run its dex. */
@RunWith(RobolectricTestRunner.class)
public class VirtualLaunchTest extends RuntimeTestBase {

    /**
     * Robolectric cannot execute a clone's dex, so this launch is expected to pass through the
     * startup screen and end in the load-failure state.
     */
    @Test
    public void launchShowsStartupStateThenLoadFailure() throws Exception {
        CloneInfo clone = cloneOf("com.example.launch");
        // launchClone only records a start of the proxy under Robolectric; the started intent is
        // read back from the shadow application instead of being run.
        assertTrue(CloneEngine.getInstance(app).launchClone(clone));
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VirtualProxyActivity.class.getName(), intent.getComponent().getClassName());
        // The clone id extra is what the proxy uses to look the clone up again.
        assertEquals(clone.getId(), intent.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID));

        VirtualProxyActivity activity;
        // Holding the engine's lock keeps the loading thread from reading the clone meanwhile.
        synchronized (CloneEngine.class) {
            // setup() runs create, start and resume; while the lock is held, the screen must still
            // show the loading string, with only the restart button visible.
            activity = Robolectric.buildActivity(VirtualProxyActivity.class, intent).setup().get();
            assertEquals(app.getString(R.string.loading), activity.statusText.getText().toString());
            assertEquals(View.GONE, activity.errorText.getVisibility());
            assertEquals(View.GONE, activity.permissionButton.getVisibility());
            assertEquals(View.VISIBLE, activity.restartButton.getVisibility());
        }
        // awaitError waits up to about 10 s (400 polls of 25 ms) for the error text to appear.
        awaitError(activity);
        // After loading starts, the title becomes the clone's app name, which the assertion
        // expects to be "Label".
        assertEquals("Label", activity.getTitle().toString());
        assertEquals("启动失败", activity.statusText.getText().toString());
        // The actual error text is passed as the assertion message, so a failure prints what the
        // proxy showed.
        assertTrue(activity.errorText.getText().toString(),
                activity.errorText.getText().toString().startsWith("加载分身失败: "));
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        // In the failure state both action buttons are hidden, unlike the startup state checked
        // above.
        assertEquals(View.GONE, activity.permissionButton.getVisibility());
        assertEquals(View.GONE, activity.restartButton.getVisibility());
        // Loading made the sandbox APK world-readable and read-only before parsing it.
        Set<PosixFilePermission> modes = Files.getPosixFilePermissions(Paths.get(clone.getSourceApkPath()));
        assertTrue(modes.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(modes.contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void unknownMismatchedAndProfileClonesAreRefused() throws Exception {
        // The store holds p1 in profile mode and v1 in virtual mode; each of the three starts
        // below must end in its own distinct error text.
        writeStore("[{\"id\":\"p1\",\"originalPackageName\":\"com.example.prof\",\"appName\":\"Prof\","
                + "\"launchActivityName\":\"com.example.prof.Main\",\"cloneMode\":\"profile\"},{\"id\":\"v1\",\"originalPackageName\":\"com.example.v\","
                + "\"appName\":\"V\",\"cloneMode\":\"virtual\"}]");
        // An id with no matching clone is refused and the error names that id.
        Intent unknown = new Intent(app, VirtualProxyActivity.class)
                .putExtra(VirtualIntentResolver.EXTRA_CLONE_ID, "missing");
        assertEquals("找不到分身: missing", awaitError(start(unknown)));
        // v1 exists, but the original-package extra names another package, so the error names the
        // requested package.
        Intent mismatched = new Intent(app, VirtualProxyActivity.class)
                .putExtra(VirtualIntentResolver.EXTRA_CLONE_ID, "v1")
                .putExtra(VirtualIntentResolver.EXTRA_ORIGINAL_PACKAGE, "com.example.other");
        assertEquals("分身与启动请求的应用不一致: com.example.other", awaitError(start(mismatched)));
        CloneEngine engine = CloneEngine.getInstance(app);
        // ensureLoaded is called before getCloneById, which must find p1 in the store written
        // above.
        engine.ensureLoaded();
        // A launch intent built for a profile clone still targets the proxy, which refuses it and
        // names the clone by its app name.
        Intent profile = VirtualIntentResolver.buildLaunchIntent(app, engine.getCloneById("p1"));
        assertEquals("工作资料分身不能在虚拟容器中运行: Prof", awaitError(start(profile)));
    }

    /** A clone's activity: Robolectric cannot run a clone's dex, so this class stands in for it. */
    public static class GuestActivity extends Activity {
        /**
         * Static, so the test can read callbacks from an instance the runtime creates itself;
         * shared across tests, so it must be cleared before each use.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Most recently created instance, read by cloneContextKeepsItsSandboxAndResources to reach
         * the guest's contexts.
         */
        static GuestActivity last;

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            last = this;
        }
        @Override protected void onRestart() { super.onRestart(); calls.add("onRestart"); }
        @Override protected void onStart() { super.onStart(); calls.add("onStart"); }
        @Override protected void onResume() { super.onResume(); calls.add("onResume"); }
        @Override protected void onStop() { super.onStop(); calls.add("onStop"); }
        /**
         * The intent's action is logged, so a delivered new intent shows up as its action string,
         * such as "again".
         */
        @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); calls.add(intent.getAction()); }
        @Override public void onConfigurationChanged(Configuration config) {
            super.onConfigurationChanged(config);
            // The orientation is read back from the guest's own resources, proving the new
            // configuration reached them and not only the proxy.
            calls.add("orientation " + getResources().getConfiguration().orientation);
        }
    }

    /** The hosted clone activity follows the proxy through stop and restart, rotation and new intents. */
    @Test
    public void hostedActivityFollowsRestartRotationAndNewIntents() throws Exception {
        // Naming GuestActivity as the launch activity lets the proxy host a class Robolectric can
        // run.
        CloneInfo clone = cloneOf("com.example.guest", GuestActivity.class.getName());
        // The runtime is cached up front, so launchGuest finds it loaded rather than failing as
        // the first test does.
        cacheRuntime(clone);
        ActivityController<VirtualProxyActivity> proxy = launchGuest(clone);

        // Expected log: the first pause and stop give onStop; restart, start and resume give
        // onRestart, onStart, onResume; the second stop gives onStop. onPause is not overridden,
        // so it never appears.
        proxy.pause().stop().restart().start().resume();
        proxy.pause().stop();
        assertEquals(Arrays.asList("onStop", "onRestart", "onStart", "onResume", "onStop"), GuestActivity.calls);
        // The proxy is brought back to resumed so the configuration change and new intent reach a
        // running guest.
        proxy.restart().start().resume();

        GuestActivity.calls.clear();
        // Copying the current configuration means only the orientation differs, so the change is a
        // rotation.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        proxy.configurationChange(landscape);
        // The intent is addressed to the clone's own package; rewriteIfVirtual turns it into a
        // proxy intent, which the proxy must deliver to the guest's onNewIntent.
        Intent again = new Intent("again").setComponent(new ComponentName(clone.getOriginalPackageName(),
                GuestActivity.class.getName())).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        proxy.newIntent(VirtualIntentResolver.rewriteIfVirtual(app, again));
        // The rotation entry comes before "again" because the calls above ran in that order.
        assertEquals(Arrays.asList("orientation " + Configuration.ORIENTATION_LANDSCAPE, "again"),
                GuestActivity.calls);
    }

    /** The clone's prefs, files and configuration contexts stay the clone's, in its sandbox. */
    @Test
    public void cloneContextKeepsItsSandboxAndResources() throws Exception {
        CloneInfo clone = cloneOf("com.example.own", GuestActivity.class.getName());
        // The cached runtime is kept so its resources can be compared with the guest's
        // configuration context.
        VirtualApkRuntime.LoadedRuntime runtime = cacheRuntime(clone);
        launchGuest(clone);
        GuestActivity guest = GuestActivity.last;

        // commit() returning true means the preferences file was actually written, so its location
        // can be checked next.
        assertTrue(guest.getSharedPreferences("settings", 0).edit().putString("k", "v").commit());
        try (OutputStream out = guest.openFileOutput("notes.txt", 0)) {
            out.write(1);
        }
        // The clone's data lives under its sandbox's data directory, laid out like an app data dir
        // with shared_prefs and files.
        File data = new File(clone.getSandboxPath(), "data");
        assertTrue(new File(data, "shared_prefs/settings.xml").isFile());
        assertTrue(new File(data, "files/notes.txt").isFile());
        // The host's own preferences and files stay untouched by the guest's writes.
        assertFalse(app.getSharedPreferences("settings", 0).contains("k"));
        assertFalse(app.getFileStreamPath("notes.txt").exists());

        // A fresh Configuration with only the orientation set is passed to
        // createConfigurationContext.
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Context configured = guest.getBaseContext().createConfigurationContext(landscape);
        // assertSame on the AssetManager shows the configuration context reuses the clone
        // runtime's assets, not the host's.
        assertSame(runtime.resources.getAssets(), configured.getResources().getAssets());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, configured.getResources().getConfiguration().orientation);
        assertEquals("com.example.own", configured.getPackageName());
        // The derived context still reports the clone's package and sandbox data directory.
        assertEquals(data, configured.getDataDir());
        // The host's LoadedApk is found under the Application's base context.
        assertSame(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"),
                ReflectionHelpers.getField(configured, "mPackageInfo"));

        // A factory set on the clone's inflater still answers in inflaters cloned from it.
        LayoutInflater inflater = LayoutInflater.from(guest.getBaseContext());
        // The factory returns this marker only for the name "Marker" and null otherwise, so other
        // names fall back to normal inflation.
        View marker = new View(guest);
        inflater.setFactory((name, context, attrs) -> "Marker".equals(name) ? marker : null);
        // The cast fails unless cloneInContext returns a VirtualLayoutInflater; the copy must
        // still consult the factory set on the original.
        assertSame(marker, ((VirtualLayoutInflater) inflater.cloneInContext(guest)).onCreateView("Marker", null));
    }

    /**
     * Resets GuestActivity state, builds and sets up the proxy, then waits up to about 10 s for
     * the guest's onResume. The proxy's error text is the assertion message, so a failed load
     * shows its reason. The log is cleared before returning, so callers see only later callbacks.
     */
    private static ActivityController<VirtualProxyActivity> launchGuest(CloneInfo clone) throws InterruptedException {
        GuestActivity.calls.clear();
        GuestActivity.last = null;
        ActivityController<VirtualProxyActivity> proxy = Robolectric.buildActivity(VirtualProxyActivity.class,
                VirtualIntentResolver.buildLaunchIntent(RuntimeEnvironment.getApplication(), clone)).setup();
        // Robolectric draws no frames: the startup screen's first draw is dispatched here.
        proxy.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        // Each pass sleeps so the loading thread can work, then idles the main looper to run
        // whatever it posted.
        for (int i = 0; i < 400 && !GuestActivity.calls.contains("onResume"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(proxy.get().errorText.getText().toString(), GuestActivity.calls.contains("onResume"));
        GuestActivity.calls.clear();
        return proxy;
    }

    /**
     * Sets up the proxy and returns at once; callers follow with awaitError since the outcome
     * arrives later.
     */
    private static VirtualProxyActivity start(Intent intent) {
        return Robolectric.buildActivity(VirtualProxyActivity.class, intent).setup().get();
    }

    /**
     * Returns the error text once it is visible; if it never becomes visible within 400 polls, the
     * assertion below fails instead.
     */
    private static String awaitError(VirtualProxyActivity activity) throws InterruptedException {
        for (int i = 0; i < 400 && activity.errorText.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        return activity.errorText.getText().toString();
    }
}
