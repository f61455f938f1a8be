package app.core;

/**
 * A descriptor that carries annotations and can be visited.
 */
public interface DescriptorNode extends Annotated, Declaration {

    DescriptorNode getOriginal();

    /**
     * Passes this descriptor and {@code data} to the visitor and returns its result.
     *
     * type param <R> the visitor's result type.
     * type param <D> the type of the context passed along to the visitor.
     */
    <R, D> R accept(DescriptorVisitor<R, D> visitor, D data);
    DescriptorNode getCopy();
}
