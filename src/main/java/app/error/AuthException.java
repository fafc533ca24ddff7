package app.error;

/**
 * A failed API exchange: no usable HTTP answer, an I/O error, or a status the app treats as an
 * authentication failure. The more specific network failures below extend it.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }

    public AuthException(Throwable cause) {
        super(cause);
    }

    /** A failure with no further detail (e.g. no card type stored for the offline barcode). */
    public AuthException() {
        super();
    }
}
