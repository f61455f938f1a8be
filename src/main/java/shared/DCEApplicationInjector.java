/*
 * Sets the graph's ConfigLoader as the profileLoader field of DCEApplication.
 */
package shared;

import com.elrero.android.pivd.DCEApplication;

public final class DCEApplicationInjector {
    private DCEApplicationInjector() {
    }

    public static void injectProfileLoader(DCEApplication instance, ConfigLoader value) {
        instance.profileLoader = value;
    }
}
