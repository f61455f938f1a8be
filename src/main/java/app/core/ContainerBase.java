package app.core;

import javax.inject.Provider;

/**
 * Gives out instances by the interface they are registered under.
 */
public abstract class ContainerBase {

    /** Returns the provider registered for {@code anInterface}, or null when there is none. */
    public abstract <T> Provider<T> getProvider(Class<T> anInterface);

    /** Returns the instance registered for {@code anInterface}, or null when there is none. */
    public <T> T get(Class<T> anInterface) {
        Provider<T> provider = getProvider(anInterface);
        return provider == null ? null : provider.get();
    }
}
