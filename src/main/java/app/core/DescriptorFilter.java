package app.core;

/**
 * Decides whether a function of a class descriptor is accepted.
 */

public interface DescriptorFilter {

	/* Accepts every function. */
	static final class AcceptAllFilter implements DescriptorFilter {
		public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

		final public boolean accepts(ClassDescriptor classDescriptor,
				FunctionDescriptor functionDescriptor) {
			// Null arguments are rejected even though the result does not depend on them.
			ParamChecks.checkNotNull(classDescriptor, "classDescriptor");
			ParamChecks.checkNotNull(functionDescriptor, "functionDescriptor");
			return true;
		}
	};

	/* Rejects functions that carry the excluding annotation. */
	final public static class ExcludeAnnotatedFilter implements DescriptorFilter {
		/**
		 * Stateless, so the single shared instance is enough.
		 */
		public static final ExcludeAnnotatedFilter INSTANCE =
				new ExcludeAnnotatedFilter();

		@Override
		final public boolean accepts(ClassDescriptor classDescriptor,
				FunctionDescriptor functionDescriptor) {
			ParamChecks.checkNotNull(classDescriptor, "classDescriptor");
			ParamChecks.checkNotNull(functionDescriptor, "functionDescriptor");

			// A function is accepted only when it lacks the excluded annotation.
			return !functionDescriptor.getAnnotations().hasAnnotation(ExcludedAnnotation.annotationName());
		}
	}

	/**
	 * Returns whether the given function of the given class is accepted.
	 */
	boolean accepts(ClassDescriptor classDescriptor, FunctionDescriptor functionDescriptor);
};
