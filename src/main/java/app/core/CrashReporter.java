package app.core;

/**
 * The role under which a {@link DependencyContainer} offers its {@link ExecutorHolder} to
 * components that report failures.
 */
public interface CrashReporter {
}
