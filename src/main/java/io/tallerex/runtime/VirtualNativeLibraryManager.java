/*
 * Prepares and locates native libraries inside a clone's sandbox, under its lib and data
 * directories. Preparing means making directories and .so files world-readable and executable and
 * chmodding them to 0755, ignoring every failure. Directory lookup prefers an ABI subdirectory of
 * lib in Build.SUPPORTED_ABIS order, then the first directory holding any .so in lib and then
 * data, and finally the fallback or lib itself. Per-library lookup matches the file name
 * case-insensitively and skips ELF files whose class does not match the process bitness.
 */
package io.tallerex.runtime;

import android.os.Build;
import android.system.Os;

import io.tallerex.model.CloneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

final class VirtualNativeLibraryManager {
    private VirtualNativeLibraryManager() {
    }

    /**
     * Walks lib and data recursively, preparing every directory and .so file found; lib itself is
     * prepared both before and during its scan.
     */
    static void scanAndPrepare(CloneInfo info) {
        if (info == null || info.getSandboxPath() == null) {
            return;
        }
        File root = new File(info.getSandboxPath());
        prepareNativeDirectory(new File(root, "lib"));
        scanDir(new File(root, "lib"));
        scanDir(new File(root, "data"));
    }

    /**
     * For example with SUPPORTED_ABIS {arm64-v8a, armeabi-v7a}, an empty lib/arm64-v8a and a
     * lib/armeabi-v7a holding libfoo.so, the result is lib/armeabi-v7a; this path does not check
     * ELF bitness.
     */
    static String resolveNativeLibraryDir(CloneInfo info, String fallback) {
        if (info == null || info.getSandboxPath() == null) {
            return fallback;
        }
        File root = new File(info.getSandboxPath());
        File lib = new File(root, "lib");
        File abiDir = findAbiDir(lib);
        if (abiDir != null) {
            prepareNativeDirectory(abiDir);
            return abiDir.getAbsolutePath();
        }
        File soDir = findFirstSoDir(lib);
        if (soDir == null) {
            soDir = findFirstSoDir(new File(root, "data"));
        }
        if (soDir != null) {
            prepareNativeDirectory(soDir);
            return soDir.getAbsolutePath();
        }
        // A null or blank fallback yields the lib path even if that directory does not exist.
        return fallback == null || fallback.trim().isEmpty() ? lib.getAbsolutePath() : fallback;
    }

    static String resolveNativeLibraryDirForLibrary(
            CloneInfo info,
            String fallback,
            String libraryName) {
        if (info == null
                || info.getSandboxPath() == null
                || libraryName == null
                || libraryName.trim().isEmpty()) {
            // A missing name falls back to the general directory lookup.
            return resolveNativeLibraryDir(info, fallback);
        }
        File root = new File(info.getSandboxPath());
        // For example lib/arm64/libx.so that is a 64-bit ELF in a 64-bit process returns lib/arm64
        // and prepares that file.
        File found = findLibraryDir(new File(root, "lib"), libraryName);
        if (found == null) {
            found = findLibraryDir(new File(root, "data"), libraryName);
        }
        if (found != null) {
            prepareNativeDirectory(found);
            return found.getAbsolutePath();
        }
        return resolveNativeLibraryDir(info, fallback);
    }

    static void prepareIfNativeLibrary(File file) {
        if (!isNativeLibrary(file)) {
            return;
        }
        prepareNativeLibrary(file);
    }

    static void prepareNativeLibrary(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // The parent directory is prepared before the file so the path to it is
                // searchable.
                prepareNativeDirectory(parent);
            }
            file.setReadable(true, false);
            file.setExecutable(true, false);
            // Os.chmod can throw ErrnoException; like any other failure here it is ignored.
            Os.chmod(file.getAbsolutePath(), 0755);
        } catch (Throwable ignored) {
        }
    }

    static void prepareNativeDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        try {
            dir.setReadable(true, false);
            dir.setExecutable(true, false);
            Os.chmod(dir.getAbsolutePath(), 0755);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recurses into every subdirectory without a depth limit.
     */
    private static void scanDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        prepareNativeDirectory(dir);
        File[] files = dir.listFiles();
        // listFiles returns null for an I/O error or a non-directory, which ends this branch.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanDir(file);
            } else {
                prepareIfNativeLibrary(file);
            }
        }
    }

    private static boolean isNativeLibrary(File file) {
        return file != null
                && file.exists()
                && file.isFile()
                && file.getName().toLowerCase(Locale.US).endsWith(".so");
    }

    private static File findAbiDir(File lib) {
        if (lib == null || !lib.exists()) {
            return null;
        }
        // The first ABI in the device's preference order that has a .so wins.
        for (String abi : Build.SUPPORTED_ABIS) {
            File dir = new File(lib, abi);
            if (containsSo(dir)) {
                return dir;
            }
        }
        return null;
    }

    private static File findFirstSoDir(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        // The directory itself is checked before its children, and children are searched
        // depth-first in listFiles order, which is unspecified.
        if (containsSo(dir)) {
            return dir;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File child : files) {
            if (child.isDirectory()) {
                File found = findFirstSoDir(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File findLibraryDir(File dir, String libraryName) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return null;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        // Files at this level are checked before any subdirectory, so the shallowest compatible
        // match wins; an incompatible file of the right name is passed over and the search goes
        // deeper.
        for (File child : children) {
            if (!child.isDirectory()
                    && libraryName.equalsIgnoreCase(child.getName())
                    && isCompatibleWithCurrentProcess(child)) {
                // The match is made world-readable and executable before its directory is
                // returned.
                prepareNativeLibrary(child);
                return dir;
            }
        }
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findLibraryDir(child, libraryName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Non-ELF or unreadable files are treated as compatible; ELF files must match the process bitness.
    static boolean isCompatibleWithCurrentProcess(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] header = new byte[5];
            // A single read can return fewer than five bytes; such a short header is treated as
            // compatible.
            int read = input.read(header);
            if (read < header.length) {
                return true;
            }
            if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
                return true;
            }
            // The fifth byte is the ELF class, compared against the process bitness.
            return matchesElfClass(header[4], android.os.Process.is64Bit());
        } catch (IOException ignored) {
            return true;
        }
    }

    /**
     * True only when the directory holds at least one .so and none matches the process; an empty
     * directory, one without .so files or one that cannot be listed gives false. Subdirectories
     * are not examined.
     */
    static boolean hasOnlyIncompatibleLibraries(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }
        boolean sawNativeLibrary = false;
        for (File file : files) {
            if (!isNativeLibrary(file)) {
                continue;
            }
            sawNativeLibrary = true;
            if (isCompatibleWithCurrentProcess(file)) {
                return false;
            }
        }
        return sawNativeLibrary;
    }

    // ELFCLASS32 is 1, ELFCLASS64 is 2.
    static boolean matchesElfClass(byte elfClass, boolean processIs64Bit) {
        // For example a 64-bit process accepts class byte 2 and rejects 1.
        return elfClass == (processIs64Bit ? 2 : 1);
    }

    /**
     * Checks only direct children, not subdirectories.
     */
    private static boolean containsSo(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (isNativeLibrary(file)) {
                return true;
            }
        }
        return false;
    }
}
