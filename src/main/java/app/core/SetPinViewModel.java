package app.core;

import android.content.Context;

/**
 * Replaces the PIN the card got at activation with the user's own.
 */
public class SetPinViewModel extends CardViewModel {
    private final ObservableResult<SetPinResult> result = new ObservableResult<>();

    public SetPinViewModel(Context context) {
        super(context);
    }

    /** Set PIN follows an activation: it is for the credential that the provider just activated. */
    @Override
    protected Credential findCredential(CredentialsProvider provider) {
        final CredentialInfo activated = provider.getCredentialInfo();
        for (Credential candidate : provider.getCredentials()) {
            if (activated != null && candidate.getName().equals(activated.getName())) {
                return candidate;
            }
        }
        return super.findCredential(provider);
    }

    public ObservableResult<SetPinResult> getResult() {
        return result;
    }

    /**
     * The activation PIN is the one the activation returned; a credential without it cannot be set.
     */
    public void setPin(final String newPin) {
        final KeyBundle activationPin = credential == null ? null : credential.getActivationPin();
        runOnCard(() -> {
            if (smartCredential == null || activationPin == null) {
                return SetPinResult.GENERAL_ERROR;
            }
            final String answer = card().changePin(new String(activationPin.getChars()), newPin);
            return parseAnswer(answer).optBoolean("success") ? SetPinResult.OK : SetPinResult.GENERAL_ERROR;
        }, result, SetPinResult.GENERAL_ERROR);
    }
}
