package app.core;

import android.content.Context;

/**
 * Gets the card's unblock challenge, which the user gives the help desk to get the unblock
 * response.
 */
public class ResetPinFirstStepViewModel extends CardViewModel {
    private final ObservableResult<String> challenge = new ObservableResult<>();

    public ResetPinFirstStepViewModel(Context context) {
        super(context);
    }

    public ObservableResult<String> getChallenge() {
        return challenge;
    }

    /**
     * Posts the challenge as hex, or null without an active credential or when the card refuses.
     */
    public void load() {
        runOnCard(() -> {
            if (smartCredential == null) {
                return null;
            }
            return parseAnswer(card().unblockPinChallenge()).optString("challenge", null);
        }, challenge, null);
    }
}
