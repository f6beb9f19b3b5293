/*
 * Lists the launcher's settings, each pairing its key in the properties file with a default text
 * value that is written when a null value is saved.
 */
package commons;

public enum Setting {
    ENABLE_PROXY("enableProxy", "false"),
    PROXY_PORT("http.proxyPort", "8000"),
    PROXY_USER("http.proxyUser", ""),
    PROXY_PASSWORD("http.proxyPassword", ""),
    PROXY_HOST("http.proxyHost", ""),
    HAS_UPDATE("hasUpdate", "false"),
    PENDING_UPDATE("pendingUpdate", "false");

    public final String property;
    public final String def;

    Setting(String property, String def) {
        this.property = property;
        this.def = def;
    }
}
