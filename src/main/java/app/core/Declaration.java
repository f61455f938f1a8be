package app.core;

/**
 * A declared element: a class or a function.
 */
public interface Declaration {
}
