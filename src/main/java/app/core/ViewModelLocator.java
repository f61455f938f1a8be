package app.core;

import android.app.Activity;
import android.content.Context;

/**
 * Builds a screen's view model for the screen's application context.
 */
public final class ViewModelLocator {
    private final Context context;

    private ViewModelLocator(Context context) {
        this.context = context;
    }

    public static ViewModelLocator of(Activity activity) {
        return new ViewModelLocator(activity.getApplicationContext());
    }

    /**
     * The type needs a public constructor taking the application context.
     */
    public <T extends CardViewModel> T get(Class<T> type) {
        try {
            return type.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create view model " + type.getName(), e);
        }
    }
}
