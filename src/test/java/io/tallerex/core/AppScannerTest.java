/*
 * Checks AppScanner against APKs built by TestApks and installed through CoreTests. It covers
 * which packages the scan lists and in what order, which launch activity it reports, the source
 * path, and Flutter detection from marker entries inside the APK.
 */
package io.tallerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.tallerex.TestApks;
import io.tallerex.model.AppInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * When extraEntry is given it is added to the built APK before install, and the returned file
     * is the one that was installed.
     */
    private File install(String pkg, String label, String launcher, String aliasTarget, String extraEntry)
            throws Exception {
        File apk = TestApks.build(tmp.getRoot(), pkg, label, launcher);
        if (extraEntry != null) {
            apk = withEntry(apk, extraEntry);
        }
        CoreTests.install(pkg, label, apk, launcher, aliasTarget);
        return apk;
    }

    /**
     * Copies each entry by name into a new archive prefixed extra- and appends the given entry
     * with no data, so only its presence can matter.
     */
    private static File withEntry(File apk, String entry) throws IOException {
        File out = new File(apk.getParent(), "extra-" + apk.getName());
        try (ZipFile in = new ZipFile(apk); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry(entry));
        }
        return out;
    }

    @Test
    public void scanListsThirdPartyLauncherApps() throws Exception {
        // Alpha's alias target .Main is relative and is expected back as com.example.alpha.Main.
        File alphaApk = install("com.example.alpha", "Alpha", "com.example.alpha.Start", ".Main", null);
        install("com.example.beta", "delta", "com.example.beta.Main", null, null);
        // These are the two ways to mark an app as Flutter: a flutter_assets manifest under
        // assets, or libapp.so under lib.
        install("com.example.dart", "Dart", "com.example.dart.Main", null,
                "assets/flutter_assets/AssetManifest.json");
        install("com.example.flutter", "Flutter", "com.example.flutter.Main", null, "lib/x86_64/libapp.so");
        // These three are installed like the rest, yet they must not appear in the result.
        for (String pkg : new String[] {"com.android.settings", "com.google.android.gm", "androidx.demo"}) {
            install(pkg, pkg, pkg + ".Main", null, null);
        }

        // The expected order Alpha, Dart, delta, Flutter is label order ignoring case. With
        // case-sensitive order, the lowercase delta would come last.
        List<AppInfo> apps = new AppScanner(CoreTests.app()).scanInstalledApps();
        List<String> packages = new ArrayList<>();
        for (AppInfo app : apps) {
            packages.add(app.getPackageName());
        }
        // io.tallerex itself is installed with a launcher activity too.
        assertEquals(List.of("com.example.alpha", "com.example.dart", "com.example.beta", "com.example.flutter"),
                packages);
        AppInfo alpha = apps.get(0);
        assertEquals("Alpha", alpha.getAppName());
        assertEquals("com.example.alpha.Main", alpha.getLaunchActivityName());
        assertEquals(alphaApk.getPath(), alpha.getSourceApkPath());
        // Index 1 is Dart and index 3 is Flutter, the two with marker entries. Index 2, beta, has
        // none.
        assertFalse(alpha.isSystemApp() || alpha.isFlutterApp() || apps.get(2).isFlutterApp());
        assertTrue(apps.get(1).isFlutterApp() && apps.get(3).isFlutterApp());
    }

    @Test
    public void getAppInfoResolvesThePackagesLauncher() throws Exception {
        File apk = install("com.example.gamma", "Gamma", "com.example.gamma.Alias", "com.example.gamma.Home", null);
        // Delta's alias target is blank, so its launcher activity com.example.delta.Main is
        // expected instead.
        install("com.example.delta", "Delta", "com.example.delta.Main", " ", null);
        AppScanner scanner = new AppScanner(CoreTests.app());

        AppInfo gamma = scanner.getAppInfo("com.example.gamma");
        assertEquals("Gamma", gamma.getAppName());
        assertEquals(apk.getPath(), gamma.getSourceApkPath());
        assertEquals("com.example.gamma.Home", gamma.getLaunchActivityName());
        assertEquals("com.example.delta.Main", scanner.getAppInfo("com.example.delta").getLaunchActivityName());
        // A package that was never installed yields null rather than an exception.
        assertNull(scanner.getAppInfo("com.example.missing"));
    }
}
