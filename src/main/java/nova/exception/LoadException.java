package nova.exception;

/**
 * A project that cannot be put in place or shown.
 */
public class LoadException extends ProjectException {

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
