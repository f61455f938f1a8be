package app.core;

import javax.inject.Provider;

/**
 * The container as one component's factory sees it: only the interfaces the component declares
 * as its dependencies can be requested.
 */
public final class ComponentFactory extends ContainerBase {
    public final Component<?> component;
    public final ContainerBase container;

    public ComponentFactory(Component<?> component, ContainerBase container) {
        this.component = component;
        this.container = container;
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> anInterface) {
        for (Dependency dependency : component.getDependencies()) {
            if (dependency.getInterface() == anInterface) {
                return container.getProvider(anInterface);
            }
        }
        throw new DependencyException(
            String.format("Undeclared dependency requested by component %s: %s", component, anInterface));
    }
}
