package app.core;

/**
 * Holds the engine that a {@link DeferredCall} readies and queries.
 */
public final class ServiceHub {
    private final Engine engine;

    public ServiceHub(Engine engine) {
        this.engine = engine;
    }

    public static Engine engine(ServiceHub hub) {
        return hub.engine;
    }

    /** Readied before each query; then answers from its store. */
    public interface Engine {
        void checkReady();

        Store store();
    }

    /** Answers a query by scope, key and tag. */
    public interface Store {
        Object query(String scope, String key, String tag);
    }
}
