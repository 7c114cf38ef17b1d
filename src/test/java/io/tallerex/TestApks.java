/*
 * Writes a manifest into a work directory named after the package, compiles it with aapt against
 * the Debian framework resources, and returns the resulting APK, placed beside that directory.
 */
package io.tallerex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds real APK files for tests with Debian's aapt: a binary manifest (package, label, a
 * launcher activity and any other activities) and no code, which is all that parsing, importing
 * and cloning read.
 */
public final class TestApks {
    private TestApks() {
    }

    /**
     * The label and activity names go into the XML unescaped, so they must not hold quotes,
     * ampersands or angle brackets. Example: dir, com.x, X, com.x.Main yields
     * dir/com.x-src/AndroidManifest.xml and dir/com.x.apk.
     */
    public static File build(File dir, String packageName, String label, String launcherActivity,
            String... otherActivities) throws IOException, InterruptedException {
        File work = new File(dir, packageName + "-src");
        work.mkdirs();
        StringBuilder activities = new StringBuilder()
                .append("<activity android:name=\"").append(launcherActivity).append("\" android:exported=\"true\">")
                .append("<intent-filter><action android:name=\"android.intent.action.MAIN\"/>")
                .append("<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>");
        for (String activity : otherActivities) {
            activities.append("<activity android:name=\"").append(activity).append("\"/>");
        }
        File manifest = new File(work, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\"><application android:label=\"" + label + "\">"
                + activities + "</application></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + ".apk");
        // -f overwrites an APK left by an earlier call, and aapt must be on the PATH.
        Process process = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so a full pipe cannot stall aapt.
        // The output is also kept for the error message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        return apk;
    }
}
