package app.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * One entry of a {@link DependencyContainer}: the interfaces it is registered under, the
 * dependencies its factory may request, and when it is created.
 */
public final class Component<T> {
    /** Created on first request. */
    public static final int LAZY = 0;
    /** Created by every {@link DependencyContainer#initializeEager}. */
    public static final int ALWAYS_EAGER = 1;
    /** Created by {@link DependencyContainer#initializeEager} when it is passed true. */
    public static final int CONDITIONALLY_EAGER = 2;

    private final Set<Class<? super T>> providedInterfaces;
    private final List<Dependency> dependencies;
    private final int instantiation;
    private final Function<ComponentFactory, T> factory;

    public Component(Set<Class<? super T>> providedInterfaces, List<Dependency> dependencies,
                     int instantiation, Function<ComponentFactory, T> factory) {
        this.providedInterfaces = Collections.unmodifiableSet(new LinkedHashSet<>(providedInterfaces));
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.instantiation = instantiation;
        this.factory = factory;
    }

    /** A component without dependencies whose instance already exists. */
    @SafeVarargs
    public static <T> Component<T> ofInstance(T instance, Class<T> anInterface,
                                              Class<? super T>... additionalInterfaces) {
        Set<Class<? super T>> interfaces = new LinkedHashSet<>();
        interfaces.add(anInterface);
        Collections.addAll(interfaces, additionalInterfaces);
        return new Component<>(interfaces, Collections.emptyList(), LAZY, container -> instance);
    }

    public Set<Class<? super T>> getProvidedInterfaces() {
        return providedInterfaces;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public Function<ComponentFactory, T> getFactory() {
        return factory;
    }

    public boolean isAlwaysEager() {
        return instantiation == ALWAYS_EAGER;
    }

    public boolean isConditionallyEager() {
        return instantiation == CONDITIONALLY_EAGER;
    }

    @Override
    public String toString() {
        return "Component" + providedInterfaces;
    }
}
