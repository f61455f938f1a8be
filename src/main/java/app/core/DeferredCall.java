package app.core;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that readies the owner's engine and then runs a query with
 * the three given strings on its store.
 */
public final class DeferredCall implements Callable<Object> {
    public final String scope, key, tag;
    public final ServiceHub owner;

    public DeferredCall(ServiceHub owner, String scope, String key, String tag) {
        this.owner = owner;
        this.scope = scope;
        this.key = key;
        this.tag = tag;
    }

    @Override
    public final Object call() {
        // The engine is readied before every query.
        ServiceHub.engine(this.owner).checkReady();
        return ServiceHub.engine(this.owner).store().query(this.scope, this.key, this.tag);
    }
}
