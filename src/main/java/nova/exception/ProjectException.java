package nova.exception;

/**
 * A project, model or name-index operation that cannot be carried out.
 */
public class ProjectException extends Exception {

    public ProjectException() {
        super();
    }

    public ProjectException(String message) {
        super(message);
    }

    public ProjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
