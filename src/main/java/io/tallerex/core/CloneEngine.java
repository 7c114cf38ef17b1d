package io.tallerex.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;

import io.tallerex.model.AppInfo;
import io.tallerex.model.CloneInfo;
import io.tallerex.runtime.VirtualApkRuntime;
import io.tallerex.runtime.VirtualContextChain;
import io.tallerex.runtime.VirtualIntentResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates, launches and removes app clones, and keeps the list of clones.
 * <p>
 * The list is persisted as a JSON array in the host's files dir. A "virtual" clone owns a sandbox
 * directory S under files/sandbox: the APK copies sit directly in S (base.apk and the splits under
 * their own names), the plugin data dir is S/data and native libraries go to S/lib. A "profile"
 * clone has no sandbox; its app is installed into the work profile.
 * <p>
 * Queries read a copy-on-write list and never block. Mutations of the list hold the list's lock
 * only briefly, and file I/O holds the store's lock; neither is held while calling into
 * VirtualApkRuntime, whose getOrLoad calls ensureCloneApksReady under its own class lock.
 */
public class CloneEngine {

    private static final String TAG = "CloneEngine";
    private static final String STORE_FILE = "clones.json";
    private static final String SANDBOX_DIR = "sandbox";

    private static CloneEngine instance;

    private final Context context;
    private final AtomicFile store;
    private final List<CloneInfo> clones = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;

    private CloneEngine(Context context) {
        this.context = context;
        this.store = new AtomicFile(new File(context.getFilesDir(), STORE_FILE));
    }

    public static synchronized CloneEngine getInstance(Context context) {
        if (instance == null) {
            instance = new CloneEngine(hostContext(context));
        }
        return instance;
    }

    /**
     * Plugin contexts, and the VirtualService once it hosts a plugin, answer getApplicationContext
     * with the plugin Application. The innermost base of every context here is a host ContextImpl,
     * whose application is the host's, so the store and sandboxes always live in the host's files.
     */
    private static Context hostContext(Context context) {
        Context base = VirtualContextChain.stableBase(context);
        Context application = base.getApplicationContext();
        return application != null ? application : base;
    }

