/*
 * Keeps the settings as one in-memory Properties set backed by settings.properties in the
 * application home directory. init must run first to create and load the file; getters then read
 * from memory, and saveSetting rewrites the file on each change. The home directory comes from the
 * app.home system property, read once when the class is initialised, so that property has to be
 * set beforehand.
 */
package commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SettingsHelper {

    private final static Logger log = Logger.getLogger("Launcher");
    private static final String APP_HOME_DIR = System.getProperty("app.home");
    private static final String PROPERTIES_FILENAME = APP_HOME_DIR + "/settings.properties";
    private static Properties settingsProperty = new Properties();

    private SettingsHelper() {
    }

    public static void init() {
        File propertiesFile = new File(PROPERTIES_FILENAME);
        try {
            // Parent folders and an empty file are created so that the first run loads an empty
            // set instead of failing; any IOException is only logged.
            if (!propertiesFile.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                propertiesFile.getParentFile().mkdirs();
            }
            if (!propertiesFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                propertiesFile.createNewFile();
            }
            try (FileInputStream propertiesFileInput = new FileInputStream(propertiesFile)) {
                settingsProperty.load(propertiesFileInput);
            }
        } catch (IOException ioe) {
            log.log(Level.SEVERE, Arrays.toString(ioe.getStackTrace()));
        }
    }

    /*чтение настроек*/
    public static String getSetting(Setting setting) {
        // Returns null when the key is absent, because the enum default is not applied on reading.
        return settingsProperty.getProperty(setting.property);
    }

    public static Boolean getBooleanSetting(Setting setting) {
        return Boolean.parseBoolean(getSetting(setting));
    }

    public static Integer getIntSetting(Setting setting) {
        // A missing or non-numeric value makes Integer.parseInt throw NumberFormatException, for
        // example when there is no http.proxyPort key.
        return Integer.parseInt(getSetting(setting));
    }

    /*сохранение настроек*/
    public static void saveSetting(Setting setting, String value) {
        if (value == null) {
            settingsProperty.setProperty(setting.property, setting.def);
        } else {
            settingsProperty.setProperty(setting.property, value);
        }
        // Every save writes all current settings, not just the changed one, with the key as the
        // header comment.
        try (FileOutputStream fosPropertiesToSave = new FileOutputStream(PROPERTIES_FILENAME)) {
            settingsProperty.store(fosPropertiesToSave, setting.property);
        } catch (IOException ioe) {
            log.log(Level.SEVERE, Arrays.toString(ioe.getStackTrace()));
        }
    }

    public static void saveBooleanSetting(Setting setting, Boolean value) {
        saveSetting(setting, Boolean.toString(value));
    }

    public static String getAppHomeDir() {
        return APP_HOME_DIR;
    }
}
