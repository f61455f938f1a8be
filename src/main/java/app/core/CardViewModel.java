package app.core;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;

import org.json.JSONException;
import org.json.JSONObject;

import core.EntrustCredential;
import shared.AppInjector;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the PIN screens' view models share: the active credential, its PIN rules, and its card,
 * which is called off the main thread because the card channel blocks its caller while it posts
 * to the main looper.
 */
public abstract class CardViewModel implements PinPolicy {
    private static final String TAG = "CardViewModel";

    /** One worker, so card calls never overlap: the channel has one result slot per kind of call. */
    private static final ExecutorService CARD_WORKER = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "card");
        thread.setDaemon(true);
        return thread;
    });

    public final Context context;
    public Credential credential;
    public SmartCredential smartCredential;
    private int minLength = DEFAULT_MIN_LENGTH;

    protected CardViewModel(Context context) {
        this.context = context;
    }

    /**
     * Finds the active credential and reads its PIN rules. Without one, the calls report so.
     */
    public void init() {
        credential = findCredential(AppInjector.get().credentialsProvider());
        smartCredential = credential instanceof EntrustCredential ? ((EntrustCredential) credential).smartCredential : null;
        if (smartCredential != null) {
            minLength = smartCredential.getPinRules(context).getMinimumLength();
        }
    }

    /** The credential the screen is for: the active one. */
    protected Credential findCredential(CredentialsProvider provider) {
        return provider.getActiveCredential();
    }

    @Override
    public int getMinLength() {
        return minLength;
    }

    @Override
    public int getMaxLength() {
        return MAX_LENGTH;
    }

    /**
     * Opens the card's channel; the first call in the process loads the card page and waits for it.
     */
    public JavaScriptCardChannel card() {
        return smartCredential.getJavaScriptSmartCredential(context);
    }

    /**
     * Runs the job on the card worker and posts its value; a job that throws posts onFailure.
     */
    public <T> void runOnCard(final Callable<T> job, final ObservableResult<T> result, final T onFailure) {
        CARD_WORKER.execute(() -> {
            T value;
            try {
                value = job.call();
            } catch (Exception e) {
                Log.e(TAG, "Card call failed", e);
                value = onFailure;
            }
            result.postValue(value);
        });
    }

    /**
     * The card page answers each call with a JSON text: success, status (the card's status word as
     * hex), and the call's own fields. A missing or unreadable answer reads as a failure.
     */
    public static JSONObject parseAnswer(String answer) {
        try {
            return answer == null ? new JSONObject() : new JSONObject(answer);
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable card answer", e);
            return new JSONObject();
        }
    }
}
