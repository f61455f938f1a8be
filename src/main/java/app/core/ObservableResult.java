package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A value a view model posts from any thread; the screens observing it get it on the main thread
 * while they are not destroyed.
 */
public class ObservableResult<T> {
    public interface Observer<T> {
        void onChanged(T value);
    }

    private final Map<Observer<T>, Activity> observers = new ConcurrentHashMap<>();

    public void observe(Activity owner, Observer<T> observer) {
        observers.put(observer, owner);
    }

    public void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }

    /**
     * Must run on the main thread. A destroyed owner's observer is dropped instead of called.
     */
    public void setValue(T value) {
        for (Iterator<Map.Entry<Observer<T>, Activity>> it = observers.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<Observer<T>, Activity> entry = it.next();
            if (entry.getValue().isDestroyed()) {
                it.remove();
            } else {
                entry.getKey().onChanged(value);
            }
        }
    }
}
