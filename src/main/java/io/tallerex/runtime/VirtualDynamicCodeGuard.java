/*
 * Keeps file modes in a clone's sandbox data tree fit for code loading. Dex containers (.dex,
 * .jar, .apk, .zip) are made read-only for everyone, .so files are passed to
 * VirtualNativeLibraryManager, and any other file is made readable and writable for all. One Guard
 * per clone id is kept in a static map. It runs a full recursive scan on start, repeats the scan
 * every 30 seconds on a daemon thread, and puts FileObservers on the data root and a fixed set of
 * its direct subdirectories so new or rewritten files there are handled at once. A second start
 * for the same clone only rescans.
 */
package io.tallerex.runtime;

import android.os.FileObserver;
import android.system.Os;

import io.tallerex.model.CloneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class VirtualDynamicCodeGuard {
    private static final int FULL_SCAN_INTERVAL_SECONDS = 30;
    private static final Map<String, Guard> GUARDS = new HashMap<>();

    private VirtualDynamicCodeGuard() {
    }

    /**
     * Nothing happens without a clone or a sandbox path. The map lock is held across the lookup,
     * creation and first scan, so two concurrent starts for one id cannot build two guards.
     */
    static void start(CloneInfo clone) {
        if (clone == null || clone.getSandboxPath() == null) {
            return;
        }
        synchronized (GUARDS) {
            Guard guard = GUARDS.get(clone.getId());
            if (guard != null) {
                guard.scan();
                return;
            }
            // The guarded root is the data subdirectory of the sandbox path.
            guard = new Guard(new File(clone.getSandboxPath(), "data"));
            GUARDS.put(clone.getId(), guard);
            guard.start();
        }
    }

    /**
     * Dispatches on the lower-cased extension, checked in this order: .so, then dex containers,
     * then plain data. Directories and missing files are skipped. Example: Foo.DEX with a valid
     * dex header is locked to 0444, while foo.dex holding plain text is made writable for all
     * instead.
     */
    private static void fixFileMode(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return;
        }
        if (isNativeLibrary(file)) {
            VirtualNativeLibraryManager.prepareIfNativeLibrary(file);
            return;
        }
        if (!isDexContainer(file)) {
            makeDataFileWritable(file);
            return;
        }
        // Only .dex files have their header checked, and .jar, .apk and .zip files are locked
        // without inspection. A header that fails the check or cannot be read sends the file down
        // the writable path.
        if (file.getName().toLowerCase(Locale.US).endsWith(".dex")) {
            try {
                if (!isUsableDex(file)) {
                    makeDataFileWritable(file);
                    return;
                }
            } catch (Throwable ignored) {
                makeDataFileWritable(file);
                return;
            }
        }
        // Write permission is cleared for everyone and then for the owner, and chmod then sets
        // mode 0444 directly. Every failure is swallowed, so one file that cannot be changed does
        // not stop a scan.
        try {
            file.setReadable(true, false);
            file.setWritable(false, false);
            file.setWritable(false, true);
            Os.chmod(file.getAbsolutePath(), 0444);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads only the first 8 bytes. It needs dex magic, a '0', two decimal digits and a NUL, so
     * version 035 or 039 passes. A file shorter than 8 bytes, or a single read that returns fewer
     * bytes, fails the check.
     */
    private static boolean isUsableDex(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] header = new byte[8];
            int read = input.read(header);
            return read == header.length
                    && header[0] == 'd'
                    && header[1] == 'e'
                    && header[2] == 'x'
                    && header[3] == '\n'
                    && header[4] == '0'
                    && header[5] >= '0'
                    && header[5] <= '9'
                    && header[6] >= '0'
                    && header[6] <= '9'
                    && header[7] == 0;
        }
    }

    private static boolean isDexContainer(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".dex") || name.endsWith(".jar") || name.endsWith(".apk") || name.endsWith(".zip");
    }

    private static boolean isNativeLibrary(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".so");
    }

    /**
     * Grants read and write to all users and revokes nothing, so any execute bits stay as they
     * were.
     */
    private static void makeDataFileWritable(File file) {
        try {
            file.setReadable(true, false);
            file.setWritable(true, false);
        } catch (Throwable ignored) {
        }
    }

    private static void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * True for the root itself and for a fixed list of its direct children, compared by absolute
     * path and by lower-cased name. Example: root/app_dex and root/APP_DEX give true, while
     * root/app_dex/sub and root/files give false, so deeper directories never get an observer.
     */
    static boolean isLikelyCodeDirectory(File dir, File root) {
        if (dir == null || root == null) {
            return false;
        }
        String path = dir.getAbsolutePath();
        String rootPath = root.getAbsolutePath();
        if (path.equals(rootPath)) {
            return true;
        }
        File parent = dir.getParentFile();
        if (parent == null || !parent.getAbsolutePath().equals(rootPath)) {
            return false;
        }
        String name = dir.getName().toLowerCase(Locale.US);
        return name.equals("app_nps")
                || name.equals("app_payload_dex")
                || name.equals("app_payload_odex")
                || name.equals("app_dex")
                || name.equals("app_odex")
                || name.equals("code_cache");
    }

    /**
     * Holds the watcher state for one clone. Scans can run on the starting thread, the scanner
     * thread and FileObserver event threads. The observer map has its own lock, and each scan uses
     * its own visited set.
     */
    private static final class Guard {
        /**
         * ATTRIB is not watched: each scan chmods the watched directory, and its attribute event
         * would start another scan, without end.
         */
        private static final int CODE_FILE_EVENTS = FileObserver.CLOSE_WRITE
                | FileObserver.CREATE
                | FileObserver.MOVED_TO;
        private static final int MAX_PENDING_BATCH = 256;

        private final File root;
        private final Set<String> pendingFiles = new HashSet<>();
        private final Set<String> pendingDirs = new HashSet<>();
        /**
         * Keyed by absolute path, so each directory is observed at most once. Entries are never
         * removed, which also keeps every observer referenced while it watches.
         */
        private final Map<String, FileObserver> observers = new HashMap<>();
        /**
         * A single daemon thread, so periodic scans never overlap one another and do not keep the
         * process alive.
         */
        private final ScheduledExecutorService scanner = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VirtualDynamicCodeGuard");
            thread.setDaemon(true);
            return thread;
        });

        Guard(File root) {
            this.root = root;
        }

        /**
         * The first scan runs synchronously on the caller's thread. Later scans start 30 seconds
         * after that and 30 seconds after each previous one ends. scanQuietly is used because an
         * exception escaping a fixed-delay task would cancel every later run.
         */
        void start() {
            scan();
            scanner.scheduleWithFixedDelay(
                    this::scanQuietly,
                    FULL_SCAN_INTERVAL_SECONDS,
                    FULL_SCAN_INTERVAL_SECONDS,
                    TimeUnit.SECONDS);
        }

        /**
         * Creates the root if needed, walks it recursively, then creates and walks the known code
         * subdirectories. Because the visited set is shared, subdirectories the first walk already
         * reached are not walked twice.
         */
        void scan() {
            ensureDir(root);
            Set<String> visited = new HashSet<>();
            scanDir(root, visited);
            prepareLikelyCodeDirs(visited);
        }

        private void scanQuietly() {
            try {
                scan();
            } catch (Throwable ignored) {
            }
        }

        /**
         * Returns early for missing paths, non-directories and paths already in visited, which
         * ends loops within one scan. The directory is watched before it is listed, so files
         * created during the listing still raise events.
         */
        private void scanDir(File dir, Set<String> visited) {
            if (dir == null || !dir.exists() || !dir.isDirectory()) {
                return;
            }
            if (!visited.add(dir.getAbsolutePath())) {
                return;
            }
            watchDir(dir);
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            // Directories get read and write for all, but only after listFiles succeeded. A
            // directory that cannot be listed is left as it was.
            dir.setReadable(true, false);
            dir.setWritable(true, false);
            for (File child : children) {
                if (child.isDirectory()) {
                    scanDir(child, visited);
                } else {
                    fixFileMode(child);
                }
            }
        }

        /**
         * Creating each known code directory up front gives it an observer before anything writes
         * into it.
         */
        private void prepareLikelyCodeDirs(Set<String> visited) {
            watchKnownDir(new File(root, "app_nps"), visited);
            watchKnownDir(new File(root, "app_payload_dex"), visited);
            watchKnownDir(new File(root, "app_payload_odex"), visited);
            watchKnownDir(new File(root, "app_dex"), visited);
            watchKnownDir(new File(root, "app_odex"), visited);
            watchKnownDir(new File(root, "code_cache"), visited);
        }

        private void watchKnownDir(File dir, Set<String> visited) {
            ensureDir(dir);
            scanDir(dir, visited);
        }

        private void watchDir(File dir) {
            // Only the root and the known code directories are observed. Any failure while
            // creating or starting an observer is swallowed, and that directory is then covered
            // only by the periodic scan.
            if (!isLikelyCodeDirectory(dir, root)) {
                return;
            }
            String path = dir.getAbsolutePath();
            synchronized (observers) {
                if (observers.containsKey(path)) {
                    return;
                }
                try {
                    // The anonymous observer captures dir, so relative event paths resolve against
                    // the directory that raised them.
                    FileObserver observer = new FileObserver(path, CODE_FILE_EVENTS) {
                        @Override
                        public void onEvent(int event, String changedPath) {
                            handleFileEvent(dir, event, changedPath);
                        }
                    };
                    observers.put(path, observer);
                    observer.startWatching();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * An event without a path rescans the whole directory. A directory that is created or
         * moved in is scanned, and watchDir only accepts it if it is a known code directory under
         * root. For files, a finished write or a move-in runs fixFileMode, while a bare CREATE
         * waits for the CLOSE_WRITE that follows the write.
         */
        private void handleFileEvent(File dir, int event, String changedPath) {
            if (changedPath == null || changedPath.length() == 0) {
                scanDir(dir, new HashSet<>());
                return;
            }
            File changed = new File(dir, changedPath);
            if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0 && changed.isDirectory()) {
                watchDir(changed);
                scanDir(changed, new HashSet<>());
            } else if ((event & (FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) != 0) {
                fixFileMode(changed);
            }
        }

        private void enqueueFile(File file) {
            if (file == null) {
                return;
            }
            synchronized (this) {
                pendingFiles.add(file.getAbsolutePath());
                scheduleFlushLocked();
            }
        }

        private void enqueueDir(File dir) {
            if (dir == null) {
                return;
            }
            synchronized (this) {
                pendingDirs.add(dir.getAbsolutePath());
                scheduleFlushLocked();
            }
        }

        private void scheduleFlushLocked() {
            if (pendingFiles.size() + pendingDirs.size() == 1) {
                scanner.schedule(this::flushPendingQuietly, 25, TimeUnit.MILLISECONDS);
            }
        }

        private void flushPendingQuietly() {
            try {
                flushPending();
            } catch (Throwable ignored) {
            }
        }

        private void flushPending() {
            List<String> dirs = new ArrayList<>();
            List<String> files = new ArrayList<>();
            synchronized (this) {
                takeBatch(pendingDirs, dirs, MAX_PENDING_BATCH);
                takeBatch(pendingFiles, files, MAX_PENDING_BATCH);
            }
            for (String path : dirs) {
                scanDir(new File(path), new HashSet<>());
            }
            for (String path : files) {
                fixFileMode(new File(path));
            }
            synchronized (this) {
                if (!pendingDirs.isEmpty() || !pendingFiles.isEmpty()) {
                    scanner.schedule(this::flushPendingQuietly, 25, TimeUnit.MILLISECONDS);
                }
            }
        }

        private void takeBatch(Set<String> source, List<String> target, int maxItems) {
            Iterator<String> iterator = source.iterator();
            while (iterator.hasNext() && target.size() < maxItems) {
                target.add(iterator.next());
                iterator.remove();
            }
        }
    }
}
