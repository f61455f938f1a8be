package app.core;

/**
 * Visits a {@link DescriptorNode} with a context and gives a result.
 */
public interface DescriptorVisitor<R, D> {
    R visitDescriptor(DescriptorNode descriptor, D data);
}
