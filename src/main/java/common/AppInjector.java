package common;

import shared.Injector;

/**
 * The settings screens' name for the app's one injection graph (shared.AppInjector).
 */
public final class AppInjector {
    private AppInjector() {
    }

    public static Injector getComponent() {
        return shared.AppInjector.get();
    }
}
