/*
 * Robolectric UI tests for the app list screen, driven through MainActivity. Each test installs
 * fake packages or builds APK files, opens the list through the startup dialog and the floating
 * button, then checks rows, the count label, search, pull-to-refresh, cloning, APK import and the
 * trial gate on launches. Every test starts with a fresh CloneEngine and a trial started zero days
 * ago. Tests that move the trial start seven days back expect a launch to stop at a dialog instead
 * of starting an activity. Background loads are awaited with waitFor before the UI is read.
 */
package io.tallerex.ui;

import static io.tallerex.ui.UiTestSupport.app;
import static io.tallerex.ui.UiTestSupport.dialog;
import static io.tallerex.ui.UiTestSupport.findText;
import static io.tallerex.ui.UiTestSupport.freshEngine;
import static io.tallerex.ui.UiTestSupport.install;
import static io.tallerex.ui.UiTestSupport.launched;
import static io.tallerex.ui.UiTestSupport.trialStarted;
import static io.tallerex.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.tallerex.MainActivity;
import io.tallerex.R;
import io.tallerex.TestApks;
import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;
import io.tallerex.runtime.VirtualIntentResolver;
import io.tallerex.runtime.VirtualProxyActivity;
import io.tallerex.ui.applist.AppListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
    /**
     * Engine returned by freshEngine before each test; assertions read clones back from it after
     * UI actions.
     */
    private CloneEngine engine;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        engine = freshEngine();
        trialStarted(0);
    }

    /**
     * Opens the app list. Pending main-looper work is run so the startup dialog exists, its
     * positive button is pressed, and then the floating button opens the list. The method returns
     * only once the count label starts with 共, the prefix of the loaded count text, so callers
     * never read a half-filled list.
     */
    private void openList() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> count().startsWith("共"));
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.tv_app_count)).getText().toString();
    }

    /**
     * Returns the first row in the list container that holds a text view with the given text
     * anywhere inside it, or null when none does; tests use it both to find a row and to assert
     * that one exists.
     */
    private View row(String name) {
        ViewGroup rows = activity.findViewById(R.id.layout_app_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (findText(rows.getChildAt(i), name) != null) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private TextView shown(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Finds the Snackbar action view and checks that its label is 启动 before returning it, so a
     * snackbar with some other action fails here rather than at the click.
     */
    private TextView launchAction() {
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("启动", action.getText().toString());
        return action;
    }

    /**
     * The tests read the count right after this call without waitFor, so setting the text must
     * trigger filtering that finishes within this one looper idle.
     */
    private void search(String query) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(query);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Next activity started through the application context, or null if none; reading it consumes
     * it, so a later call sees only newer starts.
     */
    private Intent nextLaunch() {
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void listsLauncherAppsWithSearchAndPullToRefresh() throws Exception {
        install("org.sample.beta", "Beta Chat");
        install("com.example.alpha", "Alpha");
        install("com.android.settings", "Settings");
        openList();
        assertEquals("共 2 / 2 个应用", count());
        ViewGroup rows = activity.findViewById(R.id.layout_app_list);
        assertNotNull(findText(rows.getChildAt(0), "Alpha"));
        assertNotNull(findText(rows.getChildAt(1), "org.sample.beta"));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.tv_cloned_tag).getVisibility());

        // The query has padding spaces and the wrong case yet still matches Beta Chat, so the
        // filter must trim and ignore case; com.example then matches by package name, and an empty
        // query restores the full 2 / 2.
        search(" CHAT ");
        assertEquals("共 1 / 2 个应用", count());
        assertNotNull(row("Beta Chat"));
        search("com.example");
        assertEquals("共 1 / 2 个应用", count());
        assertNotNull(row("Alpha"));
        search("");
        assertEquals("共 2 / 2 个应用", count());

        // Gamma is installed after the list has loaded, so it appears only if refresh reloads the
        // installed apps.
        install("net.third.gamma", "Gamma");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; calling
        // onRefresh through reflection triggers the same reload a pull gesture would, and the test
        // then waits for 3 / 3 and for the spinner to stop.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> count().equals("共 3 / 3 个应用"));
        assertNotNull(row("Gamma"));
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void cloneButtonCreatesVirtualCloneAndRowLaunchesIt() throws Exception {
        install("com.example.alpha", "Alpha");
        openList();
        // Clicking the row of an app that has no clone must start nothing; the half-second sleep
        // and the idle give any background work time to post a launch before the check.
        row("Alpha").performClick();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull("no clone yet, nothing to launch", nextLaunch());

        // The clone button builds a virtual clone: the test expects package.MainActivity as the
        // launch activity, a source APK stored under files/sandbox, and the row tag turning
        // visible with 虚拟容器已创建.
        row("Alpha").findViewById(R.id.tv_clone_btn).performClick();
        waitFor(() -> shown("✓ Alpha · 分身 创建成功") != null);
        CloneInfo clone = engine.getCloneByOriginalPackage("com.example.alpha", "virtual");
        assertEquals("com.example.alpha.MainActivity", clone.getLaunchActivityName());
        assertTrue(clone.getSourceApkPath().startsWith(new File(app().getFilesDir(), "sandbox").getPath()));
        assertTrue(new File(clone.getSourceApkPath()).isFile());
        TextView tag = row("Alpha").findViewById(R.id.tv_cloned_tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals("虚拟容器已创建", tag.getText().toString());

        // Once cloned, the button reads 添加另一模式; pressing it requests a second mode, which fails
        // with the device-manager-not-activated message, and the clone count stays at 1.
        TextView addMode = row("Alpha").findViewById(R.id.tv_clone_btn);
        assertEquals("添加另一模式", addMode.getText().toString());
        addMode.performClick();
        waitFor(() -> shown("创建分身失败: 未激活设备管理器") != null);
        assertEquals(1, engine.getAllClones().size());

        // With a clone present, the same row click now starts VirtualProxyActivity and passes the
        // clone id as an extra.
        row("Alpha").performClick();
        Intent launch = launched();
        assertEquals(VirtualProxyActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(clone.getId(), launch.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID));

        // Moving the trial start seven days back makes the next row click show the 试用期已结束 dialog
        // and start no activity.
        trialStarted(7);
        row("Alpha").performClick();
        waitFor(() -> dialog() != null);
        assertNull(nextLaunch());
        assertNotNull(findText(dialog().getWindow().getDecorView(), "试用期已结束"));
    }

    @Test
    public void snackbarLaunchActionPassesTheGate() throws Exception {
        // Same gate check as the row click, but through the launch action of the snackbar shown
        // after cloning; the trial expires only after the clone is made, so the snackbar is
        // already on screen when the gate is checked.
        install("com.example.alpha", "Alpha");
        openList();
        row("Alpha").findViewById(R.id.tv_clone_btn).performClick();
        waitFor(() -> shown("✓ Alpha · 分身 创建成功") != null);
        trialStarted(7);
        launchAction().performClick();
        waitFor(() -> dialog() != null);
        assertNull(nextLaunch());
        assertNotNull(findText(dialog().getWindow().getDecorView(), "试用期已结束"));
    }

    @Test
    public void importedApkIsCopiedParsedAndCloned() throws Exception {
        // TestApks.build writes an APK for com.example.imported declaring MainActivity and
        // SettingsActivity; the test later expects MainActivity as the launch activity.
        File apk = TestApks.build(app().getCacheDir(), "com.example.imported", "Imported",
                ".MainActivity", ".SettingsActivity");
        openList();
        // The import button must start a document picker for result, limited to the APK MIME type.
        activity.findViewById(R.id.btn_import_apk).performClick();
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/vnd.android.package-archive", picker.getType());

        // The content Uri is served by registering the APK file's stream on the shadow content
        // resolver, and receiveResult then delivers that Uri as the picker's result.
        Uri uri = Uri.parse("content://io.tallerex.test.documents/download/Imported.apk");
        Shadows.shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream(apk));
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> shown("✓ Imported · 分身 创建成功") != null);

        // The import copies the picked file into files/import_apks; exactly one file with the
        // source's length is expected.
        File[] copies = new File(app().getFilesDir(), "import_apks").listFiles();
        assertEquals(1, copies.length);
        assertEquals(apk.length(), copies[0].length());
        CloneInfo clone = engine.getCloneByOriginalPackage("com.example.imported", "virtual");
        assertEquals("Imported", clone.getAppName());
        assertEquals("com.example.imported.MainActivity", clone.getLaunchActivityName());
        assertTrue(new File(clone.getSourceApkPath()).isFile());

        // The snackbar's launch action starts the proxy activity with the imported MainActivity as
        // the target activity extra.
        launchAction().performClick();
        Intent launch = launched();
        assertEquals(VirtualProxyActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("com.example.imported.MainActivity",
                launch.getStringExtra(VirtualIntentResolver.EXTRA_TARGET_ACTIVITY));

        // The second import skips the picker by calling onActivityResult directly with request
        // code 2301 and a file Uri to the alias APK. The expected launch activity is HomeActivity,
        // the target of the launcher alias, not the exported SplashActivity.
        AppListFragment fragment = (AppListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main);
        fragment.onActivityResult(2301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(aliasApk())));
        waitFor(() -> engine.isCloned("com.example.alias"));
        assertEquals("com.example.alias.HomeActivity",
                engine.getCloneByOriginalPackage("com.example.alias").getLaunchActivityName());
    }

    /** The first activity is exported but no launcher; the launcher is an alias of the second. */
    private static File aliasApk() throws Exception {
        // The APK is built in the cache directory from a hand-written manifest that has no
        // resources or code.
        File dir = new File(app().getCacheDir(), "alias");
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.alias\"><application android:label=\"Alias\">"
                + "<activity android:name=\".SplashActivity\" android:exported=\"true\"/>"
                + "<activity android:name=\".HomeActivity\"/>"
                + "<activity-alias android:name=\".Launcher\" android:targetActivity=\".HomeActivity\">"
                + "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter>"
                + "</activity-alias></application></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "alias.apk");
        // Runs the aapt tool from the PATH to package only the manifest, linked against
        // framework-res.apk at a fixed system path. The -f flag overwrites an earlier alias.apk,
        // inheritIO sends the tool's output to the test log, and a nonzero exit code fails the
        // test.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start().waitFor());
        return apk;
    }

    @Test
    public void filesThatAreNoApkAreRefusedWithTheirMessage() throws Exception {
        openList();
        AppListFragment fragment = (AppListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main);
        // Three bad inputs: a text file with the wrong extension, an .apk that is not a zip, and
        // an empty .apk.
        File dir = app().getCacheDir();
        File text = new File(dir, "notes.txt");
        File broken = new File(dir, "broken.apk");
        File empty = new File(dir, "empty.apk");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        Files.write(empty.toPath(), new byte[0]);

        // The .txt file is turned down after a single looper idle and before anything is copied,
        // since files/import_apks does not exist afterwards.
        fragment.onActivityResult(2301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        ShadowLooper.idleMainLooper();
        assertNotNull(shown("请选择 .apk 安装包"));
        assertFalse(new File(app().getFilesDir(), "import_apks").exists());

        // Each .apk failure is reported later with its own message; afterwards no clone exists and
        // the import button is enabled again.
        fragment.onActivityResult(2301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        waitFor(() -> shown("创建分身失败: 无法解析 APK") != null);
        fragment.onActivityResult(2301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        waitFor(() -> shown("创建分身失败: 安装包为空") != null);
        assertTrue(engine.getAllClones().isEmpty());
        assertTrue(activity.findViewById(R.id.btn_import_apk).isEnabled());
    }
}
