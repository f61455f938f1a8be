package shared;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the profile read from the managed app configuration and tells each listener on the main
 * handler when it is loaded.
 */
public class ConfigLoader {
    public interface Listener {
        void onProfileLoaded(Profile profile);
    }

    public final Handler handler;
    public final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public ConfigLoader(Handler handler) {
        this.handler = handler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setProfile(final Profile profile) {
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onProfileLoaded(profile);
            }
        });
    }
}
