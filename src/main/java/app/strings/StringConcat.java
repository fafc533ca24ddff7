package app.strings;

/**
 * Builds a JavaScript call from its three parts, e.g. "updateStationCd('", code, "')".
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }
}
