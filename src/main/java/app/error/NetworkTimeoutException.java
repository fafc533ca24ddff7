package app.error;

/** Thrown when the server does not answer within the read timeout. */
public class NetworkTimeoutException extends AuthException {

    public NetworkTimeoutException() {
        super("timeout");
    }
}
