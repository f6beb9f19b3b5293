/*
 * Builds a class loader whose URLs are the entries of the java.class.path system property,
 * delegating to the given parent first as URLClassLoader does. More URLs can be appended later
 * through addUrls.
 */
package renmenia;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class RenmeniaClassLoader extends URLClassLoader {
    public RenmeniaClassLoader(ClassLoader parentClassLoader) {
        super(buildClasspath(System.getProperty("java.class.path")), parentClassLoader);
    }

    private static URL[] buildClasspath(String classPath) {
        if (classPath == null || classPath.trim().length() < 1) {
            return new URL[0];
        }
        List<URL> urls = new ArrayList<>();
        int pos;
        // Splits on the platform separator: on Unix, "a.jar:lib" adds a.jar inside the loop, and
        // lib is added after it.
        while ((pos = classPath.indexOf(File.pathSeparatorChar)) > -1) {
            String part = classPath.substring(0, pos);
            addClasspathPart(urls, part);
            classPath = classPath.substring(pos + 1);
        }
        addClasspathPart(urls, classPath);
        return urls.toArray(new URL[urls.size()]);
    }

    private static void addClasspathPart(List<URL> urls, String part) {
        // Blank entries, such as the one between the separators in "a.jar::b.jar", are skipped.
        if (part == null || part.trim().length() < 1) {
            return;
        }
        try {
            urls.add(new File(part).toURI().toURL());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    void addUrls(List<URL> urls) {
        for (URL url : urls) {
            addURL(url);
        }
    }
}
