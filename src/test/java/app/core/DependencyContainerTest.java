/*
 * Exercises DependencyContainer: building components from modules, sharing one instance per
 * component, holding executor work until eager initialisation, and rejecting bad dependency
 * graphs.
 */
package app.core;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DependencyContainerTest {
    static final class Service {
        final String name;

        Service(String name) {
            this.name = name;
        }
    }

    /**
     * Builds a component exposed as Service whose factory always reads String from the container.
     * needs declares one required dependency, or none when null, so the declared needs and the
     * actual ones can be made to differ.
     */
    private static Component<Service> service(Class<?> needs, int instantiation) {
        List<Dependency> dependencies = needs == null
                ? Collections.emptyList() : List.of(new Dependency(needs, true));
        return new Component<>(Set.of(Service.class), dependencies, instantiation,
                container -> new Service("built with " + container.get(String.class)));
    }

    @Test
    public void buildsComponentsOnceFromTheirDependenciesAndHoldsWorkUntilEagerInit() {
        List<Runnable> executed = new ArrayList<>();
        ComponentModule module = () -> List.of(service(String.class, Component.ALWAYS_EAGER),
                Component.ofInstance("text", String.class, CharSequence.class));
        // executed::add records work handed to the executor instead of running it, so the test can
        // count it.
        DependencyContainer container = new DependencyContainer(executed::add, List.of(module));
        ExecutorHolder holder = (ExecutorHolder) container.get(Lifecycle.class);
        // Lifecycle and CrashReporter resolve to one and the same ExecutorHolder.
        assertSame(container.get(CrashReporter.class), holder);
        holder.execute(() -> { });
        // Work submitted before initializeEager is held back and not passed to the executor.
        assertTrue(executed.isEmpty());

        container.initializeEager(false);
        // After eager initialisation exactly one runnable has reached the executor.
        assertEquals(1, executed.size());
        Service service = container.get(Service.class);
        assertEquals("built with text", service.name);
        // A second get returns the first instance rather than building a new one.
        assertSame(service, container.get(Service.class));
        assertEquals("text", container.get(CharSequence.class));
    }

    @Test
    public void failsOnMissingUndeclaredOrCyclicDependencies() {
        try {
            // A declared dependency with nothing to satisfy it fails at construction.
            new DependencyContainer(Runnable::run, List.of(), service(String.class, Component.LAZY));
            fail();
        } catch (DependencyException expected) {
        }
        DependencyContainer container = new DependencyContainer(Runnable::run, List.of(),
                service(null, Component.LAZY), Component.ofInstance("text", String.class));
        try {
            // The factory reads String without declaring it, and this fails when the component is
            // built, even though String is registered.
            container.get(Service.class);
            fail();
        } catch (DependencyException expected) {
        }
        try {
            // A component that needs itself forms a cycle and is rejected at construction.
            new DependencyContainer(Runnable::run, List.of(), service(Service.class, Component.LAZY));
            fail();
        } catch (DependencyException expected) {
        }
    }
}
