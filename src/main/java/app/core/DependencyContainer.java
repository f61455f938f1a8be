/*
 * Builds a dependency container from an executor, component modules and extra components,
 * registering one lazy provider per component under every interface it provides. The constructor
 * first adds a component wrapping an ExecutorHolder, then all module components, then the extra
 * ones. It orders them with ComponentSorter, registers them in that order, and throws
 * DependencyException if any required dependency has no provider. Instances are then reached
 * through getProvider, and initializeEager requests the eager components and flushes the executor
 * holder.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import javax.inject.Provider;

/**
 * A {@link ContainerBase} that registers the given {@link Component Components}, each behind
 * a {@link LazyProvider} for every interface it provides, and checks that all required
 * dependencies are present.
 */
public final class DependencyContainer extends ContainerBase {
    /**
     * Interface-to-provider map: all interfaces of one component share one provider object, and a
     * later registration for the same interface replaces an earlier one.
     */
    public final Map<Class<?>, LazyProvider<?>> providers = new HashMap<>();
    public final List<Component<?>> components;
    public final ExecutorHolder executorHolder;

    public DependencyContainer(Executor executor, Iterable<ComponentModule> modules,
                        Component<?>... additionalComponents) {
        executorHolder = new ExecutorHolder(executor);
        List<Component<?>> allComponents = new ArrayList<>();
        // The executor holder is registered under three interfaces, so it can satisfy dependencies
        // on ExecutorHolder, Lifecycle or CrashReporter.
        allComponents.add(Component.ofInstance(executorHolder, ExecutorHolder.class, Lifecycle.class, CrashReporter.class));

        for (ComponentModule module : modules) {
            allComponents.addAll(module.getComponents());
        }
        Collections.addAll(allComponents, additionalComponents);

        this.components = Collections.unmodifiableList(ComponentSorter.sort(allComponents));
        for (Component<?> component : this.components) {
            registerComponent(component);
        }

        checkDependencies();
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> anInterface) {
        // An interface that no component provides yields null from the map rather than an
        // exception.
        Checks.checkNotNull(anInterface, "Null interface requested.");
        //noinspection unchecked
        return (Provider<T>) providers.get(anInterface);
    }

    public final void checkDependencies() {
        for (Component<?> component : components) {
            for (Dependency dependency : component.getDependencies()) {
                // Optional dependencies may be missing; only the first unsatisfied required
                // dependency is reported.
                if (dependency.isRequired() && !providers.containsKey(dependency.getInterface())) {
                    throw new DependencyException(
                        String.format(
                            "Unsatisfied dependency for component %s: %s",
                            component,
                            dependency.getInterface()));
                }
            }
        }
    }

    public final <T> void registerComponent(Component<T> component) {
        LazyProvider<T> provider =
                new LazyProvider<>(component.getFactory(), new ComponentFactory(component, this));
        for (Class<? super T> anInterface : component.getProvidedInterfaces()) {
            providers.put(anInterface, provider);
        }
    }

    /**
     * Each eager component is requested through its first provided interface, which is enough
     * because all its interfaces share one provider; includeConditionallyEager decides whether
     * conditionally eager components are included.
     */
    public final void initializeEager(boolean includeConditionallyEager) {
        for (Component<?> component : components) {
            if (component.isAlwaysEager()
                    || (component.isConditionallyEager() && includeConditionallyEager)) {
                get(component.getProvidedInterfaces().iterator().next());
            }
        }
        executorHolder.flush();
    }
}
