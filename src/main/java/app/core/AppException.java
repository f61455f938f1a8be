/*
 * An unchecked exception that carries only a message string.
 */
package app.core;

public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }

}