    /**
     * Reads the persisted clones once. Later calls return at once. A missing or unreadable store
     * gives an empty list.
     */
    public void ensureLoaded() {
        if (loaded) {
            return;
        }
        synchronized (store) {
            if (loaded) {
                return;
            }
            List<CloneInfo> read = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(new String(store.readFully(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    read.add(fromJson(array.getJSONObject(i)));
                }
            } catch (FileNotFoundException ignored) {
                // No clone was ever saved.
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Failed to read clones", e);
            }
            synchronized (clones) {
                // Ahead of anything added before loading finished, so creation order is kept.
                clones.addAll(0, read);
            }
            loaded = true;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A snapshot in creation order.
     */
    public List<CloneInfo> getAllClones() {
        return new ArrayList<>(clones);
    }

    public CloneInfo getCloneById(String id) {
        for (CloneInfo clone : clones) {
            if (clone.getId().equals(id)) {
                return clone;
            }
        }
        return null;
    }

    /**
     * Only the package's virtual clone: activity intents for the package are redirected to
     * whatever this returns, and a profile clone keeps its original target.
     */
    public CloneInfo getCloneByOriginalPackage(String packageName) {
        return getCloneByOriginalPackage(packageName, "virtual");
    }

    public CloneInfo getCloneByOriginalPackage(String packageName, String mode) {
        for (CloneInfo clone : clones) {
            if (matches(clone, packageName, mode)) {
                return clone;
            }
        }
        return null;
    }

    /**
     * The package's clones in creation order; empty, never null, when there is none.
     */
    public List<CloneInfo> getClonesByOriginalPackage(String packageName) {
        List<CloneInfo> result = new ArrayList<>();
        for (CloneInfo clone : clones) {
            if (TextUtils.equals(packageName, clone.getOriginalPackageName())) {
                result.add(clone);
            }
        }
        return result;
    }

    /**
     * True when the list holds a clone of the package in the mode. "profile" matches profile-mode
     * clones, and any other mode ("virtual") matches the rest. A null list holds none.
     */
    public static boolean hasCloneMode(List<CloneInfo> clones, String packageName, String mode) {
        if (clones == null) {
            return false;
        }
        for (CloneInfo clone : clones) {
            if (matches(clone, packageName, mode)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(CloneInfo clone, String packageName, String mode) {
        return TextUtils.equals(packageName, clone.getOriginalPackageName())
                && clone.isProfileMode() == "profile".equals(mode);
    }

    public boolean isCloned(String packageName) {
        return !getClonesByOriginalPackage(packageName).isEmpty();
    }

    public boolean isCloned(String packageName, String mode) {
        return getCloneByOriginalPackage(packageName, mode) != null;
    }

    /**
     * Creates and persists a clone of the app in the given mode, "virtual" or "profile". Creations
     * run one at a time, so a second clone of the same package and mode is always refused.
     *
     * @throws Exception with a message for the user when the clone cannot be created
     */
    public synchronized CloneInfo createClone(AppInfo app, String mode) throws Exception {
        ensureLoaded();
        String packageName = app.getPackageName();
        if (isCloned(packageName, mode)) {
            throw new IllegalStateException("所选模式的分身已创建");
        }
        if (app.getSourceApkPath() == null) {
            throw new IllegalStateException("未找到应用安装包");
        }
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        CloneInfo clone;
        if ("profile".equals(mode)) {
            WorkProfileManager profileManager = WorkProfileManager.getInstance(context);
            if (!profileManager.isProfileReady()) {
                throw new IllegalStateException(WorkProfileInstaller.describeResult(profileManager.isDeviceOwner()
                        ? WorkProfileInstaller.RESULT_NO_PROFILE : WorkProfileInstaller.RESULT_NOT_DEVICE_OWNER));
            }
            // The install completes asynchronously; its result arrives at InstallResultReceiver.
            int result = WorkProfileInstaller.installApkIntoProfile(context, app.getSourceApkPath());
            if (result != WorkProfileInstaller.RESULT_SUCCESS) {
                throw new IllegalStateException(WorkProfileInstaller.describeResult(result));
            }
            clone = new CloneInfo(id, packageName, packageName, app.getAppName(), app.getSourceApkPath(),
                    app.getSplitSourcePaths(), app.getLaunchActivityName(), null, now);
        } else {
            // The runtime makes each APK read-only before loading it, which only works on files the
            // app owns, so the APKs are copied into the sandbox.
            File sandbox = new File(new File(context.getFilesDir(), SANDBOX_DIR), id);
            try {
                prepareSandbox(sandbox);
                clone = new CloneInfo(id, packageName, packageName, app.getAppName(),
                        copyApk(app.getSourceApkPath(), sandbox, "base.apk"),
                        copySplits(app.getSplitSourcePaths(), sandbox), app.getLaunchActivityName(),
                        sandbox.getAbsolutePath(), now);
            } catch (IOException e) {
                deleteRecursively(sandbox);
                throw e;
            }
        }
        clone.setCloneMode(mode);
        synchronized (clones) {
            clones.add(clone);
        }
        save();
        return clone;
    }

    /**
     * Launches the clone. On success its launch count and last launch time are updated before
     * this returns, and persisted.
     *
     * @return false when the launch could not be started
     */
    public boolean launchClone(CloneInfo clone) {
        try {
            if (clone.isProfileMode()) {
                if (!WorkProfileLauncher.launchInProfile(context, clone.getOriginalPackageName())) {
                    return false;
                }
            } else {
                context.startActivity(VirtualIntentResolver.buildLaunchIntent(context, clone));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch clone", e);
            return false;
        }
        long now = System.currentTimeMillis();
        recordLaunch(clone, now);
        // The caller may hold an older object of the same id, replaced by ensureCloneApksReady.
        CloneInfo stored = getCloneById(clone.getId());
        if (stored != null && stored != clone) {
            recordLaunch(stored, now);
        }
        save();
        return true;
    }

    private static void recordLaunch(CloneInfo clone, long time) {
        clone.incrementLaunchCount();
        clone.setLastLaunchTime(time);
    }

    /**
     * Removes the clone from the list at once and persists the list. A virtual clone's runtime
     * caches and sandbox (APK copies included) are dropped; a profile clone's app is uninstalled
     * from the work profile. An unknown id is ignored.
     */
    public void removeClone(String id) {
        CloneInfo clone = getCloneById(id);
        if (clone == null) {
            return;
        }
        synchronized (clones) {
            clones.remove(clone);
        }
        save();
        if (clone.isProfileMode()) {
            WorkProfileInstaller.uninstallFromProfile(context, clone.getOriginalPackageName());
        } else {
            // Called with no lock of this engine held: clearCache takes VirtualApkRuntime's class
            // lock, under which getOrLoad calls back into ensureCloneApksReady.
            VirtualApkRuntime.clearCache(id);
            if (clone.getSandboxPath() != null) {
                deleteRecursively(new File(clone.getSandboxPath()));
            }
        }
    }

    /**
     * Returns a clone whose APK and splits exist and are non-empty. When they do, or for a null or
     * profile-mode clone, the input itself is returned. Otherwise the APKs of the installed original
     * are copied into the sandbox again, replacing every earlier .apk copy there, and a new
     * CloneInfo with the same id, mode, launch count and last launch time replaces the stored one.
     * Any failure returns the input.
     */
    public CloneInfo ensureCloneApksReady(CloneInfo clone) {
        if (clone == null || clone.isProfileMode() || apksPresent(clone)) {
            return clone;
        }
        synchronized (this) {
            // Another caller may have re-prepared this clone meanwhile.
            CloneInfo current = getCloneById(clone.getId());
            if (current != null && apksPresent(current)) {
                return current;
            }
            try {
                AppInfo app = new AppScanner(context).getAppInfo(clone.getOriginalPackageName());
                if (app == null || app.getSourceApkPath() == null) {
                    return clone;
                }
                File sandbox = new File(clone.getSandboxPath());
                File[] stale = sandbox.listFiles((dir, name) -> name.endsWith(".apk"));
                if (stale != null) {
                    for (File file : stale) {
                        file.delete();
                    }
                }
                prepareSandbox(sandbox);
                CloneInfo ready = new CloneInfo(clone.getId(), clone.getOriginalPackageName(),
                        clone.getClonePackageName(), clone.getAppName(),
                        copyApk(app.getSourceApkPath(), sandbox, "base.apk"),
                        copySplits(app.getSplitSourcePaths(), sandbox),
                        app.getLaunchActivityName() != null ? app.getLaunchActivityName() : clone.getLaunchActivityName(),
                        clone.getSandboxPath(), clone.getCreateTime());
                ready.setCloneMode(clone.getCloneMode());
                ready.setLastLaunchTime(clone.getLastLaunchTime());
                for (int i = 0; i < clone.getLaunchCount(); i++) {
                    ready.incrementLaunchCount();
                }
                synchronized (clones) {
                    int index = clones.indexOf(ready);
                    if (index >= 0) {
                        clones.set(index, ready);
                    }
                }
                save();
                return ready;
            } catch (Exception e) {
                Log.w(TAG, "Failed to prepare APKs of clone " + clone.getId(), e);
                return clone;
            }
        }
    }

    private static boolean apksPresent(CloneInfo clone) {
        if (!isNonEmptyFile(clone.getSourceApkPath())) {
            return false;
        }
        if (clone.getSplitApkPaths() != null) {
            for (String split : clone.getSplitApkPaths()) {
                if (!isNonEmptyFile(split)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isNonEmptyFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    private static void prepareSandbox(File sandbox) throws IOException {
        for (File dir : new File[] {new File(sandbox, "data"), new File(sandbox, "lib")}) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("无法创建沙箱目录: " + dir.getAbsolutePath());
            }
        }
    }

    private static String[] copySplits(String[] splits, File sandbox) throws IOException {
        if (splits == null) {
            return null;
        }
        String[] copies = new String[splits.length];
        for (int i = 0; i < splits.length; i++) {
            copies[i] = copyApk(splits[i], sandbox, new File(splits[i]).getName());
        }
        return copies;
    }

    private static String copyApk(String source, File sandbox, String name) throws IOException {
        File target = new File(sandbox, name);
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return target.getAbsolutePath();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Writes the whole list. Loads first, so a write never drops clones not read yet.
     */
    private void save() {
        ensureLoaded();
        synchronized (store) {
            FileOutputStream out = null;
            try {
                JSONArray array = new JSONArray();
                for (CloneInfo clone : clones) {
                    array.put(toJson(clone));
                }
                out = store.startWrite();
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
                store.finishWrite(out);
            } catch (IOException | JSONException e) {
                if (out != null) {
                    store.failWrite(out);
                }
                Log.e(TAG, "Failed to save clones", e);
            }
        }
    }

    private static JSONObject toJson(CloneInfo clone) throws JSONException {
        String[] splits = clone.getSplitApkPaths();
        return new JSONObject()
                .put("id", clone.getId())
                .put("originalPackageName", clone.getOriginalPackageName())
                .put("clonePackageName", clone.getClonePackageName())
                .put("appName", clone.getAppName())
                .put("sourceApkPath", clone.getSourceApkPath())
                .put("splitApkPaths", splits == null ? null : new JSONArray(Arrays.asList(splits)))
                .put("launchActivityName", clone.getLaunchActivityName())
                .put("sandboxPath", clone.getSandboxPath())
                .put("createTime", clone.getCreateTime())
                .put("launchCount", clone.getLaunchCount())
                .put("lastLaunchTime", clone.getLastLaunchTime())
                .put("cloneMode", clone.getCloneMode());
    }

    private static CloneInfo fromJson(JSONObject json) throws JSONException {
        JSONArray splitsJson = json.optJSONArray("splitApkPaths");
        String[] splits = null;
        if (splitsJson != null) {
            splits = new String[splitsJson.length()];
            for (int i = 0; i < splits.length; i++) {
                splits[i] = splitsJson.getString(i);
            }
        }
        CloneInfo clone = new CloneInfo(json.getString("id"),
                json.optString("originalPackageName", null),
                json.optString("clonePackageName", null),
                json.optString("appName", null),
                json.optString("sourceApkPath", null),
                splits,
                json.optString("launchActivityName", null),
                json.optString("sandboxPath", null),
                json.optLong("createTime"));
        clone.setCloneMode(json.optString("cloneMode", null));
        clone.setLastLaunchTime(json.optLong("lastLaunchTime"));
        // CloneInfo has no setter for the count.
        for (int i = json.optInt("launchCount"); i > 0; i--) {
            clone.incrementLaunchCount();
        }
        return clone;
    }
}
