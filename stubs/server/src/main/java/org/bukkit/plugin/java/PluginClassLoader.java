// Stand-in for Bukkit's org.bukkit.plugin.java.PluginClassLoader.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class loader of one plugin jar: asks the server's loader, then the jar, then the other plugins' jars.
 */
final class PluginClassLoader extends URLClassLoader {

    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();

    static {
        ClassLoader.registerAsParallelCapable();
    }

    PluginClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
        LOADERS.add(this);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : LOADERS) {
                if (other == this) continue;
                Class<?> c = other.own(name);
                if (c != null) return c;
            }
            throw e;
        }
    }

    /** A class of this jar only, or null. */
    private Class<?> own(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
