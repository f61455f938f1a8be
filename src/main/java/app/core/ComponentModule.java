package app.core;

import java.util.List;

/**
 * Contributes a group of components to a {@link DependencyContainer}.
 */
public interface ComponentModule {
    List<Component<?>> getComponents();
}
