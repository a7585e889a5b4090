package nova.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the class files (or other files with one extension) directly inside a folder, a class
 * path folder or a folder of a jar.
 */
public class ClassFinder {

    /** The one loader of plug-in classes: the application's, then each plug-in folder and jar added. */
    public static final Loader LOADER = new Loader();

    public static class Loader extends URLClassLoader {
        Loader() {
            super(new URL[0], ClassFinder.class.getClassLoader());
        }

        /** Adds a folder holding plug-in packages, or a jar; one added twice is kept once. */
        public void add(File f) {
            try {
                addURL(f.toURI().toURL());
            } catch (MalformedURLException e) {}
        }
    }

    /**
     * Names ("Foo.class") of the files ending in "." + ext directly in basePath, looked up on the
     * class path first and, unless restricted, on the file system. A path found nowhere throws
     * NullPointerException.
     */
    public static ArrayList listClasses(ClassLoader loader, String basePath, String ext, boolean restricted) {
        String suffix = "." + ext;
        URL url = loader == null ? null : loader.getResource(basePath.endsWith("/") ? basePath : basePath + "/");
        if (url != null && "jar".equals(url.getProtocol())) {
            try {
                JarURLConnection c = (JarURLConnection) url.openConnection();
                return listEntries(c.getJarFile(), c.getEntryName(), suffix);
            } catch (IOException e) {
                throw new NullPointerException("Cannot read " + url + ": " + e.getMessage());
            }
        }
        File dir = null;
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
            } catch (IOException e) {
                dir = new File(url.getPath());
            }
        } else if (!restricted) {
            dir = new File(basePath);
        }
        if (dir == null || !dir.isDirectory()) throw new NullPointerException("No such folder: " + basePath);
        ArrayList names = new ArrayList();
        String[] files = dir.list();
        if (files != null) {
            for (String f : files) {
                if (f.endsWith(suffix) && f.indexOf('$') < 0 && new File(dir, f).isFile()) names.add(f);
            }
        }
        return names;
    }

    /**
     * Names ("Foo.class") of the entries ending in "." + ext directly in folder pkgDir of the jar
     * file, which joins LOADER. A missing or unreadable jar throws IOException.
     */
    public static ArrayList listJarClasses(String jar, String pkgDir, String ext) throws IOException {
        JarFile jarFile = new JarFile(jar);
        LOADER.add(new File(jar));
        try {
            return listEntries(jarFile, pkgDir, "." + ext);
        } finally {
            jarFile.close();
        }
    }

    static ArrayList listEntries(JarFile jarFile, String dir, String suffix) {
        String prefix = dir == null || dir.length() == 0 ? "" : (dir.endsWith("/") ? dir : dir + "/");
        ArrayList names = new ArrayList();
        for (Enumeration e = jarFile.entries(); e.hasMoreElements(); ) {
            JarEntry entry = (JarEntry) e.nextElement();
            String n = entry.getName();
            if (entry.isDirectory() || !n.startsWith(prefix) || !n.endsWith(suffix)) continue;
            String rest = n.substring(prefix.length());
            if (rest.indexOf('/') < 0 && rest.indexOf('$') < 0) names.add(rest);
        }
        return names;
    }
}
