/*
 * Makes Flutter assets reachable through a process's AssetManager by adding an extra asset path
 * through the hidden addAssetPath method, called by reflection. prepare looks for an archive on
 * disk, first at a fixed path under the files directory and otherwise as assets.zip inside any
 * app_ sibling directory. It mounts that archive directly if it holds no code or resource table,
 * and otherwise mounts a repacked copy in the code cache. prepareFromApplication instead zips the
 * flutter_assets tree from an AssetManager that a static method of the application class returns.
 * A weak map from AssetManager to an identity string, locked for each mount, stops one manager
 * from being mounted twice for the same source.
 */
package io.tallerex.runtime;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Mounts released Flutter asset archives into a virtual process's AssetManager. Archives that
 * are not plain asset archives are repacked into a cached archive holding only their assets.
 */
final class VirtualFlutterAssetArchive {
    /**
     * Weak keys let a discarded AssetManager drop out of the map. The value is the identity of the
     * last source mounted into that manager.
     */
    private static final Map<AssetManager, String> MOUNTED = new WeakHashMap<>();

    /**
     * Every failure, including reflection errors and a zero cookie, is logged and swallowed, so
     * the caller always continues.
     */
    static void prepare(Context context, AssetManager assets) {
        try {
            File archive = findAssetArchive(context.getFilesDir().getCanonicalFile());
            if (archive == null) {
                return;
            }
            // Path, size and modification time form the identity, for example
            // path:1048576:<mtime>. Rewriting the archive so its size or timestamp changes causes
            // a new mount and a new cache file.
            String identity = archive.getPath() + ':' + archive.length() + ':' + archive.lastModified();
            synchronized (MOUNTED) {
                if (identity.equals(MOUNTED.get(assets))) {
                    return;
                }
                // An archive that contains resources.arsc or classes.dex is not mounted as it is.
                // A cached copy holding only its assets/ entries is mounted in its place.
                File mounted = isFlutterAssetArchive(archive)
                        ? archive
                        : cachedAssets(archive, context.getCodeCacheDir(), identity);
                Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
                Object result = addAssetPath.invoke(assets, mounted.getAbsolutePath());
                // addAssetPath returns a cookie where 0 means failure, and a result that is not an
                // Integer also counts as failure. In either case the manager is not recorded, so a
                // later call tries again.
                if (!(result instanceof Integer) || (int) result == 0) {
                    throw new IOException(
                            "Unable to mount released Flutter assets: " + archive);
                }
                MOUNTED.put(assets, identity);
                Log.i("VirtualFlutterAssets", "Mounted released Flutter assets: " + archive);
            }
        } catch (Throwable error) {
            Log.w("VirtualFlutterAssets", "Unable to prepare Dt Flutter assets", error);
        }
    }

