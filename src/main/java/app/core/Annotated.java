package app.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Something that carries annotations, known by name.
 */
public interface Annotated {

    Annotations getAnnotations();

    /** The names of the annotations an element carries. */
    final class Annotations {
        private final Set<String> names;

        public Annotations(String... names) {
            this.names = new HashSet<>(Arrays.asList(names));
        }

        public boolean hasAnnotation(String name) {
            return names.contains(name);
        }
    }
}
