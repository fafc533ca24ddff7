package app.error;

/** A result code from the API that the app shows as an error (8100, 9000, 9100); the message is the code. */
public class ServiceException extends Exception {

    public ServiceException(String resultCode) {
        super(resultCode);
    }
}
