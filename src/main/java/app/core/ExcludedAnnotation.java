package app.core;

/**
 * Names the annotation that keeps a function out of {@link DescriptorFilter.ExcludeAnnotatedFilter}.
 */
public final class ExcludedAnnotation {

    public static String annotationName() {
        return ExcludedAnnotation.class.getName();
    }
}
