/*
 * Tests the two DescriptorFilter singletons with a stub Node that is both a class and a function
 * descriptor, so one type can serve as owner and as candidate.
 */
package app.core;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DescriptorFilterTest {
    /**
     * Returns itself as original and copy, and sends visitors to visitDescriptor, so no real
     * descriptor graph is needed.
     */
    static final class Node implements ClassDescriptor, FunctionDescriptor {
        final Annotations annotations;

        Node(String... annotations) {
            this.annotations = new Annotations(annotations);
        }

        @Override
        public Annotations getAnnotations() {
            return annotations;
        }

        @Override
        public DescriptorNode getOriginal() {
            return this;
        }

        @Override
        public <R, D> R accept(DescriptorVisitor<R, D> visitor, D data) {
            return visitor.visitDescriptor(this, data);
        }

        @Override
        public DescriptorNode getCopy() {
            return this;
        }
    }

    @Test
    public void excludesOnlyFunctionsCarryingTheExcludedAnnotation() {
        Node owner = new Node();
        Node excluded = new Node(ExcludedAnnotation.annotationName());
        // ExcludeAnnotatedFilter accepts a function with some other annotation and rejects one
        // carrying ExcludedAnnotation's name; AcceptAllFilter accepts even that one.
        assertTrue(DescriptorFilter.ExcludeAnnotatedFilter.INSTANCE.accepts(owner, new Node("Other")));
        assertFalse(DescriptorFilter.ExcludeAnnotatedFilter.INSTANCE.accepts(owner, excluded));
        assertTrue(DescriptorFilter.AcceptAllFilter.INSTANCE.accepts(owner, excluded));
    }

    @Test(expected = NullPointerException.class)
    public void rejectsNullDescriptors() {
        // Even AcceptAllFilter throws on a null owner rather than accepting it.
        DescriptorFilter.AcceptAllFilter.INSTANCE.accepts(null, new Node());
    }
}
