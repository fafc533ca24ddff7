package app.error;

/** Thrown for an HTTP 5xx answer; the message is the status code. */
public class ServerException extends AuthException {

    public ServerException(String statusCode) {
        super(statusCode);
    }
}
