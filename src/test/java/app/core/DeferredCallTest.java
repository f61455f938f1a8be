/*
 * Checks that DeferredCall.call first calls the engine's checkReady, then asks its store with the
 * scope, key and tag it was built with, and returns the store's answer. The calls list records the
 * order, and joining the arguments as s/k/t shows each one arrived in its place.
 */
package app.core;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DeferredCallTest {
    @Test
    public void readiesTheEngineThenQueriesItsStore() {
        List<String> calls = new ArrayList<>();
        ServiceHub hub = new ServiceHub(new ServiceHub.Engine() {
            @Override
            public void checkReady() {
                calls.add("ready");
            }

            @Override
            public ServiceHub.Store store() {
                return (scope, key, tag) -> {
                    calls.add("query");
                    return scope + "/" + key + "/" + tag;
                };
            }
        });
        assertEquals("s/k/t", new DeferredCall(hub, "s", "k", "t").call());
        assertEquals(List.of("ready", "query"), calls);
    }
}
