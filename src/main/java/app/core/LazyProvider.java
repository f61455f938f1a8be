/*
 * A javax.inject Provider that waits until the first request to build its object and gives the
 * stored ComponentFactory to the factory function at that point.
 */
package app.core;

import java.util.function.Function;
import javax.inject.Provider;

/**
 * Creates its instance with the factory on the first {@link #get()} and returns that same
 * instance afterwards.
 */
public final class LazyProvider<T> implements Provider<T> {
    private final Function<ComponentFactory, T> factory;
    private final ComponentFactory dependencies;
    /**
     * Volatile so that a thread reading a non-null instance outside the lock also sees a fully
     * built object.
     */
    private volatile T instance;

    public LazyProvider(Function<ComponentFactory, T> factory, ComponentFactory dependencies) {
        this.factory = factory;
        this.dependencies = dependencies;
    }

    @Override
    public T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                // Read again under the lock because another thread may have built the object while
                // this one waited, so the factory runs only once.
                result = instance;
                if (result == null) {
                    result = factory.apply(dependencies);
                    instance = result;
                }
            }
        }
        return result;
    }
}
