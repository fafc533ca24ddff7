package app.error;

/** Any other failure while sending a request. */
public class UnexpectedErrorException extends RuntimeException {

    public UnexpectedErrorException(Throwable cause) {
        super(cause);
    }
}
