package app.core;

/**
 * The role under which a {@link DependencyContainer} offers its {@link ExecutorHolder} to
 * components that follow the container's start.
 */
public interface Lifecycle {
}
