package app.core;

/**
 * A dependency of a {@link Component} that the container cannot satisfy.
 */
public class DependencyException extends AppException {

    public DependencyException(String message) {
        super(message);
    }
}
