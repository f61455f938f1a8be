/*
 * Each get() returns AppModule's private preferences file for the context supplied at that moment.
 */
package shared;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Provider;

public final class PreferencesFactory {
    private PreferencesFactory() {
    }

    public static Provider<SharedPreferences> create(AppModule module, Provider<Context> context) {
        return () -> module.providePreferences(context.get());
    }
}
