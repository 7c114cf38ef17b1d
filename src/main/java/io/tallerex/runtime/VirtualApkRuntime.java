/*
 * Loads a cloned app's base and split APKs into the host process. It makes them world-readable and
 * read-only, checks the package name, and extracts native libraries for the first supported ABI
 * into the sandbox. It then parses the PackageInfo, redirects its ApplicationInfo paths, builds
 * private Resources and creates a class loader over the APKs. Results are cached per clone id in a
 * static map, keyed by a path/size/mtime signature and guarded by the class lock, so getOrLoad
 * reuses a runtime until an APK changes. After the clone's Application runs,
 * refreshClassLoaderAfterApplication finds dex files the clone released and layers them, plus
 * extra native directories, onto the existing loader.
 */
package io.tallerex.runtime;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VirtualApkRuntime {

    private static final String TAG = "VirtualApkRuntime";
    private static final String NATIVE_LIBRARY_ROOT = "lib";
    private static final String CODE_CACHE = "data/code_cache";
    private static final String PAYLOAD_ASSET_APK = "decrypted_assets.apk";
    /**
     * Clone id to the loaded runtime plus the APK signature it was built from; every read and
     * write happens while holding the VirtualApkRuntime.class lock.
     */
    private static final Map<String, CacheEntry> RUNTIME_CACHE = new HashMap<String, CacheEntry>();
    /**
     * Clone id to the ready signature of the CloneInfo that ensureReady last returned; a matching
     * signature lets ensureReady skip CloneEngine entirely.
     */
    private static final Map<String, String> READY_CLONE_SIGNATURES = new HashMap<String, String>();

    /**
     * Application context, so a runtime never keeps an Activity alive.
     */
    private final Context hostContext;
    private final CloneInfo cloneInfo;
    private final File apkFile;
    private final List<File> apkFiles;
    private final File optimizedDir;
    private final File nativeLibRootDir;

    /**
     * These four stay null until load() runs, or until load() copies them from a matching cache
     * entry.
     */
    private ClassLoader classLoader;
    private PackageInfo packageInfo;
    private Resources resources;
    private File nativeLibraryDir;
    private LoadedRuntime loadedRuntime;

    /**
     * Only derives paths and does no I/O: apkFiles holds the base APK first and then the non-empty
     * splits, code_cache sits under the sandbox data dir, and native libraries go under
     * sandbox/lib.
     */
    public VirtualApkRuntime(Context hostContext, CloneInfo cloneInfo) {
        this.hostContext = hostContext.getApplicationContext();
        this.cloneInfo = cloneInfo;
        this.apkFile = new File(cloneInfo.getSourceApkPath());
        this.apkFiles = buildApkFiles(cloneInfo);
        this.optimizedDir = new File(cloneInfo.getSandboxPath(), CODE_CACHE);
        this.nativeLibRootDir = new File(cloneInfo.getSandboxPath(), NATIVE_LIBRARY_ROOT);
    }

    /**
     * Normalises the clone through ensureReady, then returns the cached runtime unless any APK's
     * path, size or mtime differs from when it was cached; otherwise it loads afresh and replaces
     * the entry. The whole call holds the class lock, which load() re-enters.
     */
    public static synchronized LoadedRuntime getOrLoad(Context hostContext, CloneInfo cloneInfo) throws Exception {
        CloneInfo readyCloneInfo = ensureReady(hostContext, cloneInfo);
        List<File> apkFiles = buildApkFiles(readyCloneInfo);
        CacheEntry cached = RUNTIME_CACHE.get(readyCloneInfo.getId());
        if (cached != null && cached.matches(apkFiles)) {
            return cached.runtime;
        }

        VirtualApkRuntime runtime = new VirtualApkRuntime(hostContext, readyCloneInfo);
        LoadedRuntime loadedRuntime = runtime.load();
        // Keyed by the ready clone's id, which is also the id that later lookups and clearCache
        // use.
        RUNTIME_CACHE.put(readyCloneInfo.getId(), new CacheEntry(runtime.apkFiles, loadedRuntime));
        return loadedRuntime;
    }

    /**
     * Dropping both maps forces the next getOrLoad to re-run CloneEngine preparation and a full
     * load; a null id is ignored.
     */
    public static synchronized void clearCache(String cloneId) {
        if (cloneId != null) {
            RUNTIME_CACHE.remove(cloneId);
            READY_CLONE_SIGNATURES.remove(cloneId);
        }
    }

    /**
     * Finds dex files the clone has written under sandbox/data and adds them to the live class
     * loader through the hidden BaseDexClassLoader.addDexPath. If no files are found, it returns
     * without reflection. The loader must be a BaseDexClassLoader, or the reflective invoke
     * throws.
     */
    static void prepareReleasedDexAfterAttach(CloneInfo cloneInfo, LoadedRuntime loadedRuntime) throws Exception {
        removeInvalidReleasedDex(new File(cloneInfo.getSandboxPath(), "data"));
        List<File> releasedDexFiles = new ArrayList<File>();
        collectReleasedDex(new File(cloneInfo.getSandboxPath(), "data"), releasedDexFiles);
        if (releasedDexFiles.isEmpty()) {
            return;
        }
        // Sorting by absolute path gives a stable dex path order, so the same set of files always
        // produces the same class lookup order.
        Collections.sort(releasedDexFiles, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getAbsolutePath().compareTo(right.getAbsolutePath());
            }
        });
        // Each file is made read-only before it is added, because recent Android releases refuse
        // dynamically loaded code that is still writable for apps that target them. The first
        // failure aborts with an IOException before any path is added.
        for (File dexFile : releasedDexFiles) {
            if (!makeReleasedDexReadOnly(dexFile)) {
                throw new IOException("无法将动态 DEX 设为只读: " + dexFile);
            }
        }
        Method addDexPath = BaseDexClassLoader.class.getDeclaredMethod("addDexPath", String.class);
        addDexPath.setAccessible(true);
        addDexPath.invoke(loadedRuntime.classLoader, joinDexPath(releasedDexFiles));
        Log.i(TAG, "Prepared released dex before Application.onCreate: package="
                + cloneInfo.getOriginalPackageName() + ", files=" + releasedDexFiles.size());
    }

    /**
     * Same scan and read-only pass as the post-attach variant, but nothing is added to a class
     * loader. A null clone or sandbox path returns quietly, and the log line appears only when
     * files were found.
     */
    static void prepareReleasedDexBeforeAttach(CloneInfo cloneInfo) throws IOException {
        if (cloneInfo == null || cloneInfo.getSandboxPath() == null) {
            return;
        }
        removeInvalidReleasedDex(new File(cloneInfo.getSandboxPath(), "data"));
        List<File> releasedDexFiles = new ArrayList<File>();
        collectReleasedDex(new File(cloneInfo.getSandboxPath(), "data"), releasedDexFiles);
        Collections.sort(releasedDexFiles, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getAbsolutePath().compareTo(right.getAbsolutePath());
            }
        });
        for (File dexFile : releasedDexFiles) {
            if (!makeReleasedDexReadOnly(dexFile)) {
                throw new IOException("无法在 Application.attachBaseContext 前将动态 DEX 设为只读: " + dexFile);
            }
        }
        if (!releasedDexFiles.isEmpty()) {
            Log.i(TAG, "Prepared released dex before Application.attachBaseContext: package="
                    + cloneInfo.getOriginalPackageName() + ", files=" + releasedDexFiles.size());
        }
    }

    /**
     * Returns true only when the file carries a dex header, all three java.io permission changes
     * report success and canWrite() is false afterwards. Any exception gives false. The chmod to
     * 0444 is best effort, and its failure is ignored because the final canWrite() check decides
     * the result.
     */
    static boolean makeReleasedDexReadOnly(File dexFile) {
        if (dexFile == null || !dexFile.isFile()) {
            return false;
        }
        try {
            if (!isReleasedDexFile(dexFile)) {
                return false;
            }
            // setReadable(true, false) grants read to everyone, and the two setWritable calls
            // clear write first for the owner and then for everyone.
            boolean readable = dexFile.setReadable(true, false);
            boolean ownerWritable = dexFile.setWritable(false, true);
            boolean generallyWritable = dexFile.setWritable(false, false);
            try {
                android.system.Os.chmod(dexFile.getAbsolutePath(), 0444);
            } catch (Throwable ignored) {
            }
            return readable && ownerWritable && generallyWritable && !dexFile.canWrite();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the tree depth-first and appends dex files that pass isReleasedDexFile; an unreadable
     * directory (listFiles null) contributes nothing.
     */
    private static void collectReleasedDex(File root, List<File> result) throws IOException {
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        String rootPath = root.getCanonicalPath();
        for (File file : files) {
            // Skip entries whose canonical path leaves the directory (e.g. symlinks).
            String path = file.getCanonicalPath();
            // The comparison uses the canonical root plus the entry's own name, so a symlinked
            // subdirectory is also not descended into. For example, /s/data/a.dex passes, while a
            // link resolving to /other/a.dex is dropped.
            if (!path.equals(rootPath + File.separator + file.getName())) {
                continue;
            }
            if (file.isDirectory()) {
                collectReleasedDex(file, result);
            } else if (isReleasedDexFile(file)) {
                result.add(file);
            }
        }
    }

    /**
     * Needs a name ending in ".dex" (case-sensitive here) and a first 8 bytes matching the dex
     * file magic: "dex\n", three ASCII digits of version, then NUL. A short file, or a single read
     * returning fewer than 8 bytes, gives false.
     */
    static boolean isReleasedDexFile(File file) throws IOException {
        if (!file.isFile() || !file.getName().endsWith(".dex")) {
            return false;
        }
        byte[] header = new byte[8];
        try (FileInputStream input = new FileInputStream(file)) {
            return input.read(header) == 8
                    && header[0] == 'd'
                    && header[1] == 'e'
                    && header[2] == 'x'
                    && header[3] == '\n'
                    && header[4] == '0'
                    && header[5] >= '0' && header[5] <= '9'
                    && header[6] >= '0' && header[6] <= '9'
                    && header[7] == 0;
        }
    }

    /**
     * A "*.dex" file must carry a valid dex header; other containers must be
     * archives that hold a classes.dex.
     */
    static boolean isUsableDynamicDexFile(File file) throws IOException {
        // Null and non-regular files are rejected before any name or content check.
        if (file == null || !file.isFile()) {
            return false;
        }
        // The lower-cased name decides the branch, so "A.DEX" takes the dex branch here, but
        // isReleasedDexFile still checks the original name.
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".dex")) {
            return isReleasedDexFile(file);
        }
        // Non-.dex names must be .jar/.apk/.zip and must not be the payload asset APK or a
        // dt-flutter-assets- file.
        if (!isDexContainer(file)) {
            return false;
        }
        // Opening a non-zip file throws, and that exception propagates to the caller;
        // shouldLoadDynamicDex turns it into false.
        try (ZipFile zipFile = new ZipFile(file)) {
            return zipFile.getEntry("classes.dex") != null;
        }
    }

    /**
     * Adds dex files and native library directories released by the clone at
     * runtime to its class loader.
     */
    public static synchronized void refreshClassLoaderAfterApplication(
            Context context,
            CloneInfo cloneInfo,
            LoadedRuntime loadedRuntime) {
        // Does nothing when any argument is null, so callers may pass partially initialised state.
        if (context == null || cloneInfo == null || loadedRuntime == null) {
            return;
        }
        // Re-validates the clone so the APK list matches whatever CloneEngine last prepared;
        // usually this hits ensureReady's signature fast path.
        cloneInfo = ensureReady(context, cloneInfo);
        try {
            List<File> baseApkFiles = buildApkFiles(cloneInfo);
            // Seeded with the base and split paths so the scans never add an APK a second time.
            Set<String> knownPaths = new HashSet<String>();
            for (File file : baseApkFiles) {
                knownPaths.add(file.getAbsolutePath());
            }
            // The scans append what they find to baseApkFiles, so from here on that list holds the
            // APKs followed by every dynamic dex container found in the sandbox and host data
            // directories.
            collectDynamicDexFiles(new File(cloneInfo.getSandboxPath()), baseApkFiles, knownPaths);

            // The parent of getFilesDir() is the context's data directory, and the three app_*
            // folders are named the way Context.getDir names its directories.
            File dataRoot = context.getFilesDir() == null
                    ? null
                    : context.getFilesDir().getParentFile();
            if (dataRoot != null) {
                collectDynamicDexFiles(new File(dataRoot, "app_payload_odex"), baseApkFiles, knownPaths);
                collectDynamicDexFiles(new File(dataRoot, "app_dex"), baseApkFiles, knownPaths);
                collectDynamicDexFiles(new File(dataRoot, "app_odex"), baseApkFiles, knownPaths);
            }

            File optimizedDirectory = new File(cloneInfo.getSandboxPath(), CODE_CACHE);
            ensureDir(optimizedDirectory);
            // Starts from the native dir recorded in PackageInfo, or falls back to sandbox/lib
            // when that is blank, and asks the manager which directory to use for libflutter.so.
            String existingNativeDir = loadedRuntime.packageInfo.applicationInfo == null
                    ? null
                    : loadedRuntime.packageInfo.applicationInfo.nativeLibraryDir;
            String resolvedNativeDir = VirtualNativeLibraryManager.resolveNativeLibraryDirForLibrary(
                    cloneInfo,
                    existingNativeDir == null || existingNativeDir.trim().isEmpty()
                            ? new File(cloneInfo.getSandboxPath(), NATIVE_LIBRARY_ROOT).getAbsolutePath()
                            : existingNativeDir,
                    "libflutter.so");
            // Merges the resolved directory with every sandbox lib or data directory that holds a
            // library compatible with this process.
            String nativeLibraryPath = buildNativeLibraryPath(cloneInfo, resolvedNativeDir);
            // The signature covers the APKs plus the dynamic dex found now; equality with the
            // stored value means no dex has appeared, changed or vanished since load or the last
            // refresh.
            String baseSignature = CacheEntry.buildSignature(baseApkFiles);
            // A clone counts as Flutter when libflutter.so or libdartjni.so exists anywhere under
            // sandbox/lib or sandbox/data, matched by file name ignoring case.
            boolean nativeFlutterClone = containsNativeLibrary(cloneInfo, "libflutter.so")
                    || containsNativeLibrary(cloneInfo, "libdartjni.so");
            // With an unchanged class path, only Flutter clones get work done, namely extra native
            // directories on the existing loader. Other clones return with the loader untouched.
            if (baseSignature.equals(loadedRuntime.classPathSignature)) {
                if (nativeFlutterClone) {
                    appendNativeLibraryPath(loadedRuntime.classLoader, nativeLibraryPath);
                    updateNativeLibraryMetadata(loadedRuntime, cloneInfo);
                    Log.i(TAG, "Native Flutter path refreshed without dex changes: clone="
                            + cloneInfo.getOriginalPackageName()
                            + ", native=" + nativeLibraryPath);
                }
                return;
            }
            // Overlay files are the entries that are neither the base APK nor a listed split.
            // Example: base /s/base.apk, split /s/s1.apk and scanned /s/data/p.dex give overlay
            // [p.dex].
            List<File> overlayFiles = new ArrayList<File>();
            for (File candidate : baseApkFiles) {
                if (!knownBasePath(candidate, cloneInfo)) {
                    overlayFiles.add(candidate);
                }
            }
            // A signature change without dynamic dex means only the APK files' size or mtime
            // moved; the new signature is recorded so the next call takes the unchanged path.
            if (overlayFiles.isEmpty()) {
                updateNativeLibraryMetadata(loadedRuntime, cloneInfo);
                loadedRuntime.classPathSignature = baseSignature;
                Log.i(TAG, "No dynamic dex found after Application.onCreate: clone="
                        + cloneInfo.getOriginalPackageName());
                return;
            }
            // Called with hasDynamicDex true, so this branch is taken exactly for Flutter clones.
            if (shouldUseDynamicDexOverlay(nativeFlutterClone, true)) {
                // A new DexClassLoader child over the overlay, with the old loader as parent, uses
                // parent-first delegation. Classes already reachable keep their original
                // definitions, and the overlay only supplies new ones.
                if (containsNativeLibraryInApkFiles(buildApkFiles(cloneInfo), "libflutter.so")) {
                    loadedRuntime.classLoader = new DexClassLoader(
                            joinDexPath(overlayFiles),
                            optimizedDirectory.getAbsolutePath(),
                            nativeLibraryPath,
                            loadedRuntime.classLoader);
                    Log.i(TAG, "Added dynamic dex overlay: clone="
                            + cloneInfo.getOriginalPackageName()
                            + ", files=" + joinDexPath(overlayFiles));
                } else {
                    // When libflutter.so is not packaged under lib/ in any APK, the native path is
                    // also pushed into the old loader, so libraries loaded through classes defined
                    // there can be found.
                    appendNativeLibraryPath(loadedRuntime.classLoader, nativeLibraryPath);
                    loadedRuntime.classLoader = new DexClassLoader(
                            joinDexPath(overlayFiles),
                            optimizedDirectory.getAbsolutePath(),
                            nativeLibraryPath,
                            loadedRuntime.classLoader);
                    Log.i(TAG, "Added protected Flutter dex/native paths: clone="
                            + cloneInfo.getOriginalPackageName()
                            + ", native=" + nativeLibraryPath);
                }
            } else {
                // For non-Flutter clones a fresh VirtualClassLoader spans the APKs plus all
                // dynamic dex, and it is parented to the previous loader.
                loadedRuntime.classLoader = VirtualClassLoader.create(
                        joinDexPath(baseApkFiles),
                        optimizedDirectory.getAbsolutePath(),
                        nativeLibraryPath,
                        loadedRuntime.classLoader,
                        false,
                        VirtualWebViewCompatibility.prepare(context));
            }
            // Signature and metadata are written only after the loader swap succeeds, so a failure
            // leaves the old signature and the next call tries again.
            updateNativeLibraryMetadata(loadedRuntime, cloneInfo);
            loadedRuntime.classPathSignature = baseSignature;
        } catch (Throwable error) {
            // Every failure is logged and swallowed; the runtime then keeps whatever loader it had
            // before.
            Log.e(TAG, "Unable to refresh class loader after Application.onCreate", error);
        }
    }

    /**
     * Resolves the libflutter.so directory from the current nativeLibraryDir and writes it into
     * the app's ApplicationInfo and into each activity's ApplicationInfo. It is a no-op when info
     * is missing or the result is blank.
     */
    private static void updateNativeLibraryMetadata(LoadedRuntime loadedRuntime, CloneInfo cloneInfo) {
        if (loadedRuntime == null
                || loadedRuntime.packageInfo == null
                || loadedRuntime.packageInfo.applicationInfo == null) {
            return;
        }
        String resolvedDir = VirtualNativeLibraryManager.resolveNativeLibraryDirForLibrary(
                cloneInfo,
                loadedRuntime.packageInfo.applicationInfo.nativeLibraryDir,
                "libflutter.so");
        if (resolvedDir == null || resolvedDir.trim().isEmpty()) {
            return;
        }
        loadedRuntime.packageInfo.applicationInfo.nativeLibraryDir = resolvedDir;
        if (loadedRuntime.packageInfo.activities != null) {
            for (ActivityInfo activityInfo : loadedRuntime.packageInfo.activities) {
                if (activityInfo != null && activityInfo.applicationInfo != null) {
                    activityInfo.applicationInfo.nativeLibraryDir = resolvedDir;
                }
            }
        }
        Log.i(TAG, "Resolved native library directory: " + resolvedDir);
    }

    /**
     * Matches by absolute rather than canonical path, so only an identical spelling of the base or
     * a split path counts as known.
     */
    private static boolean knownBasePath(File file, CloneInfo cloneInfo) {
        if (file == null || cloneInfo == null) {
            return false;
        }
        if (file.getAbsolutePath().equals(new File(cloneInfo.getSourceApkPath()).getAbsolutePath())) {
            return true;
        }
        String[] splitApkPaths = cloneInfo.getSplitApkPaths();
        if (splitApkPaths != null) {
            for (String path : splitApkPaths) {
                if (path != null && file.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the input unchanged on null arguments, on a matching cached signature, when
     * CloneEngine returns null, or when it throws. Only a successful preparation with a computable
     * signature is remembered, so failures are retried on every call.
     */
    static CloneInfo ensureReady(Context context, CloneInfo cloneInfo) {
        if (context == null || cloneInfo == null) {
            return cloneInfo;
        }
        String readySignature = buildReadySignature(cloneInfo);
        if (readySignature != null && readySignature.equals(READY_CLONE_SIGNATURES.get(cloneInfo.getId()))) {
            return cloneInfo;
        }
        try {
            CloneInfo readyCloneInfo = CloneEngine.getInstance(context).ensureCloneApksReady(cloneInfo);
            if (readyCloneInfo == null) {
                return cloneInfo;
            }
            String readyCloneSignature = buildReadySignature(readyCloneInfo);
            if (readyCloneSignature != null) {
                // Stored under the returned clone's id, which is the id getOrLoad later uses for
                // the runtime cache.
                READY_CLONE_SIGNATURES.put(readyCloneInfo.getId(), readyCloneSignature);
            }
            return readyCloneInfo;
        } catch (Throwable throwable) {
            return cloneInfo;
        }
    }

    /**
     * Concatenates the launch activity name with path:length:mtime for the base APK and each
     * non-blank split. Example: "com.a.Main|/s/base.apk:1024:5000|". The result is null when the
     * id or source path is missing or any listed APK is absent or empty, and a null signature
     * never matches, so CloneEngine runs every time.
     */
    private static String buildReadySignature(CloneInfo cloneInfo) {
        if (cloneInfo == null
                || cloneInfo.getId() == null
                || cloneInfo.getSourceApkPath() == null
                || cloneInfo.getSourceApkPath().trim().isEmpty()) {
            return null;
        }
        StringBuilder signature = new StringBuilder();
        signature.append(cloneInfo.getLaunchActivityName()).append('|');
        if (!appendExistingFileSignature(signature, new File(cloneInfo.getSourceApkPath()))) {
            return null;
        }
        String[] splitApkPaths = cloneInfo.getSplitApkPaths();
        if (splitApkPaths != null) {
            for (String path : splitApkPaths) {
                if (path == null || path.trim().isEmpty()) {
                    continue;
                }
                if (!appendExistingFileSignature(signature, new File(path))) {
                    return null;
                }
            }
        }
        return signature.toString();
    }

    /**
     * Rejects missing, non-regular or zero-length files, so an APK still being written as empty
     * cannot be treated as ready.
     */
    private static boolean appendExistingFileSignature(StringBuilder signature, File file) {
        if (file == null || !file.exists() || !file.isFile() || file.length() <= 0L) {
            return false;
        }
        signature.append(file.getAbsolutePath()).append(':')
                .append(file.length()).append(':')
                .append(file.lastModified()).append('|');
        return true;
    }

    public LoadedRuntime load() throws Exception {
        // Per-instance fast path; a second call on the same object never touches the cache or
        // disk.
        if (loadedRuntime != null) {
            return loadedRuntime;
        }
        // When called from getOrLoad the class lock is already held, and re-entering it here is
        // allowed.
        synchronized (VirtualApkRuntime.class) {
            CacheEntry cached = RUNTIME_CACHE.get(cloneInfo.getId());
            if (cached != null && cached.matches(apkFiles)) {
                // A cache hit copies the shared state but leaves nativeLibraryDir null, since
                // extraction is skipped.
                loadedRuntime = cached.runtime;
                packageInfo = loadedRuntime.packageInfo;
                resources = loadedRuntime.resources;
                classLoader = loadedRuntime.classLoader;
                return loadedRuntime;
            }
        }
        // Every APK must exist and end up readable by all and writable by none, otherwise load
        // fails before any parsing.
        for (File file : apkFiles) {
            ensureReadableReadonly(file);
        }
        // A cheap flags-0 parse confirms the package name before native libraries are extracted.
        ensureArchiveMatchesClone();
        ensureDir(optimizedDir);
        // Extraction happens before the class loader is built because its native search path must
        // already contain the libraries.
        nativeLibraryDir = prepareNativeLibraries();

        // Only the base APK is parsed, with component, permission, signature and metadata flags
        // requested together.
        packageInfo = hostContext.getPackageManager().getPackageArchiveInfo(
                apkFile.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SERVICES
                        | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_PROVIDERS
                        | PackageManager.GET_PERMISSIONS
                        | PackageManager.GET_SIGNATURES
                        | PackageManager.GET_META_DATA
                        | PackageManager.GET_SIGNING_CERTIFICATES
        );
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            throw new IllegalStateException("无法解析 APK 包信息");
        }
        if (!cloneInfo.getOriginalPackageName().equals(packageInfo.packageName)) {
            throw new IllegalStateException("克隆 APK 包名不匹配: expected="
                    + cloneInfo.getOriginalPackageName()
                    + ", actual=" + packageInfo.packageName
                    + ", apk=" + apkFile.getAbsolutePath());
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // A blank ApplicationInfo packageName is filled from PackageInfo so later path and
        // compatibility steps see a name.
        if (applicationInfo.packageName == null || applicationInfo.packageName.trim().isEmpty()) {
            applicationInfo.packageName = packageInfo.packageName;
        }
        applicationInfo.processName = cloneInfo.getOriginalPackageName();
        // dataDir and nativeLibraryDir are assigned after applyTo, so these sandbox values win
        // over anything applyTo set, and sanitize then sees the final paths.
        VirtualApkPaths.applyTo(hostContext, cloneInfo, applicationInfo);
        applicationInfo.dataDir = new File(cloneInfo.getSandboxPath(), "data").getAbsolutePath();
        applicationInfo.nativeLibraryDir = nativeLibraryDir.getAbsolutePath();
        VirtualApplicationInfoCompat.sanitize(hostContext, applicationInfo);
        VirtualApplicationInfoCompat.configureFlutterRenderer(applicationInfo);
        if (packageInfo.activities != null) {
            for (ActivityInfo activityInfo : packageInfo.activities) {
                VirtualApplicationInfoCompat.configureFlutterRenderer(activityInfo);
            }
        }

        // Resources span every APK so split resources resolve; a null result or null AssetManager
        // aborts the load.
        resources = createIsolatedResources(hostContext, apkFiles);
        if (resources == null || resources.getAssets() == null) {
            throw new IllegalStateException("无法创建分身独立资源: " + applicationInfo.packageName);
        }
        Log.i(TAG, "Loaded isolated resources: package=" + applicationInfo.packageName
                + ", apk=" + applicationInfo.sourceDir);

        // The dex path lists existing APKs in base-then-split order, and the host's class loader
        // is the parent.
        classLoader = VirtualClassLoader.create(
                buildDexPath(),
                optimizedDir.getAbsolutePath(),
                buildNativeLibraryPath(cloneInfo, nativeLibraryDir.getAbsolutePath()),
                hostContext.getClassLoader(),
                VirtualWebViewCompatibility.prepare(hostContext)
        );
        // The stored signature is what refreshClassLoaderAfterApplication compares against to
        // detect newly released dex.
        loadedRuntime = new LoadedRuntime(packageInfo, resources, classLoader,
                CacheEntry.buildSignature(apkFiles));
        synchronized (VirtualApkRuntime.class) {
            RUNTIME_CACHE.put(cloneInfo.getId(), new CacheEntry(apkFiles, loadedRuntime));
        }
        return loadedRuntime;
    }

    /**
     * Builds an AssetManager through its no-arg constructor and the hidden addAssetPath method, so
     * these resources never mix with the host's. A zero cookie means the path was not added and
     * aborts. Non-files are skipped, but at least one APK must mount. Display metrics and
     * configuration come from the host so the resources match the current screen.
     */
    private Resources createIsolatedResources(Context context, List<File> apkFiles) throws Exception {
        AssetManager assetManager = AssetManager.class.newInstance();
        Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
        boolean loadedAnyAsset = false;
        for (File apkFile : apkFiles) {
            if (apkFile == null || !apkFile.isFile()) {
                continue;
            }
            int cookie = (Integer) addAssetPath.invoke(assetManager, apkFile.getAbsolutePath());
            if (cookie == 0) {
                throw new IllegalStateException("无法挂载分身资源: " + apkFile.getAbsolutePath());
            }
            loadedAnyAsset = true;
        }
        if (!loadedAnyAsset) {
            throw new IllegalStateException("分身 APK 资源文件为空");
        }
        Resources hostResources = context.getResources();
        return new Resources(
                assetManager,
                hostResources.getDisplayMetrics(),
                hostResources.getConfiguration()
        );
    }

    /**
     * RuntimeExceptions, including this method's own mismatch errors, are rethrown unchanged; any
     * checked error or Error is wrapped with the APK path.
     */
    private void ensureArchiveMatchesClone() {
        try {
            PackageInfo archiveInfo = hostContext.getPackageManager()
                    .getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (archiveInfo == null) {
                throw new IllegalStateException("无法解析克隆 APK: " + apkFile.getAbsolutePath());
            }
            if (!cloneInfo.getOriginalPackageName().equals(archiveInfo.packageName)) {
                throw new IllegalStateException("克隆 APK 来源错误: expected="
                        + cloneInfo.getOriginalPackageName()
                        + ", actual=" + archiveInfo.packageName
                        + ", apk=" + apkFile.getAbsolutePath());
            }
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        } catch (Throwable throwable) {
            throw new IllegalStateException("校验克隆 APK 失败: " + apkFile.getAbsolutePath(), throwable);
        }
    }

    /**
     * Reports through a status string instead of throwing. It loads the launch activity class and
     * checks that it extends Activity, but creates no instance.
     */
    public String loadEntryClass() {
        try {
            ensureLoaded();
            String activityName = cloneInfo.getLaunchActivityName();
            if (activityName == null || activityName.trim().isEmpty()) {
                return "未找到入口 Activity";
            }
            Class<?> entryClass = classLoader.loadClass(activityName);
            if (!android.app.Activity.class.isAssignableFrom(entryClass)) {
                return "入口类不是 Activity: " + activityName;
            }
            return "入口 Activity 已加载: " + activityName;
        } catch (Throwable throwable) {
            return "入口 Activity 加载失败: " + throwable.getClass().getSimpleName() + readableMessage(throwable);
        }
    }

    /**
     * Like loadEntryClass, but also calls the no-arg constructor. The object is discarded after
     * its class name is read, so no lifecycle method runs.
     */
    public String createEntryInstance() {
        try {
            ensureLoaded();
            String activityName = cloneInfo.getLaunchActivityName();
            if (activityName == null || activityName.trim().isEmpty()) {
                return "未找到入口 Activity";
            }
            Class<?> entryClass = classLoader.loadClass(activityName);
            if (!android.app.Activity.class.isAssignableFrom(entryClass)) {
                return "入口类不是 Activity: " + activityName;
            }
            Object activity = entryClass.getDeclaredConstructor().newInstance();
            return "已创建入口 Activity 实例: " + activity.getClass().getName()
                    + "\n下一步需要接入 Instrumentation/AMS 代理后才能真正显示它的界面。";
        } catch (Throwable throwable) {
            return "入口 Activity 实例创建失败: " + throwable.getClass().getSimpleName() + readableMessage(throwable);
        }
    }

    /**
     * Any missing piece of state triggers a full load(), which may itself return the cached
     * runtime.
     */
    private void ensureLoaded() throws Exception {
        if (classLoader == null || packageInfo == null || resources == null) {
            load();
        }
    }

    /**
     * setWritable(false, false) clears write for everyone including the owner; either call failing
     * aborts the load.
     */
    private static void ensureReadableReadonly(File file) {
        if (!file.exists()) {
            throw new IllegalStateException("APK 文件不存在: " + file.getAbsolutePath());
        }
        if (!file.setReadable(true, false)) {
            throw new IllegalStateException("无法设置 APK 可读: " + file.getAbsolutePath());
        }
        if (!file.setWritable(false, false)) {
            throw new IllegalStateException("无法设置 APK 只读: " + file.getAbsolutePath());
        }
    }

    private static void ensureDir(File dir) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new IllegalStateException("无法创建目录: " + dir.getAbsolutePath());
        }
    }

    /**
     * Returns sandbox/lib when no APK carries a .so for any supported ABI, and otherwise returns
     * sandbox/lib/<abi> after extracting into it.
     */
    private File prepareNativeLibraries() throws IOException {
        ensureDir(nativeLibRootDir);
        String selectedAbi = selectApkAbi();
        if (selectedAbi == null) {
            return nativeLibRootDir;
        }
        File abiDir = new File(nativeLibRootDir, selectedAbi);
        ensureDir(abiDir);
        VirtualNativeLibraryManager.prepareNativeDirectory(nativeLibRootDir);
        VirtualNativeLibraryManager.prepareNativeDirectory(abiDir);
        extractNativeLibraries(selectedAbi, abiDir);
        return abiDir;
    }

    /**
     * ABIs are checked in device preference order, each across all APKs in list order.
     * Example: base with only armeabi-v7a and a split with arm64-v8a gives arm64-v8a.
     */
    private String selectApkAbi() throws IOException {
        // An APK that cannot be opened as a zip throws IOException out of load.
        for (String abi : Build.SUPPORTED_ABIS) {
            for (File apk : apkFiles) {
                try (ZipFile zipFile = new ZipFile(apk)) {
                    if (containsNativeLibraries(zipFile, abi)) {
                        return abi;
                    }
                }
            }
        }
        return null;
    }

    private boolean containsNativeLibraries(ZipFile zipFile, String abi) {
        // The prefix also matches nested paths, such as lib/arm64-v8a/sub/x.so.
        String prefix = "lib/" + abi + "/";
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith(prefix) && entry.getName().endsWith(".so")) {
                return true;
            }
        }
        return false;
    }

    private void extractNativeLibraries(String abi, File targetDir) throws IOException {
        String prefix = "lib/" + abi + "/";
        // The trailing separator stops a sibling such as ".../arm64-v8a2/" from passing the prefix
        // test.
        String targetRootPath = targetDir.getCanonicalPath() + File.separator;
        for (File apk : apkFiles) {
            try (ZipFile zipFile = new ZipFile(apk)) {
                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix) || !entry.getName().endsWith(".so")) {
                        continue;
                    }
                    String libName = entry.getName().substring(prefix.length());
                    File targetLib = new File(targetDir, libName);
                    // Entries whose resolved path leaves the target are skipped. Example:
                    // lib/arm64-v8a/../../x.so resolves outside and is logged instead of written.
                    if (!targetLib.getCanonicalPath().startsWith(targetRootPath)) {
                        Log.w(TAG, "Skipping native library entry outside target directory: " + entry.getName());
                        continue;
                    }
                    // A file whose length equals the entry's uncompressed size is reused; when the
                    // zip does not record a size, getSize returns -1 and the file is always
                    // recopied.
                    if (targetLib.exists() && targetLib.length() == entry.getSize()) {
                        markNativeLibraryReadable(targetLib);
                        continue;
                    }
                    copyZipEntry(zipFile, entry, targetLib);
                    markNativeLibraryReadable(targetLib);
                }
            }
        }
    }

    /**
     * The base APK is always first; null or empty split paths are dropped, while blank but
     * non-empty ones are kept.
     */
    private static List<File> buildApkFiles(CloneInfo cloneInfo) {
        List<File> files = new ArrayList<File>();
        files.add(new File(cloneInfo.getSourceApkPath()));
        String[] splitApkPaths = cloneInfo.getSplitApkPaths();
        if (splitApkPaths != null) {
            for (String splitApkPath : splitApkPaths) {
                if (splitApkPath != null && !splitApkPath.isEmpty()) {
                    files.add(new File(splitApkPath));
                }
            }
        }
        return files;
    }

    /**
     * Depth-first scan that follows directories without a symlink check. It marks every accepted
     * container world-readable and non-writable as a best effort, and appends it only if its
     * absolute path was not seen before.
     */
    private static void collectDynamicDexFiles(File root, List<File> result, Set<String> loadedPaths) {
        if (root == null || !root.exists()) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectDynamicDexFiles(file, result, loadedPaths);
                continue;
            }
            if (!shouldLoadDynamicDex(file)) {
                continue;
            }
            try {
                file.setReadable(true, false);
                file.setWritable(false, false);
            } catch (Throwable ignored) {
            }
            if (loadedPaths.add(file.getAbsolutePath())) {
                result.add(file);
            }
        }
    }

    /**
     * Case-insensitive name test that accepts .dex/.jar/.apk/.zip but excludes the payload asset
     * APK and dt-flutter-assets- files.
     */
    private static boolean isDexContainer(File file) {
        String lower = file.getName().toLowerCase(Locale.US);
        return !PAYLOAD_ASSET_APK.equals(lower)
                && !lower.startsWith("dt-flutter-assets-")
                && (lower.endsWith(".dex")
                || lower.endsWith(".jar")
                || lower.endsWith(".apk")
                || lower.endsWith(".zip"));
    }

    /**
     * Hidden names, directories and non-container names are rejected. A read error while checking
     * the header or the archive also gives false.
     */
    static boolean shouldLoadDynamicDex(File file) {
        // Name-based rejection comes first, so hidden files and unsupported extensions are never
        // opened.
        if (file == null
                || file.isDirectory()
                || file.getName().toLowerCase(Locale.US).startsWith(".")
                || !isDexContainer(file)) {
            return false;
        }
        try {
            return isUsableDynamicDexFile(file);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Looks for the named file anywhere under sandbox/lib or sandbox/data, ignoring case; null or
     * blank names give false.
     */
    private static boolean containsNativeLibrary(CloneInfo cloneInfo, String libraryName) {
        if (cloneInfo == null
                || cloneInfo.getSandboxPath() == null
                || libraryName == null
                || libraryName.trim().isEmpty()) {
            return false;
        }
        return containsNativeLibrary(new File(cloneInfo.getSandboxPath(), NATIVE_LIBRARY_ROOT), libraryName)
                || containsNativeLibrary(new File(cloneInfo.getSandboxPath(), "data"), libraryName);
    }

    private static boolean containsNativeLibrary(File root, String libraryName) {
        if (root == null || !root.exists() || !root.isDirectory()) {
            return false;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (containsNativeLibrary(file, libraryName)) {
                    return true;
                }
            } else if (libraryName.equalsIgnoreCase(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any lib/<abi>/<name> entry regardless of ABI. APKs that are missing or fail to open
     * are skipped rather than reported.
     */
    private static boolean containsNativeLibraryInApkFiles(List<File> apkFiles, String libraryName) {
        if (apkFiles == null || libraryName == null) {
            return false;
        }
        for (File apkFile : apkFiles) {
            if (apkFile == null || !apkFile.exists() || !apkFile.isFile()) {
                continue;
            }
            try (ZipFile zipFile = new ZipFile(apkFile)) {
                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    if (!entry.isDirectory()
                            && entry.getName().startsWith("lib/")
                            && entry.getName().endsWith("/" + libraryName)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Builds a throwaway PathClassLoader with an empty dex path so the platform parses the native
     * path into its internal element objects. Those elements are then appended to the target
     * loader's hidden DexPathList fields. Existing directories stay first in search order, and any
     * missing field or reflection failure leaves the loader unchanged.
     */
    private static void appendNativeLibraryPath(ClassLoader classLoader, String nativeLibraryPath) {
        if (classLoader == null
                || nativeLibraryPath == null
                || nativeLibraryPath.trim().isEmpty()) {
            return;
        }
        try {
            PathClassLoader nativeProbeLoader = new PathClassLoader("", nativeLibraryPath, classLoader.getParent());
            Object targetPathList = getFieldValue(classLoader, "pathList");
            Object probePathList = getFieldValue(nativeProbeLoader, "pathList");
            if (targetPathList == null || probePathList == null) {
                return;
            }
            // Without nativeLibraryPathElements on the probe there is nothing usable to copy, so
            // the directory list is left alone too.
            Object nativePathElements = getFieldValue(probePathList, "nativeLibraryPathElements");
            if (nativePathElements == null) {
                return;
            }
            setFieldValue(
                    targetPathList,
                    "nativeLibraryPathElements",
                    appendArrays(getFieldValue(targetPathList, "nativeLibraryPathElements"), nativePathElements)
            );
            Object nativeDirectories = getFieldValue(probePathList, "nativeLibraryDirectories");
            if (nativeDirectories != null) {
                setFieldValue(
                        targetPathList,
                        "nativeLibraryDirectories",
                        appendArrays(getFieldValue(targetPathList, "nativeLibraryDirectories"), nativeDirectories)
                );
            }
            Log.i(TAG, "Appended native library elements to existing class loader: "
                    + nativeLibraryPath);
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to append native library elements", throwable);
        }
    }

    /**
     * Returns null both when the field is absent and when its value is null, so callers treat the
     * two cases alike.
     */
    private static Object getFieldValue(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A missing field makes this a silent no-op.
     */
    private static void setFieldValue(Object target, String name, Object value) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Walks up the superclass chain, stopping before Object, so fields declared in a base class
     * such as BaseDexClassLoader are found.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Concatenates in left-then-right order. Lists produce a new ArrayList, and two arrays produce
     * a new array with left's component type. Example: Element[2] plus Element[1] gives
     * Element[3]. A null side returns the other side itself, not a copy.
     */
    private static Object appendArrays(Object left, Object right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        if (left instanceof List && right instanceof List) {
            List<Object> result = new ArrayList<Object>();
            result.addAll((List<?>) left);
            result.addAll((List<?>) right);
            return result;
        }
        if (left instanceof List) {
            List<Object> result = new ArrayList<Object>();
            result.addAll((List<?>) left);
            int rightLength = Array.getLength(right);
            for (int index = 0; index < rightLength; index++) {
                result.add(Array.get(right, index));
            }
            return result;
        }
        if (right instanceof List) {
            List<Object> result = new ArrayList<Object>();
            int leftLength = Array.getLength(left);
            for (int index = 0; index < leftLength; index++) {
                result.add(Array.get(left, index));
            }
            result.addAll((List<?>) right);
            return result;
        }
        int leftLength = Array.getLength(left);
        int rightLength = Array.getLength(right);
        Object result = Array.newInstance(left.getClass().getComponentType(), leftLength + rightLength);
        System.arraycopy(left, 0, result, 0, leftLength);
        System.arraycopy(right, 0, result, leftLength, rightLength);
        return result;
    }

    /**
     * Non-existent files are skipped, so an empty list or all-missing files yield an empty string.
     */
    private static String joinDexPath(List<File> files) {
        StringBuilder builder = new StringBuilder();
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(File.pathSeparator);
            }
            builder.append(file.getAbsolutePath());
        }
        return builder.toString();
    }

    /**
     * Keeps the given entries first, then adds sandbox directories found to hold compatible
     * libraries, with duplicates removed by absolute path. Entries that are not existing
     * directories, or that hold only incompatible libraries, are dropped. Example:
     * "/s/lib/arm64-v8a" plus a compatible /s/data/f gives "/s/lib/arm64-v8a:/s/data/f".
     */
    private static String buildNativeLibraryPath(CloneInfo cloneInfo, String existingNativePath) {
        List<File> nativeDirs = new ArrayList<File>();
        if (existingNativePath != null && !existingNativePath.trim().isEmpty()) {
            for (String entry : existingNativePath.split(Pattern.quote(File.pathSeparator))) {
                if (entry != null && !entry.trim().isEmpty()) {
                    nativeDirs.add(new File(entry));
                }
            }
        }
        if (cloneInfo != null && cloneInfo.getSandboxPath() != null) {
            Set<String> loadedPaths = new HashSet<String>();
            for (File nativeDir : nativeDirs) {
                loadedPaths.add(nativeDir.getAbsolutePath());
            }
            collectNativeLibraryDirs(new File(cloneInfo.getSandboxPath(), NATIVE_LIBRARY_ROOT), nativeDirs, loadedPaths);
            collectNativeLibraryDirs(new File(cloneInfo.getSandboxPath(), "data"), nativeDirs, loadedPaths);
        }
        StringBuilder builder = new StringBuilder();
        for (File nativeDir : nativeDirs) {
            if (nativeDir == null || !nativeDir.exists() || !nativeDir.isDirectory()) {
                continue;
            }
            if (VirtualNativeLibraryManager.hasOnlyIncompatibleLibraries(nativeDir)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(File.pathSeparator);
            }
            builder.append(nativeDir.getAbsolutePath());
        }
        return builder.toString();
    }

    /**
     * Children are visited before their parent is added, so deeper directories come earlier in the
     * path. A directory is added only if it directly holds a .so compatible with this process, and
     * that directory is prepared too.
     */
    private static void collectNativeLibraryDirs(File root, List<File> result, Set<String> loadedPaths) {
        if (root == null || !root.exists() || !root.isDirectory()) {
            return;
        }
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        boolean hasCompatibleLibrary = false;
        for (File child : children) {
            if (child.isDirectory()) {
                collectNativeLibraryDirs(child, result, loadedPaths);
                continue;
            }
            String name = child.getName().toLowerCase(Locale.US);
            if (name.endsWith(".so")) {
                if (VirtualNativeLibraryManager.isCompatibleWithCurrentProcess(child)) {
                    hasCompatibleLibrary = true;
                    VirtualNativeLibraryManager.prepareNativeLibrary(child);
                }
            }
        }
        if (hasCompatibleLibrary) {
            VirtualNativeLibraryManager.prepareNativeDirectory(root);
        }
        if (hasCompatibleLibrary && loadedPaths.add(root.getAbsolutePath())) {
            result.add(root);
        }
    }

    /**
     * Unlike joinDexPath, an empty result is an error here, because a loader without dex would
     * find none of the clone's classes.
     */
    private String buildDexPath() {
        StringBuilder builder = new StringBuilder();
        for (File apk : apkFiles) {
            if (!apk.exists()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(File.pathSeparator);
            }
            builder.append(apk.getAbsolutePath());
        }
        String dexPath = builder.toString();
        if (dexPath.trim().isEmpty()) {
            throw new IllegalStateException("克隆 APK dexPath 为空: " + cloneInfo.getOriginalPackageName());
        }
        return dexPath;
    }

    private void copyZipEntry(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            ensureDir(parent);
        }
        // FileOutputStream truncates an existing file, so a stale library of a different size is
        // fully replaced.
        try (InputStream inputStream = zipFile.getInputStream(entry);
             FileOutputStream outputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    private void markNativeLibraryReadable(File library) {
        VirtualNativeLibraryManager.prepareNativeLibrary(library);
    }

    private static String readableMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isEmpty() ? "" : " (" + message + ")";
    }

    /**
     * packageInfo and resources are fixed for the runtime's life. classLoader is reassigned by
     * refreshClassLoaderAfterApplication, so holders should reread it rather than keep a copy.
     */
    public static class LoadedRuntime {
        public final PackageInfo packageInfo;
        public final Resources resources;
        public ClassLoader classLoader;
        /**
         * Signature of the APK plus dynamic-dex list the current loader covers, written at load
         * and after each successful refresh.
         */
        private String classPathSignature;

        LoadedRuntime(PackageInfo packageInfo, Resources resources, ClassLoader classLoader,
                      String classPathSignature) {
            this.packageInfo = packageInfo;
            this.resources = resources;
            this.classLoader = classLoader;
            this.classPathSignature = classPathSignature;
        }
    }

    /**
     * Signature is computed once at construction, so a later change to any file's size or mtime
     * makes matches() fail.
     */
    private static class CacheEntry {
        final String signature;
        final LoadedRuntime runtime;

        CacheEntry(List<File> apkFiles, LoadedRuntime runtime) {
            this.signature = buildSignature(apkFiles);
            this.runtime = runtime;
        }

        boolean matches(List<File> apkFiles) {
            return signature.equals(buildSignature(apkFiles));
        }

        /**
         * A missing file contributes -1 for size and mtime, so a file appearing or disappearing
         * also changes the signature.
         */
        private static String buildSignature(List<File> apkFiles) {
            StringBuilder builder = new StringBuilder();
            for (File file : apkFiles) {
                builder.append(file.getAbsolutePath()).append(':')
                        .append(file.exists() ? file.length() : -1L).append(':')
                        .append(file.exists() ? file.lastModified() : -1L).append('|');
            }
            return builder.toString();
        }
    }

    static boolean removeInvalidReleasedDex(File root) throws IOException {
        return false;
    }

    /**
     * True only when the clone is Flutter and dynamic dex exists.
     */
    static boolean shouldUseDynamicDexOverlay(boolean nativeFlutterClone, boolean hasDynamicDex) {
        return nativeFlutterClone && hasDynamicDex;
    }
}
