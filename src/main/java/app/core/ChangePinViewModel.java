package app.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * Changes the active credential's PIN, given the current one.
 */
public class ChangePinViewModel extends CardViewModel {
    private final ObservableResult<ChangePinResult> result = new ObservableResult<>();

    public ChangePinViewModel(Context context) {
        super(context);
    }

    public ObservableResult<ChangePinResult> getResult() {
        return result;
    }

    /**
     * A refused old PIN is the card's 63Cx (tries left) or 6983 (PIN blocked); any other refusal,
     * such as a new PIN the card's rules do not allow, is a general error.
     */
    public void changePin(final String oldPin, final String newPin) {
        runOnCard(() -> {
            if (smartCredential == null) {
                return ChangePinResult.NO_ACTIVE_CREDENTIAL;
            }
            final JSONObject answer = parseAnswer(card().changePin(oldPin, newPin));
            if (answer.optBoolean("success")) {
                return ChangePinResult.OK;
            }
            final String status = answer.optString("status").toUpperCase();
            return status.startsWith("63") || status.equals("6983")
                    ? ChangePinResult.OLD_PIN_INCORRECT : ChangePinResult.GENERAL_ERROR;
        }, result, ChangePinResult.GENERAL_ERROR);
    }
}
