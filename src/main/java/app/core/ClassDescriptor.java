package app.core;

/**
 * Describes a class.
 */
public interface ClassDescriptor extends DescriptorNode {
}
