/*
 * Classifies the running system once, at class load, as 32-bit Windows, 64-bit Windows or other.
 */
package renmenia;

public enum OS {
    windows,
    windows_x64,
    other;

    public static final OS current = detect();

    private static OS detect() {
        if (!System.getProperty("os.name").startsWith("Windows")) {
            return other;
        }
        return System.getProperty("os.arch").contains("64") ? windows_x64 : windows;
    }
}
