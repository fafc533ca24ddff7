package util;

/**
 * Null-safe string checks used across the screens, backed by commons-lang3.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when both are null or both hold the same characters. */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    /** True for a value of at least one character. */
    public static boolean isNotEmpty(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }

    /** Compares like String.compareTo, with null ordered before any value. */
    public static int compare(String a, String b) {
        return org.apache.commons.lang3.StringUtils.compare(a, b);
    }

    /** The value, or defaultValue when it is null or "". */
    public static String defaultIfEmpty(String value, String defaultValue) {
        return org.apache.commons.lang3.StringUtils.defaultIfEmpty(value, defaultValue);
    }

    /** True when the URL's query carries the browser=external marker. */
    public static boolean isExternalBrowser(String url) {
        int queryIdx = url != null ? url.indexOf('?') : -1;
        if (queryIdx < 0) {
            return false;
        }
        for (String param : url.substring(queryIdx + 1).split("&")) {
            if ("browser=external".equals(param)) {
                return true;
            }
        }
        return false;
    }

    /** Compares a result code with an expected one. */
    public static boolean isSameCode(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    /** True when the value holds something other than whitespace. */
    public static boolean hasText(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(value);
    }
}
