package app.webkit;

public final class PathMatcher {
    public final String authority;
    public final String path;
    public final AssetsPathHandler handler;

    public PathMatcher(final String path, final AssetsPathHandler handler) {
        // The empty-string check runs first, so charAt never throws. "/" alone passes both checks.
        // The host is fixed whatever path is given.
        if (path.isEmpty() || path.charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        if (!path.endsWith("/")) {
            throw new IllegalArgumentException("Path should end with a slash '/'");
        }
        this.authority = "www2.app.example";
        this.path = path;
        this.handler = handler;
    }
}
