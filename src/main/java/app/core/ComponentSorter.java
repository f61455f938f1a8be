/*
 * Depth-first topological sort: an interface-to-providers map is built first, then each component
 * is visited in the given order and appended only after the providers of its dependencies. Given
 * [A, B] where A depends on an interface B provides, the result is [B, A].
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders components so that each follows the components providing its dependencies; otherwise
 * the given order is kept. A dependency cycle throws {@link DependencyException}.
 */
public final class ComponentSorter {

    public static List<Component<?>> sort(List<Component<?>> components) {
        Map<Class<?>, List<Component<?>>> providers = new HashMap<>();
        for (Component<?> component : components) {
            for (Class<?> anInterface : component.getProvidedInterfaces()) {
                providers.computeIfAbsent(anInterface, key -> new ArrayList<>()).add(component);
            }
        }
        List<Component<?>> sorted = new ArrayList<>();
        Set<Component<?>> visiting = new HashSet<>();
        for (Component<?> component : components) {
            visit(component, providers, visiting, sorted);
        }
        return sorted;
    }

    private static void visit(Component<?> component, Map<Class<?>, List<Component<?>>> providers,
                              Set<Component<?>> visiting, List<Component<?>> sorted) {
        // This check must come before the visiting one: visiting is never emptied, so a component
        // reached a second time would otherwise look like a cycle.
        if (sorted.contains(component)) {
            return;
        }
        if (!visiting.add(component)) {
            throw new DependencyException("Dependency cycle through component " + component);
        }
        for (Dependency dependency : component.getDependencies()) {
            List<Component<?>> found = providers.get(dependency.getInterface());
            // A dependency no component provides is skipped here; every provider of an interface
            // is placed first.
            if (found != null) {
                for (Component<?> provider : found) {
                    visit(provider, providers, visiting, sorted);
                }
            }
        }
        sorted.add(component);
    }
}
