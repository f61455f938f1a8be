package shared;

import com.elrero.android.pivd.DCEApplication;

/**
 * Hands out the one injection graph that DCEApplication builds at start.
 */
public final class AppInjector {
    private AppInjector() {
    }

    public static Injector get() {
        return DCEApplication.getComponent();
    }
}
