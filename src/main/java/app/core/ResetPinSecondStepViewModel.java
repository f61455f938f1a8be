package app.core;

import android.content.Context;

/**
 * Sets a new PIN with the unblock response to the card's challenge.
 */
public class ResetPinSecondStepViewModel extends CardViewModel {
    private final ObservableResult<ResetPinResult> result = new ObservableResult<>();

    public ResetPinSecondStepViewModel(Context context) {
        super(context);
    }

    public ObservableResult<ResetPinResult> getResult() {
        return result;
    }

    /**
     * The channel puts the response into its script unescaped, so a response with a quote or a
     * backslash is refused here rather than sent.
     */
    public void resetPin(final String response, final String newPin) {
        runOnCard(() -> {
            if (smartCredential == null) {
                return ResetPinResult.NO_ACTIVE_CREDENTIAL;
            }
            if (response.indexOf('"') >= 0 || response.indexOf('\\') >= 0) {
                return ResetPinResult.UNBLOCK_RESPONSE_INCORRECT;
            }
            return parseAnswer(card().unblockPin(response, newPin)).optBoolean("success")
                    ? ResetPinResult.OK : ResetPinResult.UNBLOCK_RESPONSE_INCORRECT;
        }, result, ResetPinResult.UNBLOCK_RESPONSE_INCORRECT);
    }
}
