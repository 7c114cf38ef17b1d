/*
 * Checks the virtual runtime's standalone rules under Robolectric, mostly by calling static
 * helpers with handmade inputs rather than launching a clone. Covered are activity and service
 * intent rewriting, which stack frames see the host package, context-chain repair, small yes/no
 * policies, which files count as loadable dex, Flutter asset archives, native library directories
 * and ABI choice, and runtime permissions. Files are built on the fly in the app's files and cache
 * directories by the write, zip and elf helpers. Clones come from RuntimeTestBase helpers or from
 * CloneInfo constructors directly.
 */
package io.tallerex.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import io.tallerex.TestApks;
import io.tallerex.model.CloneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The runtime's rules that run under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class VirtualRulesTest extends RuntimeTestBase {

    @Test
    public void intentResolverRedirectsOnlyVirtualClones() throws Exception {
        // The store holds profile clone p1, and cloneOf adds a virtual clone of com.example.ir, so
        // both kinds of clone are present for the checks below.
        writeStore("[{\"id\":\"p1\",\"originalPackageName\":\"com.example.prof\",\"cloneMode\":\"profile\"}]");
        CloneInfo clone = cloneOf("com.example.ir");
        // An explicit intent to a clone activity is rewritten to the host's proxy, carrying the
        // clone id, package and target class, plus the original intent itself (same object) with
        // its CLEAR_TOP flag kept.
        Intent explicit = new Intent("go").setClassName("com.example.ir", "com.example.ir.Detail")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent proxy = VirtualIntentResolver.rewriteIfVirtual(app, explicit);
        assertEquals(new ComponentName(HOST, VirtualProxyActivity.class.getName()), proxy.getComponent());
        assertEquals(clone.getId(), proxy.getStringExtra(VirtualIntentResolver.EXTRA_CLONE_ID));
        assertEquals("com.example.ir", proxy.getStringExtra(VirtualIntentResolver.EXTRA_ORIGINAL_PACKAGE));
        assertEquals("com.example.ir.Detail", proxy.getStringExtra(VirtualIntentResolver.EXTRA_TARGET_ACTIVITY));
        assertSame(explicit, proxy.getParcelableExtra(VirtualIntentResolver.EXTRA_ORIGINAL_INTENT));
        assertTrue((proxy.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // An intent naming only the clone's package targets the clone's launch activity,
        // com.example.ir.Main.
        assertEquals("com.example.ir.Main", VirtualIntentResolver.rewriteIfVirtual(app,
                new Intent().setPackage("com.example.ir")).getStringExtra(VirtualIntentResolver.EXTRA_TARGET_ACTIVITY));
        // An intent already naming the proxy class under the clone's package is moved to the host
        // package, and the input is left without an original-intent extra.
        Intent pinned = new Intent().setClassName("com.example.ir", VirtualProxyActivity.class.getName());
        assertEquals(HOST, VirtualIntentResolver.rewriteIfVirtual(app, pinned).getComponent().getPackageName());
        assertFalse(pinned.hasExtra(VirtualIntentResolver.EXTRA_ORIGINAL_INTENT));
        // A profile clone's package and an unknown package both pass through unchanged, as the
        // same object, for activities and services alike.
        for (String pkg : new String[] {"com.example.prof", "com.example.other"}) {
            Intent activity = new Intent().setClassName(pkg, pkg + ".Main");
            assertSame(activity, VirtualIntentResolver.rewriteIfVirtual(app, activity));
            Intent service = new Intent().setClassName(pkg, pkg + ".Sync");
            assertSame(service, VirtualIntentResolver.rewriteServiceIfVirtual(app, service));
        }

        // An explicit service intent for a virtual clone goes to the host's virtual service class,
        // keeps its action and carries the clone id, package and service class.
        Intent service = VirtualIntentResolver.rewriteServiceIfVirtual(app,
                new Intent("sync").setClassName("com.example.ir", "com.example.ir.Sync"));
        assertEquals(new ComponentName(HOST, VirtualIntentResolver.VIRTUAL_SERVICE_CLASS), service.getComponent());
        assertEquals("sync", service.getAction());
        assertEquals(clone.getId(), service.getStringExtra(VirtualIntentResolver.EXTRA_SERVICE_CLONE_ID));
        assertEquals("com.example.ir", service.getStringExtra(VirtualIntentResolver.EXTRA_SERVICE_PACKAGE));
        assertEquals("com.example.ir.Sync", service.getStringExtra(VirtualIntentResolver.EXTRA_SERVICE_CLASS));
        // Unlike activities at 260, a service intent naming only the package is returned
        // unchanged.
        Intent implicit = new Intent("sync").setPackage("com.example.ir");
        assertSame(implicit, VirtualIntentResolver.rewriteServiceIfVirtual(app, implicit));
    }

    @Test
    public void identityExposesHostOnlyToGoogleAndWebViewFrames() {
        // True when the frame's class is under Google Play services or Chromium, or its file name
        // names a Play services dynamite APK; false for an ordinary app frame or a null stack.
        // stack() puts Thread.run first, so the check must look past the first frame.
        assertTrue(VirtualIdentity.shouldExposeHostPackage(stack("com.google.android.gms.common.api.Api", null)));
        assertTrue(VirtualIdentity.shouldExposeHostPackage(stack("org.chromium.content.Foo", null)));
        assertTrue(VirtualIdentity.shouldExposeHostPackage(stack("a.b", ":com.google.android.gms.ads_dynamite@2.apk")));
        assertFalse(VirtualIdentity.shouldExposeHostPackage(stack("com.example.App", "App.java")));
        assertFalse(VirtualIdentity.shouldExposeHostPackage(null));
        // Called from test code, the original package name passed in is returned as is.
        assertEquals("com.example.orig", VirtualIdentity.packageNameForCurrentCaller(app, "com.example.orig"));
    }

    @Test
    public void contextChainFindsSelfPluginAndCycles() {
        // needsHostBaseRepair is false for a plain chain ending at app, and true when the
        // candidate is outer itself, wraps outer, wraps a VirtualPluginContext, or loops.
        Wrapper outer = new Wrapper(app);
        assertFalse(VirtualContextChain.needsHostBaseRepair(outer, new Wrapper(app)));
        assertTrue(VirtualContextChain.needsHostBaseRepair(outer, outer));
        assertTrue(VirtualContextChain.needsHostBaseRepair(outer, new Wrapper(outer)));
        VirtualPluginContext plugin = new VirtualPluginContext(app, null, null, null, null);
        assertTrue(VirtualContextChain.needsHostBaseRepair(outer, new Wrapper(plugin)));
        // A host that wraps a plugin context is replaced by the end of its chain.
        Context host = app.getBaseContext();
        // Wrapping the plugin in another Wrapper does not hide it: the new plugin's base still
        // resolves to app's base context.
        assertSame(host, new VirtualPluginContext(new Wrapper(plugin), null, null, null, null).getBaseContext());
        // a and b wrap each other, a cycle; the base is attached after construction because
        // ContextWrapper refuses a second base.
        Wrapper a = new Wrapper(null);
        Wrapper b = new Wrapper(a);
        a.attach(b);
        assertTrue(VirtualContextChain.needsHostBaseRepair(outer, a));
        // stableBase follows Wrapper, Wrapper, app down to app's base context.
        assertSame(host, VirtualContextChain.stableBase(new Wrapper(new Wrapper(app))));
        Wrapper self = new Wrapper(null);
        // A context that wraps itself is returned as is, as is a in the a/b loop: the walk stops
        // on a cycle rather than looping forever.
        self.attach(self);
        assertSame(self, VirtualContextChain.stableBase(new Wrapper(self)));
        assertSame(a, VirtualContextChain.stableBase(a));
    }

    @Test
    public void smallPolicies() {
        // A ClassNotFoundException nested as a cause is found; with first and second causing each
        // other and no such exception, the search returns false instead of looping forever.
        assertTrue(VirtualInstrumentation.containsClassNotFound(new RuntimeException(new ClassNotFoundException("x"))));
        Exception first = new Exception();
        Exception second = new Exception(first);
        first.initCause(second);
        assertFalse(VirtualInstrumentation.containsClassNotFound(first));
        // No retry for a class in the io.tallerex package; com.example.App is retried.
        assertFalse(VirtualInstrumentation.shouldRetryVirtualApplication("io.tallerex.App"));
        assertTrue(VirtualInstrumentation.shouldRetryVirtualApplication("com.example.App"));

        // Of the cases shown, the action shows only with the first flag true, the second false and
        // a count above zero.
        assertTrue(VirtualProxyStatusPolicy.shouldShowPermissionAction(true, false, 1));
        assertFalse(VirtualProxyStatusPolicy.shouldShowPermissionAction(true, true, 1));
        assertFalse(VirtualProxyStatusPolicy.shouldShowPermissionAction(true, false, 0));
        assertFalse(VirtualProxyStatusPolicy.shouldShowPermissionAction(false, false, 1));
        // Shown when the first or third flag is true while the second is false; hidden when the
        // second is true or all are false.
        assertTrue(VirtualProxyStatusPolicy.shouldShowRestartAction(true, false, false));
        assertTrue(VirtualProxyStatusPolicy.shouldShowRestartAction(false, false, true));
        assertFalse(VirtualProxyStatusPolicy.shouldShowRestartAction(true, true, true));
        assertFalse(VirtualProxyStatusPolicy.shouldShowRestartAction(false, false, false));

        // With the first four flags true and the rest false, all four callbacks are pending in
        // order; the fifth and seventh flags drop onStart and onResume; flags one, two, five and
        // six give none.
        assertEquals(Arrays.asList("onStart", "onPostCreate", "onResume", "onPostResume"),
                VirtualPluginLifecycle.pendingCallbacks(true, true, true, true, false, false, false, false));
        assertEquals(Arrays.asList("onPostCreate", "onPostResume"),
                VirtualPluginLifecycle.pendingCallbacks(true, true, true, true, true, false, true, false));
        assertEquals(Collections.emptyList(),
                VirtualPluginLifecycle.pendingCallbacks(true, true, false, false, true, true, false, false));
    }

    @Test
    public void apkRuntimeAcceptsOnlyRealDexAndExistingApks() throws Exception {
        File dir = app.getFilesDir();
        // isReleasedDexFile reads the header: "dex\n035\0" passes, a changed first byte fails, and
        // a 4-byte file is too short.
        File good = write(new File(dir, "good.dex"), "dex\n035\0rest".getBytes(StandardCharsets.ISO_8859_1));
        File bad = write(new File(dir, "bad.dex"), "dey\n035\0rest".getBytes(StandardCharsets.ISO_8859_1));
        File tiny = write(new File(dir, "tiny.dex"), "dex\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(VirtualApkRuntime.isReleasedDexFile(good));
        assertFalse(VirtualApkRuntime.isReleasedDexFile(bad));
        assertFalse(VirtualApkRuntime.isReleasedDexFile(tiny));
        // makeReleasedDexReadOnly refuses a file that is not a dex.
        assertFalse(VirtualApkRuntime.makeReleasedDexReadOnly(bad));
        assertTrue(VirtualApkRuntime.shouldLoadDynamicDex(good));
        assertFalse(VirtualApkRuntime.shouldLoadDynamicDex(bad));
        // jar, apk and zip archives containing classes.dex are loadable code.
        for (String name : new String[] {"plugin.jar", "extra.apk", "code.zip"}) {
            assertTrue(name, VirtualApkRuntime.shouldLoadDynamicDex(zip(new File(dir, name), "classes.dex")));
        }
        // A downloaded archive without code stays data.
        assertFalse(VirtualApkRuntime.shouldLoadDynamicDex(zip(new File(dir, "download.zip"), "a.txt")));
        // One-byte files with these names are rejected, as is a directory below.
        for (String name : new String[] {".hidden.jar", "decrypted_assets.apk", "dt-flutter-assets-1.zip", "a.txt"}) {
            assertFalse(name, VirtualApkRuntime.shouldLoadDynamicDex(write(new File(dir, name), new byte[1])));
        }
        assertFalse(VirtualApkRuntime.shouldLoadDynamicDex(dir));

        // The APK path points at a file that was never written, so getOrLoad must fail with a
        // message ending in that path.
        CloneInfo missing = new CloneInfo("gone", "com.example.gone", "com.example.gone", "Gone",
                new File(dir, "gone.apk").getPath(), "com.example.gone.Main", new File(dir, "sb").getPath(), 0L);
        try {
            VirtualApkRuntime.getOrLoad(app, missing);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("APK 文件不存在: " + missing.getSourceApkPath(), expected.getMessage());
        }
    }

    @Test
    public void flutterAssetArchivesAreFoundAndRepacked() throws Exception {
        File data = new File(app.getCacheDir(), "pkg");
        File files = new File(data, "files");
        assertTrue(files.mkdirs());
        // Nothing is found while the directory tree is empty.
        assertNull(VirtualFlutterAssetArchive.findAssetArchive(files));
        // The archive sits in app_flutter beside files, not inside it, and is still found from the
        // files directory.
        File released = zip(new File(data, "app_flutter/assets.zip"), "classes.dex", "assets/flutter_assets/kernel_blob.bin", "assets/a.txt");
        assertEquals(released.getCanonicalFile(), VirtualFlutterAssetArchive.findAssetArchive(files));
        // Once a file under files/mf/ak/ast exists, it is returned instead of the one found
        // before.
        File modern = zip(new File(files, "mf/ak/ast"), "assets/flutter_assets/AssetManifest.json");
        assertEquals(modern.getCanonicalFile(), VirtualFlutterAssetArchive.findAssetArchive(files));
        assertTrue(VirtualFlutterAssetArchive.isFlutterAssetArchive(modern));
        // The archive holding classes.dex does not count as a Flutter asset archive, while one
        // with only flutter_assets entries does.
        assertFalse(VirtualFlutterAssetArchive.isFlutterAssetArchive(released));

        File cache = app.getCodeCacheDir();
        // The repacked copy is named dt-flutter-assets- plus 64 lowercase hex characters and
        // .assets, with classes.dex dropped and the asset entries kept in order.
        File repacked = VirtualFlutterAssetArchive.cachedAssets(released, cache, "id");
        assertTrue(repacked.getName().matches("dt-flutter-assets-[0-9a-f]{64}\\.assets"));
        try (ZipFile zip = new ZipFile(repacked)) {
            assertEquals(Arrays.asList("assets/flutter_assets/kernel_blob.bin", "assets/a.txt"),
                    Collections.list(zip.entries()).stream().map(ZipEntry::getName).collect(java.util.stream.Collectors.toList()));
        }
        assertTrue(VirtualFlutterAssetArchive.isFlutterAssetArchive(repacked));
        // A second call with the same archive and id returns the same file.
        assertEquals(repacked, VirtualFlutterAssetArchive.cachedAssets(released, cache, "id"));
        try {
            // An archive without flutter_assets entries makes copyFlutterAssets throw an
            // IOException starting "No Flutter assets".
            VirtualFlutterAssetArchive.copyFlutterAssets(zip(new File(data, "plain.zip"), "assets/a.txt"), new File(cache, "x"));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("No Flutter assets"));
        }
    }

    @Test
    public void nativeLibrariesFollowAbiAndProcessBitness() throws Exception {
        File sandbox = new File(app.getFilesDir(), "native");
        CloneInfo clone = new CloneInfo("n", "com.example.n", "com.example.n", "N", null, null, sandbox.getPath(), 0L);
        // With nothing on disk, sandbox/lib is returned; a fallback passed in is returned instead.
        assertEquals(new File(sandbox, "lib").getAbsolutePath(), VirtualNativeLibraryManager.resolveNativeLibraryDir(clone, null));
        assertEquals("/fallback", VirtualNativeLibraryManager.resolveNativeLibraryDir(clone, "/fallback"));
        // ELF class byte 2 means 64-bit and 1 means 32-bit, so 3 - own gives the other class: own
        // 2 makes foreign 1.
        byte own = (byte) (android.os.Process.is64Bit() ? 2 : 1);
        byte foreign = (byte) (3 - own);
        File dataDir = new File(sandbox, "data/libs");
        // A library matching the process bitness in data/libs makes that directory the answer.
        write(new File(dataDir, "libflutter.so"), elf(own));
        assertEquals(dataDir.getAbsolutePath(), VirtualNativeLibraryManager.resolveNativeLibraryDir(clone, null));
        File otherAbi = new File(sandbox, "lib/other");
        // The test then expects lib/other, whose only library is of the other class, which
        // hasOnlyIncompatibleLibraries reports.
        write(new File(otherAbi, "libflutter.so"), elf(foreign));
        assertEquals(otherAbi.getAbsolutePath(), VirtualNativeLibraryManager.resolveNativeLibraryDir(clone, null));
        assertTrue(VirtualNativeLibraryManager.hasOnlyIncompatibleLibraries(otherAbi));
        assertFalse(VirtualNativeLibraryManager.hasOnlyIncompatibleLibraries(dataDir));
        // Asking for a library by name matches "LIBFLUTTER.so" to libflutter.so and picks
        // data/libs.
        assertEquals(dataDir.getAbsolutePath(),
                VirtualNativeLibraryManager.resolveNativeLibraryDirForLibrary(clone, null, "LIBFLUTTER.so"));
        // A directory named for the device's first supported ABI wins, even though its file is not
        // an ELF.
        File abiDir = new File(sandbox, "lib/" + Build.SUPPORTED_ABIS[0]);
        write(new File(abiDir, "libapp.so"), "not elf".getBytes(StandardCharsets.US_ASCII));
        assertEquals(abiDir.getAbsolutePath(), VirtualNativeLibraryManager.resolveNativeLibraryDir(clone, null));
        // Class 2 matches only when the process is 64-bit.
        assertTrue(VirtualNativeLibraryManager.matchesElfClass((byte) 2, true));
        assertFalse(VirtualNativeLibraryManager.matchesElfClass((byte) 2, false));
    }

    @Test
    public void nativeAbiFollowsDevicePreferenceAcrossSplits() throws Exception {
        // The device prefers arm64-v8a over armeabi-v7a, and each split below carries libraries
        // for just one of them.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        String pkg = "com.example.abi";
        File base = TestApks.build(app.getCacheDir(), pkg, "Abi", pkg + ".Main");
        File split32 = zip(new File(app.getCacheDir(), "split32.apk"), "lib/armeabi-v7a/liba.so");
        File split64 = zip(new File(app.getCacheDir(), "split64.apk"), "lib/arm64-v8a/libb.so");
        File sandbox = new File(app.getFilesDir(), "abi");
        CloneInfo clone = new CloneInfo("abi", pkg, pkg, "Abi", base.getPath(),
                new String[] {split32.getPath(), split64.getPath()}, pkg + ".Main", sandbox.getPath(), 0L);
        try {
            new VirtualApkRuntime(app, clone).load();
            fail();
        } catch (IllegalStateException unsignedApk) {
            // The test APK is unsigned, so the parse after native extraction fails.
        }
        // Extraction ran before the failure and took only the preferred ABI; the 32-bit directory
        // was never created.
        assertTrue(new File(sandbox, "lib/arm64-v8a/libb.so").isFile());
        assertFalse(new File(sandbox, "lib/armeabi-v7a").exists());
    }

    @Test
    public void permissionsMissingForCloneAndTheirNames() throws Exception {
        CloneInfo clone = cloneOf("com.example.perm");
        // The clone requests CAMERA twice and some permissions the host never requests.
        cacheRuntime(clone).packageInfo.requestedPermissions = new String[] {Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Robolectric grants its app every permission, so a stand-in host package holds the grants.
        PackageInfo host = new PackageInfo();
        host.packageName = "com.example.host";
        host.requestedPermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // Only the third entry, ACCESS_FINE_LOCATION, is granted. Missing are CAMERA and
        // RECORD_AUDIO: requested by both, not granted, duplicate dropped. READ_CONTACTS and
        // COARSE_LOCATION are absent from the host's list and not reported.
        host.requestedPermissionsFlags = new int[] {0, 0, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        Shadows.shadowOf(app.getPackageManager()).installPackage(host);
        // Overriding getPackageName makes missingForClone check com.example.host's grants instead
        // of the test app's.
        Context hostContext = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return host.packageName;
            }
        };
        String[] missing = VirtualRuntimePermissions.missingForClone(hostContext, clone);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, missing);
        assertEquals("相机、麦克风", VirtualRuntimePermissions.describe(missing));
        // Known permissions get readable names joined by the enumeration comma; an unknown name
        // such as x.Y is shown as is, and null gives a fixed placeholder.
        assertEquals("照片、位置信息、x.Y", VirtualRuntimePermissions.describe(new String[] {
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_COARSE_LOCATION, "x.Y"}));
        assertEquals("无", VirtualRuntimePermissions.describe(null));
        // A null clone gives an empty array, not null.
        assertEquals(0, VirtualRuntimePermissions.missingForClone(app, null).length);

        assertTrue(VirtualStoragePermission.hasRequiredAccess(app, clone));
        // The settings intent opens all-files access for the host package, as a package: URI.
        Intent settings = VirtualStoragePermission.buildSettingsIntent(app);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + HOST, settings.getDataString());
        String message = VirtualStoragePermission.missingAccessMessage(clone);
        // The message names the clone's package and ends with a fixed closing sentence.
        assertTrue(message.contains("com.example.perm") && message.endsWith("授权后返回这里重新启动分身。"));
    }

    /**
     * Exposes attachBaseContext so tests can set a base after construction, which is how the
     * cycles above are built.
     */
    private static final class Wrapper extends ContextWrapper {
        Wrapper(Context base) {
            super(base);
        }

        void attach(Context base) {
            attachBaseContext(base);
        }
    }

    /**
     * Two frames: a Thread.run frame first, then the one under test.
     */
    private static StackTraceElement[] stack(String className, String fileName) {
        return new StackTraceElement[] {new StackTraceElement("java.lang.Thread", "run", null, 1),
                new StackTraceElement(className, "run", fileName, 1)};
    }

    /**
     * Creates parent directories and overwrites any existing file.
     */
    private static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Eight bytes: the ELF magic, the class byte under test, then fixed header bytes.
     */
    private static byte[] elf(byte elfClass) {
        return new byte[] {0x7f, 'E', 'L', 'F', elfClass, 1, 1, 0};
    }

    /**
     * Each entry holds a single byte, so only entry names and their order matter.
     */
    private static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return file;
    }
}
