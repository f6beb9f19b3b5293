/*
 * Sets up the launcher environment and offers shared helpers. makeProperties reads flags from the
 * bundled environment.properties and stores the chosen data folder as the app.home system
 * property. SettingsHelper reads that property for its file location, so makeProperties has to run
 * before SettingsHelper is used. openConnection opens URL connections through the saved proxy
 * settings when they are enabled, and existsLibPath checks for a non-empty lib folder under the
 * home directory.
 */
package renmenia;

import commons.Setting;
import commons.SettingsHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {

    private static final Logger log = Logger.getLogger("Utils");
    /**
     * Holds the last loaded environment.properties, and only makeProperties fills it.
     */
    private static Properties properties;

    /**
     * Throws if reached, for example through reflection, so no instance is made.
     */
    private Utils() throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    static public void makeProperties() {
        try {
            InputStream is = Utils.class.getResourceAsStream("/environment.properties");
            properties = new Properties();
            properties.load(is);
            is.close();
            // Both flags read as false when their key is missing. rncb is checked first, so it
            // wins when both are true.
            boolean rncb = Boolean.parseBoolean(properties.getProperty("rncb"));
            boolean horeca = Boolean.parseBoolean(properties.getProperty("horeca"));
            File path;

            // On either Windows value the folder sits under the ProgramData environment variable.
            // Everywhere else it is a dot-prefixed, hidden folder inside user.home, with the same
            // two inner folder levels chosen by the flags.
            switch (OS.current) {
                case windows:
                case windows_x64:
                    if (rncb) {
                        path = Paths.get(System.getenv("ProgramData")).resolve("RNCB").resolve("Rncb_Kassa").toFile();
                    } else {
                        if (horeca) {
                            path = Paths.get(System.getenv("ProgramData")).resolve("BIFIT").resolve("Kassa_Obschepit").toFile();
                        } else {
                            path = Paths.get(System.getenv("ProgramData")).resolve("BIFIT").resolve("Bifit_Kassa").toFile();
                        }
                    }
                    break;
                default:
                    if (rncb) {
                        path = Paths.get(System.getProperty("user.home")).resolve(".RNCB").resolve("Rncb_Kassa").toFile();
                    } else {
                        if (horeca) {
                            path = Paths.get(System.getProperty("user.home")).resolve(".BIFIT").resolve("Kassa_Obschepit").toFile();
                        } else {
                            path = Paths.get(System.getProperty("user.home")).resolve(".BIFIT").resolve("Bifit_Kassa").toFile();
                        }
                    }
                    break;
            }
            // Stored as an absolute path; if anything above throws, app.home stays unset.
            System.getProperties().setProperty("app.home", path.getAbsolutePath());
        } catch (IllegalArgumentException | IOException e) {
            log.log(Level.SEVERE, "Некорректный файл настроек", e);
        }
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /*Проверка на использование прокси*/
    public static URLConnection openConnection(URI uri) throws IOException {
        // Each request's URI is echoed to standard output before connecting.
        System.out.println("GET " + uri);
        URL url = uri.toURL();
        URLConnection connection;
        // Proxy settings are reread on every call, so saved changes apply to the next connection.
        if (SettingsHelper.getBooleanSetting(Setting.ENABLE_PROXY)) {
            int proxyPort = SettingsHelper.getIntSetting(Setting.PROXY_PORT);
            String proxyHost = SettingsHelper.getSetting(Setting.PROXY_HOST);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            String proxyUser = SettingsHelper.getSetting(Setting.PROXY_USER);
            // Authenticator.setDefault replaces the process-wide authenticator. This one answers
            // only challenges whose host equals the proxy host, and it reads the password when
            // asked, not when installed.
            if (isNotEmpty(proxyUser)) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        if (this.getRequestingHost().equals(proxyHost)) {
                            return new PasswordAuthentication(proxyUser, SettingsHelper.getSetting(Setting.PROXY_PASSWORD).toCharArray());
                        }
                        return null;
                    }
                });
            }
            connection = url.openConnection(proxy);
        } else {
            connection = url.openConnection();
        }
        // Only the connect timeout is set, to 5000 ms; the read timeout is left as it was.
        connection.setConnectTimeout(5000);
        return connection;
    }

    /*проверка на наличие и не пустой  каталог lib*/
    public static boolean existsLibPath() {
        Path path = Paths.get(SettingsHelper.getAppHomeDir() + File.separator + "lib");
        // Returns true only when lib exists, is a directory and holds at least one entry. A
        // listing error is logged and gives false.
        if (Files.exists(path) && Files.isDirectory(path)) {
            try {
                return !isDirectoryEmpty(path);
            } catch (IOException e) {
                log.severe(String.valueOf(e));
            }
        }
        return false;
    }

    private static boolean isDirectoryEmpty(Path directory) throws IOException {
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            // Checking for a single entry is enough, so a large folder is not listed in full.
            return !directoryStream.iterator().hasNext();
        }
    }
}
