package app.error;

/** Thrown when the device has no active network. */
public class OfflineException extends AuthException {

    public OfflineException() {
        super("offline");
    }
}
