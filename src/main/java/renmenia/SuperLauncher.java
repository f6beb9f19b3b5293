/*
 * Fetches a server manifest and copies the files it lists into lib under the app home, then loads
 * the manifest's launch class from those files. All methods share the manifest field. syncFiles
 * first loads the embedded manifest to find the server, then replaces it with the server's copy.
 * createApplicationEnvironment and loadLaunchClass read whichever manifest is current, so a
 * manifest must be loaded first and the environment built before loading the class. After
 * rollBackManifest a manifest has to be loaded again.
 */
package renmenia;

import commons.SettingsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.image.Image;

public class SuperLauncher {
    private static final String MANIFEST = "manifest.properties";
    private final Path libPath = Paths.get(SettingsHelper.getAppHomeDir(), "lib");
    private final ViewController controller;
    private Properties manifest;
    private RenmeniaClassLoader classLoader;

    public SuperLauncher(ViewController controller) {
        this.controller = controller;
    }

    public void loadEmbeddedManifest() throws IOException {
        manifest = load(SuperLauncher.class.getResourceAsStream("/" + MANIFEST));
    }

    /*загрузка манифеста сервера и его файлов в lib*/
    public void syncFiles() throws IOException {
        loadEmbeddedManifest();
        URI server = URI.create(manifest.getProperty("server"));
        // If this fetch throws, the field still holds the embedded manifest.
        manifest = load(open(server, MANIFEST));
        String releaseNotes = manifest.getProperty("releaseNotes");
        if (releaseNotes != null) {
            try (InputStream is = open(server, releaseNotes)) {
                // The image is read fully while the stream is open, and only the finished Image is
                // posted to the FX thread.
                Image image = new Image(is);
                Platform.runLater(() -> controller.setImage(image));
            }
        }
        Files.createDirectories(libPath);
        String[] files = files();
        for (int i = 0; i < files.length; i++) {
            try (InputStream is = open(server, files[i])) {
                Files.copy(is, libPath.resolve(files[i]), StandardCopyOption.REPLACE_EXISTING);
            }
            // A fresh local on each pass, so each posted update sees its own value; with two files
            // the bar gets 0.5, then 1.0.
            double progress = (i + 1.0) / files.length;
            Platform.runLater(() -> controller.updateProgress(progress));
        }
    }

    public void rollBackManifest() {
        manifest = null;
    }

    public void createApplicationEnvironment() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        // The URLs follow the current manifest's list; whether the files exist is not checked
        // here.
        for (String file : files()) {
            urls.add(libPath.resolve(file).toUri().toURL());
        }
        // Parent-first delegation: a class that the launcher's own loader can find is taken from
        // there, not from lib.
        classLoader = new RenmeniaClassLoader(SuperLauncher.class.getClassLoader());
        classLoader.addUrls(urls);
    }

    Class<?> loadLaunchClass() throws ClassNotFoundException {
        return classLoader.loadClass(manifest.getProperty("launchClass"));
    }

    private String[] files() {
        // No trimming, so "a.jar, b.jar" yields " b.jar" as the second name.
        return manifest.getProperty("files").split(",");
    }

    private static InputStream open(URI server, String name) throws IOException {
        return Utils.openConnection(server.resolve(name)).getInputStream();
    }

    private static Properties load(InputStream is) throws IOException {
        Properties properties = new Properties();
        // Closes the caller's stream even when parsing fails.
        try (is) {
            properties.load(is);
        }
        return properties;
    }
}
