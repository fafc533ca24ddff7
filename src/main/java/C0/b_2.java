/*
 * Pairs a fixed host string with a path checked to begin and end with a slash, plus a C0.a_2.
 */
package C0;

public final class b_2 {
    public final String a;
    public final String b;
    public final a_2 c;

    public b_2(final String b, final a_2 c) {
        // An empty path fails here first. A path of "/" alone passes both checks, while "/api"
        // fails only the trailing-slash test.
        if (b.isEmpty() || b.charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        if (!b.endsWith("/")) {
            throw new IllegalArgumentException("Path should end with a slash '/'");
        }
        this.a = "www2.app.example";
        this.b = b;
        this.c = c;
    }
}
