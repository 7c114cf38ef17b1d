/*
 * Robolectric tests of CloneEngine covering the whole clone lifecycle: creating virtual and
 * profile clones, saving them to clones.json and reloading them, launching through the proxy
 * activity, looking clones up by id, package or mode, removing them, and restoring a clone's
 * copied APK. Before each test the singletons are reset and a freshly built APK is installed under
 * a fixed package with one launcher activity, so no earlier test's context or clone list carries
 * over. The reloaded helper drops the engine singleton and calls ensureLoaded, so any assertion
 * after it sees only what the new engine loads.
 */
package io.tallerex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import io.tallerex.TestApks;
import io.tallerex.model.AppInfo;
import io.tallerex.model.CloneInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloneEngineTest {
    /**
     * Package and launcher activity of the test app; MAIN is also what a clone records as its
     * launch activity and what the proxy intent targets.
     */
    private static final String PKG = "com.example.notes";
    private static final String MAIN = "com.example.notes.MainActivity";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Bytes of the built APK, kept so copies made by the engine can be compared byte for byte.
     */
    private byte[] apkBytes;

    @Before
    public void setUp() throws Exception {
        // Reset first: otherwise the engine singleton from a prior test would keep that test's
        // Application and clone list.
        CoreTests.resetSingletons();
        app = CoreTests.app();
        File apk = TestApks.build(tmp.getRoot(), PKG, "Notes", MAIN);
        apkBytes = Files.readAllBytes(apk.toPath());
        // A null alias target makes the launcher entry the activity itself.
        CoreTests.install(PKG, "Notes", apk, MAIN, null);
    }

    private CloneInfo create(String mode) throws Exception {
        // Going through AppScanner gives the AppInfo the installed source APK path, which the
        // engine copies for virtual clones.
        return CloneEngine.getInstance(app).createClone(new AppScanner(app).getAppInfo(PKG), mode);
    }

    /**
     * Acts like a process restart: a new engine that has to read its clones back from storage.
     */
    private CloneEngine reloaded() {
        CoreTests.resetSingletons();
        CloneEngine engine = CloneEngine.getInstance(app);
        engine.ensureLoaded();
        return engine;
    }

    /**
     * Passes only if createClone throws with exactly this message; fail() raises an
     * AssertionError, which is an Error rather than an Exception, so a call that returns normally
     * is not swallowed by the catch.
     */
    private static void assertRefused(AppInfo app, String message) {
        try {
            CloneEngine.getInstance(CoreTests.app()).createClone(app, "virtual");
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void virtualCloneIsPersistedAndReloaded() throws Exception {
        CloneInfo clone = create("virtual");
        assertTrue(new File(app.getFilesDir(), "clones.json").isFile());
        // A virtual clone gets its own sandbox holding base.apk, data and lib, and the APK there
        // is a full copy of the installed file.
        File sandbox = new File(clone.getSandboxPath());
        assertEquals(new File(sandbox, "base.apk").getPath(), clone.getSourceApkPath());
        assertArrayEquals(apkBytes, Files.readAllBytes(Paths.get(clone.getSourceApkPath())));
        assertTrue(new File(sandbox, "data").isDirectory() && new File(sandbox, "lib").isDirectory());

        // Every stored field has to survive the round trip, including create time and mode.
        List<CloneInfo> all = reloaded().getAllClones();
        assertEquals(1, all.size());
        CloneInfo read = all.get(0);
        assertEquals(clone.getId(), read.getId());
        assertEquals(PKG, read.getOriginalPackageName());
        assertEquals("Notes", read.getAppName());
        assertEquals(MAIN, read.getLaunchActivityName());
        assertEquals(clone.getSourceApkPath(), read.getSourceApkPath());
        assertEquals(clone.getSandboxPath(), read.getSandboxPath());
        assertEquals(clone.getCreateTime(), read.getCreateTime());
        assertEquals("virtual", read.getCloneMode());

        // A second virtual clone of the same package is refused, and so is a package with no
        // installed APK; neither refusal adds an entry, so the count stays 1.
        assertRefused(new AppScanner(app).getAppInfo(PKG), "所选模式的分身已创建");
        assertRefused(new AppInfo("com.example.none", "None", false), "未找到应用安装包");
        assertEquals(1, CloneEngine.getInstance(app).getAllClones().size());
    }

    @Test
    public void launchStartsProxyActivityAndCounts() throws Exception {
        CloneInfo clone = create("virtual");
        long before = System.currentTimeMillis();
        assertTrue(CloneEngine.getInstance(app).launchClone(clone));

        // Virtual clones start through the host's proxy activity, with extras naming the clone,
        // its package, the target activity and the intent the app itself would have received.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("io.tallerex", "io.tallerex.runtime.VirtualProxyActivity"),
                started.getComponent());
        assertEquals(clone.getId(), started.getStringExtra("virtual.extra.CLONE_ID"));
        assertEquals(PKG, started.getStringExtra("virtual.extra.ORIGINAL_PACKAGE"));
        assertEquals(MAIN, started.getStringExtra("virtual.extra.TARGET_ACTIVITY"));
        Intent original = started.getParcelableExtra("virtual.extra.ORIGINAL_INTENT");
        assertEquals(new ComponentName(PKG, MAIN), original.getComponent());
        // NEW_TASK is needed because the start comes from an Application context rather than an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Launching updates the count and time on the passed object itself.
        assertEquals(1, clone.getLaunchCount());
        assertTrue(clone.getLastLaunchTime() >= before);

        // A caller still holding the object from before the reload updates the stored one too.
        CloneEngine engine = reloaded();
        CloneInfo read = engine.getCloneById(clone.getId());
        assertEquals(1, read.getLaunchCount());
        assertEquals(clone.getLastLaunchTime(), read.getLastLaunchTime());
        // Here clone is the object from before the reload, yet read, the engine's own entry, goes
        // to 2, so the update reaches the stored entry with the same id and is persisted, as the
        // second reload shows.
        assertTrue(engine.launchClone(clone));
        assertEquals(2, read.getLaunchCount());
        assertEquals(2, reloaded().getCloneById(clone.getId()).getLaunchCount());
    }

    @Test
    public void removeDeletesSandboxAndEntry() throws Exception {
        CloneInfo clone = create("virtual");
        CloneEngine engine = CloneEngine.getInstance(app);
        // Removing an unknown id does nothing and leaves the existing clone in place.
        engine.removeClone("unknown");
        assertEquals(1, engine.getAllClones().size());

        // Removal deletes the sandbox directory from disk and the entry from memory and from
        // storage.
        engine.removeClone(clone.getId());
        assertFalse(new File(clone.getSandboxPath()).exists());
        assertNull(engine.getCloneById(clone.getId()));
        assertFalse(engine.isCloned(PKG));
        assertTrue(reloaded().getAllClones().isEmpty());
    }

    @Test
    public void lookupsPreferTheVirtualClone() throws Exception {
        // Profile mode is refused until device owner, work profile and provisioning-complete are
        // all in place, so those are set up first.
        CoreTests.makeProfileReady();
        CloneInfo profile = create("profile");
        CloneInfo virtual = create("virtual");
        CloneEngine engine = CloneEngine.getInstance(app);

        // With both modes present, the one-argument lookup returns the virtual clone, the
        // two-argument form picks by mode, and the list holds both in the order they were created.
        assertSame(virtual, engine.getCloneByOriginalPackage(PKG));
        assertSame(profile, engine.getCloneByOriginalPackage(PKG, "profile"));
        assertEquals(List.of(profile, virtual), engine.getClonesByOriginalPackage(PKG));
        List<CloneInfo> all = engine.getAllClones();
        assertTrue(CloneEngine.hasCloneMode(all, PKG, "profile") && CloneEngine.hasCloneMode(all, PKG, "virtual"));
        assertFalse(CloneEngine.hasCloneMode(all, "com.example.other", "virtual"));
        // A null list gives false rather than an exception.
        assertFalse(CloneEngine.hasCloneMode(null, PKG, "virtual"));
        assertFalse(engine.isCloned("com.example.other"));

        // Once the virtual clone is removed, the one-argument lookup returns null even though a
        // profile clone remains, while isCloned without a mode still finds that clone.
        engine.removeClone(virtual.getId());
        assertNull(engine.getCloneByOriginalPackage(PKG));
        assertFalse(engine.isCloned(PKG, "virtual"));
        assertTrue(engine.isCloned(PKG) && engine.isCloned(PKG, "profile"));
        assertFalse(CloneEngine.hasCloneMode(engine.getAllClones(), PKG, "virtual"));
    }

    @Test
    public void ensureCloneApksReadyCopiesMissingApkAgain() throws Exception {
        CloneEngine engine = CloneEngine.getInstance(app);
        // Null input comes back as null.
        assertNull(engine.ensureCloneApksReady(null));
        CloneInfo clone = create("virtual");
        // While the copy exists, the same object is returned unchanged.
        assertSame(clone, engine.ensureCloneApksReady(clone));
        // Launching once lets the checks below show that a restored entry keeps its usage counts.
        engine.launchClone(clone);
        assertTrue(new File(clone.getSourceApkPath()).delete());

        // A missing copy is copied again from the installed APK, and a new object with the same
        // id, mode, count and time replaces the stored entry; after a reload the persisted count
        // is still 1.
        CloneInfo ready = engine.ensureCloneApksReady(clone);
        assertNotSame(clone, ready);
        assertEquals(clone.getId(), ready.getId());
        assertEquals("virtual", ready.getCloneMode());
        assertEquals(1, ready.getLaunchCount());
        assertEquals(clone.getLastLaunchTime(), ready.getLastLaunchTime());
        assertArrayEquals(apkBytes, Files.readAllBytes(Paths.get(ready.getSourceApkPath())));
        assertSame(ready, engine.getCloneById(clone.getId()));
        assertEquals(1, reloaded().getCloneById(clone.getId()).getLaunchCount());

        // An empty copy counts as missing; without the installed original the input comes back.
        engine = CloneEngine.getInstance(app);
        // Truncates the copy to zero bytes.
        new FileOutputStream(ready.getSourceApkPath()).close();
        ready = engine.ensureCloneApksReady(ready);
        assertEquals(apkBytes.length, new File(ready.getSourceApkPath()).length());
        // With the package uninstalled there is no source to copy from, so the same object comes
        // back even though its APK file is gone.
        Shadows.shadowOf(app.getPackageManager()).removePackage(PKG);
        new File(ready.getSourceApkPath()).delete();
        assertSame(ready, engine.ensureCloneApksReady(ready));
    }
}
