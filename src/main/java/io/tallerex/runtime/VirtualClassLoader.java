package io.tallerex.runtime;

import dalvik.system.DexClassLoader;

import java.net.URL;

/**
 * Class loader over a clone's APKs. It is a DexClassLoader with its own pathList, so hidden
 * BaseDexClassLoader calls such as addDexPath work on it.
 *
 * <p>With host isolation (the initial load, whose parent is the host app loader) lookups go to the
 * boot class path first, then to the clone's own dex, and only then to the parent, so the host's
 * bundled libraries never shadow the clone's copies. Host runtime classes ("io.tallerex.") still
 * resolve in the parent first. Without isolation (a refresh layered on the previous plugin loader)
 * delegation is plain parent-first, so classes already loaded keep their identity. In both modes
 * the optional AndroidX WebKit compatibility jar is the last source for androidx.webkit classes.
 */
final class VirtualClassLoader extends DexClassLoader {
    private static final String HOST_CLASS_PREFIX = "io.tallerex.";
    private static final String WEBKIT_CLASS_PREFIX = "androidx.webkit.";

    /**
     * One place a class can come from. Returns null or throws ClassNotFoundException when it does
     * not have the class.
     */
    interface ClassSource {
        Class<?> load(String name) throws ClassNotFoundException;
    }

    private final boolean isolateHostClasses;
    private final ClassLoader bootLoader;
    private final WebkitCompatLoader webkitCompatLoader;

    private VirtualClassLoader(
            String dexPath,
            String optimizedDir,
            String librarySearchPath,
            ClassLoader parent,
            boolean isolateHostClasses,
            String webkitCompatJarPath) {
        super(dexPath, optimizedDir, librarySearchPath, parent);
        this.isolateHostClasses = isolateHostClasses;
        this.bootLoader = rootOf(parent);
        this.webkitCompatLoader = webkitCompatJarPath == null || webkitCompatJarPath.trim().isEmpty()
                ? null
                : new WebkitCompatLoader(webkitCompatJarPath, optimizedDir, this);
    }

    /**
     * Initial load: parent is the host app loader, whose own classes must not shadow the clone's.
     */
    static ClassLoader create(
            String dexPath,
            String optimizedDir,
            String librarySearchPath,
            ClassLoader parent,
            String webkitCompatJarPath) {
        return create(dexPath, optimizedDir, librarySearchPath, parent, true, webkitCompatJarPath);
    }

    /**
     * isolateHostClasses false gives parent-first delegation, as used when the loader is layered
     * on the previous plugin loader. A null or blank webkitCompatJarPath is skipped.
     */
    static ClassLoader create(
            String dexPath,
            String optimizedDir,
            String librarySearchPath,
            ClassLoader parent,
            boolean isolateHostClasses,
            String webkitCompatJarPath) {
        return new VirtualClassLoader(
                dexPath,
                optimizedDir,
                librarySearchPath,
                parent,
                isolateHostClasses,
                webkitCompatJarPath);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) {
            return loaded;
        }
        final ClassLoader parent = getParent();
        return loadByRule(
                name,
                isolateHostClasses,
                bootLoader == null ? null : bootLoader::loadClass,
                this::findClass,
                parent == null ? null : parent::loadClass,
                webkitCompatLoader == null ? null : webkitCompatLoader::findLocalClass);
    }

    /**
     * Resources follow the same order as classes: with isolation the clone's own entries win over
     * the parent's.
     */
    @Override
    public URL getResource(String name) {
        if (!isolateHostClasses) {
            return super.getResource(name);
        }
        URL url = bootLoader == null ? null : bootLoader.getResource(name);
        if (url == null) {
            url = findResource(name);
        }
        if (url == null && getParent() != null) {
            url = getParent().getResource(name);
        }
        return url;
    }

    /**
     * The delegation rule. Sources are tried in this order, null sources skipped:
     * isolated: boot, own, parent ("io.tallerex." classes: boot, parent, own);
     * not isolated: parent, own.
     * The webkit source comes last and only for "androidx.webkit." classes.
     */
    static Class<?> loadByRule(
            String name,
            boolean isolateHostClasses,
            ClassSource boot,
            ClassSource own,
            ClassSource parent,
            ClassSource webkit) throws ClassNotFoundException {
        ClassSource[] order;
        if (!isolateHostClasses) {
            order = new ClassSource[] {parent, own};
        } else if (name.startsWith(HOST_CLASS_PREFIX)) {
            order = new ClassSource[] {boot, parent, own};
        } else {
            order = new ClassSource[] {boot, own, parent};
        }
        for (ClassSource source : order) {
            Class<?> found = tryLoad(source, name);
            if (found != null) {
                return found;
            }
        }
        if (name.startsWith(WEBKIT_CLASS_PREFIX)) {
            Class<?> found = tryLoad(webkit, name);
            if (found != null) {
                return found;
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Class<?> tryLoad(ClassSource source, String name) {
        if (source == null) {
            return null;
        }
        try {
            return source.load(name);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * The last loader of the parent chain, which on Android is the boot class loader. Null for a
     * null parent.
     */
    private static ClassLoader rootOf(ClassLoader parent) {
        ClassLoader cursor = parent;
        while (cursor != null && cursor.getParent() != null) {
            cursor = cursor.getParent();
        }
        return cursor;
    }

    /**
     * Holds the compatibility jar. Its parent is the clone loader, so the jar's classes link
     * against the clone's classes; the clone loader asks it only through findLocalClass, which
     * never goes back to the parent.
     */
    private static final class WebkitCompatLoader extends DexClassLoader {
        WebkitCompatLoader(String jarPath, String optimizedDir, ClassLoader parent) {
            super(jarPath, optimizedDir, null, parent);
        }

        Class<?> findLocalClass(String name) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }
}
