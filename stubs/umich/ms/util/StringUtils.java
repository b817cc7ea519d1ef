// Stand-in for the umich.ms string helpers. Written from its callers.
package umich.ms.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for null, "" and strings of only whitespace. */
    public static boolean isNullOrWhitespace(String s) {
        return s == null || s.isBlank();
    }
}
