package app.api2;

/**
 * The in-app review goes through Play's ReviewManager (UrlLoadingClient). The library internals
 * the decompiler merged into this class (Play review client, zxing detector helpers, gradient
 * stops, GMS and datatransport pieces) are kept in ReviewHelperLibrary.java, out of the build.
 */
public final class ReviewHelper {
    private ReviewHelper() {
    }
}
