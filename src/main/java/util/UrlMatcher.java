package util;

/**
 * Prefix match of a URL against a page address.
 */
public final class UrlMatcher {

    /** Kept for callers that reach matches through the instance. */
    public static final UrlMatcher INSTANCE = new UrlMatcher();

    private UrlMatcher() {
    }

    /** True when url starts with prefix; a null url or prefix never matches. */
    public static boolean matches(String url, String prefix) {
        return url != null && prefix != null && url.startsWith(prefix);
    }
}
