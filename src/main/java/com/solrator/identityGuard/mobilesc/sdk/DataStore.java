/*
 * Keeps process-wide state: init stores the application context, and each getter builds its store
 * from that context once, then hands the same instance to every caller. Every method locks the
 * class, so concurrent first calls still build a store only once.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;

/**
 * Holds the SDK's option stores. init must run first; each store is read from its file on first
 * use.
 */
public class DataStore {
    private static Context context;
    private static OptionsStore optionsStore;
    private static EntBTSessionOptions btOptionsStore;

    public static synchronized void init(Context ctx) {
        if (context == null) {
            // Keeping the application context rather than ctx keeps an activity out of a static
            // field; later init calls are ignored.
            context = ctx.getApplicationContext();
        }
    }

    public static synchronized OptionsStore getOptionsStore() throws InitializationException {
        if (optionsStore == null) {
            optionsStore = new OptionsStore(getContext());
        }
        return optionsStore;
    }

    public static synchronized EntBTSessionOptions getBTOptionsStore() throws InitializationException {
        if (btOptionsStore == null) {
            btOptionsStore = new EntBTSessionOptions(getContext());
        }
        return btOptionsStore;
    }

    private static Context getContext() throws InitializationException {
        // A getter called before init throws here and leaves its store null, so a call after init
        // can still build it.
        if (context == null) {
            throw new InitializationException("DataStore.init has not been called.");
        }
        return context;
    }
}
