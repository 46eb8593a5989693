package sellatix.version;

/**
 * Thrown when two versions of different scopes are compared.
 */
public class InvalidScopeException extends Exception {
    public InvalidScopeException() {
    }
}