    /**
     * The fixed path is checked first. Otherwise the app_* siblings of filesDir are checked in
     * listFiles order, which is unsorted, and the first one with a usable assets.zip is returned.
     * Results are made canonical so that symlinked paths give one identity.
     */
    static File findAssetArchive(File filesDir) throws IOException {
        if (filesDir == null) {
            return null;
        }
        File modern = new File(filesDir, "mf/ak/ast");
        if (isFlutterAssetArchiveFile(modern)) {
            return modern.getCanonicalFile();
        }
        File packageData = filesDir.getParentFile();
        if (packageData == null) {
            return null;
        }
        File[] children = packageData.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (!child.isDirectory() || !child.getName().startsWith("app_")) {
                continue;
            }
            File candidate = new File(child, "assets.zip");
            if (isFlutterAssetArchiveFile(candidate)) {
                return candidate.getCanonicalFile();
            }
        }
        return null;
    }

    private static boolean isFlutterAssetArchiveFile(File candidate) {
        // Missing, empty or unreadable files are rejected. Any zip that has a non-empty entry
        // under assets/flutter_assets/ is accepted, even if it also holds code.
        if (candidate == null || !candidate.isFile() || candidate.length() <= 0L) {
            return false;
        }
        try {
            return containsFlutterAssets(candidate);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Looks for a static method on the application class that takes a Context and returns an
     * AssetManager holding Flutter assets, and mounts a copy of those assets into the given manager.
     */
    static void prepareFromApplication(Context context, AssetManager assets, Class<?> applicationClass) {
        if (context == null || assets == null || applicationClass == null) {
            return;
        }
        try {
            // Only static one-argument methods that take a Context and return an AssetManager are
            // tried, in getDeclaredMethods order. A result that is null, is the target manager
            // itself or has no flutter_assets is skipped. The first usable result ends the search
            // whether or not the mount succeeds, and an exception from invoke ends it too.
            for (Method method : applicationClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        || method.getParameterTypes().length != 1
                        || !Context.class.isAssignableFrom(method.getParameterTypes()[0])
                        || !AssetManager.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                method.setAccessible(true);
                AssetManager embedded = (AssetManager) method.invoke(null, context);
                if (embedded == null || embedded == assets || !hasFlutterAssets(embedded)) {
                    continue;
                }
                // The identity depends only on the class name and the files path, not on the asset
                // content. Once the cache file exists it is reused even if the embedded assets
                // later differ.
                String identity = "native:" + applicationClass.getName()
                        + ':' + context.getFilesDir().getAbsolutePath();
                synchronized (MOUNTED) {
                    if (identity.equals(MOUNTED.get(assets))) {
                        return;
                    }
                    File archive = new File(context.getCodeCacheDir(),
                            "native-flutter-assets-" + Integer.toHexString(identity.hashCode())
                                    + ".assets");
                    // Only a missing archive is written. An existing file with this name is
                    // mounted as it stands.
                    if (!archive.isFile()) {
                        copyAssetTree(embedded, archive);
                    }
                    Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
                    Object result = addAssetPath.invoke(assets, archive.getAbsolutePath());
                    if (result instanceof Integer && (int) result != 0) {
                        MOUNTED.put(assets, identity);
                        Log.i("VirtualFlutterAssets", "Mounted native Flutter assets: "
                                + applicationClass.getName());
                    }
                }
                return;
            }
        } catch (Throwable error) {
            Log.w("VirtualFlutterAssets", "Unable to import native Flutter assets", error);
        }
    }

    /**
     * An exception while listing counts as having no assets.
     */
    private static boolean hasFlutterAssets(AssetManager assets) {
        try {
            String[] children = assets.list("flutter_assets");
            return children != null && children.length > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Written to a temp file in the same directory and then moved, so the zip is finished before
     * it takes the fixed name. The temp file is deleted if copying or moving fails.
     */
    private static void copyAssetTree(AssetManager assets, File archive) throws IOException {
        File temporary = File.createTempFile(
                "native-flutter-assets-", ".tmp", archive.getParentFile());
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temporary))) {
                copyAssetTree(assets, "flutter_assets", "assets/flutter_assets", zip);
            }
            Files.move(temporary.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    private static void copyAssetTree(
            AssetManager assets, String source, String target, ZipOutputStream zip) throws IOException {
        // A path whose listing is null or empty is copied as a file under the target name, so
        // flutter_assets/a/b is stored as assets/flutter_assets/a/b in the zip. Child names that
        // contain ../ or a backslash are skipped along with their subtrees.
        String[] children = assets.list(source);
        if (children == null || children.length == 0) {
            zip.putNextEntry(new ZipEntry(target));
            try (InputStream input = assets.open(source)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    zip.write(buffer, 0, count);
                }
            }
            zip.closeEntry();
            return;
        }
        for (String child : children) {
            if (child.contains("../") || child.contains("\\")) {
                continue;
            }
            copyAssetTree(assets, source + '/' + child, target + '/' + child, zip);
        }
    }

    /**
     * The cache name is the 64-character hex SHA-256 of the identity, so each distinct archive
     * state gets its own file. A cached file that still passes isFlutterAssetArchive is returned.
     * One that fails or cannot be read is rebuilt in a temp file in the same directory, then moved
     * atomically over the old name.
     */
    static File cachedAssets(File archive, File cacheDir, String identity) throws IOException {
        String digest;
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            digest = builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        File cached = new File(cacheDir, "dt-flutter-assets-" + digest + ".assets");
        if (cached.isFile()) {
            try {
                if (isFlutterAssetArchive(cached)) {
                    return cached;
                }
            } catch (IOException ignored) {
                // Rebuild an unreadable cached archive.
            }
        }
        File temporary = File.createTempFile("dt-flutter-assets-", ".tmp", cacheDir);
        try {
            copyFlutterAssets(archive, temporary);
            Files.move(temporary.toPath(), cached.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
        return cached;
    }

    /**
     * The first pass throws unless there is a non-empty entry under assets/flutter_assets/, and it
     * runs before destination is opened. The second pass copies every file entry under assets/,
     * not only flutter_assets, and skips names that contain ../ or a backslash. Entries get fresh
     * ZipEntry headers, so their data is compressed again rather than copied raw.
     */
    static void copyFlutterAssets(File source, File destination) throws IOException {
        try (ZipFile input = new ZipFile(source)) {
            boolean hasAssets = false;
            for (Enumeration<? extends ZipEntry> entries = input.entries();
                    entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getSize() > 0L
                        && entry.getName().startsWith("assets/flutter_assets/")) {
                    hasAssets = true;
                    break;
                }
            }
            if (!hasAssets) {
                throw new IOException("No Flutter assets in released archive: " + source);
            }
            try (ZipOutputStream output =
                         new ZipOutputStream(new FileOutputStream(destination))) {
                Enumeration<? extends ZipEntry> entries = input.entries();
                byte[] buffer = new byte[8192];
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.startsWith("assets/")
                            || name.contains("../") || name.contains("\\")) {
                        continue;
                    }
                    output.putNextEntry(new ZipEntry(name));
                    try (InputStream data = input.getInputStream(entry)) {
                        for (int count; (count = data.read(buffer)) != -1; ) {
                            output.write(buffer, 0, count);
                        }
                    }
                    output.closeEntry();
                }
            }
        }
    }

    /**
     * Rejects any zip that has resources.arsc or classes.dex at its top level, so an APK is never
     * mounted directly even if it carries Flutter assets.
     */
    static boolean isFlutterAssetArchive(File archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            if (zip.getEntry("resources.arsc") != null || zip.getEntry("classes.dex") != null) {
                return false;
            }
            return containsFlutterAssets(zip);
        }
    }

    private static boolean containsFlutterAssets(File archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            return containsFlutterAssets(zip);
        }
    }

    /**
     * Directory entries, empty entries and entries of unknown size (getSize returns -1) do not
     * count. The first qualifying entry ends the scan.
     */
    private static boolean containsFlutterAssets(ZipFile zip) {
        for (Enumeration<? extends ZipEntry> entries = zip.entries();
                entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getSize() > 0L
                    && entry.getName().startsWith("assets/flutter_assets/")) {
                return true;
            }
        }
        return false;
    }
}
