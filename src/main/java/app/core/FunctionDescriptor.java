package app.core;

/**
 * Describes a function of a class.
 */
public interface FunctionDescriptor extends DescriptorNode {
}
