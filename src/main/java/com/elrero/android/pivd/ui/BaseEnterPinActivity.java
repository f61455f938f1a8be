/*
 * Shared base for the PIN-entry screens: it holds the new and confirm PIN fields, the OK button,
 * and an error layout and icon for each field. Subclasses must call initViews after
 * setContentView, because it looks the views up by id and attaches the listeners. The OK button is
 * enabled only while every field returned by getPinFields is non-empty. Pressing it runs
 * submitPin, which checks the length against the subclass's PinPolicy and then checks that both
 * entries match, calling onPinValid only if both checks pass.
 */
package com.elrero.android.pivd.ui;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.elrero.android.pivd.R;

import app.core.PinPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseEnterPinActivity extends BaseActionBarActivity {

	public EditText newPinEditText;
	public EditText confirmPinEditText;

	public TextInputLayout newPinLayout;
	public View newPinErrorIcon;

	public Button okButton;

	public TextInputLayout confirmPinLayout;
	public View confirmPinErrorIcon;


	/**
	 * Called only after submitPin's length and match checks have both passed, with the text of the
	 * new PIN field.
	 */
	public abstract void onPinValid(String submittedPin);

	/**
	 * Read again on every validation to get the minimum and maximum length.
	 */
	public abstract PinPolicy getPinPolicy();

	private void onOkButtonClick(View v) {
		submitPin();
	}

	public void initViews() {
		newPinEditText = findViewById(R.id.editTextNew);
		confirmPinEditText = findViewById(R.id.editTextConfirm);

		newPinLayout = findViewById(R.id.editTextNewLayout);
		newPinErrorIcon = findViewById(R.id.invalid_new_pin_icon);

		confirmPinLayout = findViewById(R.id.editTextConfirmLayout);
		confirmPinErrorIcon = findViewById(R.id.invalid_confirm_pin_icon);

		// Each field gets two watchers: the shared pinTextWatcher recomputes whether OK is
		// enabled, and its own ErrorClearingWatcher hides that field's error as soon as its text
		// changes.
		newPinEditText.addTextChangedListener(pinTextWatcher);
		newPinEditText.addTextChangedListener(new ErrorClearingWatcher(newPinLayout, newPinErrorIcon));
		confirmPinEditText.addTextChangedListener(pinTextWatcher);
		confirmPinEditText.addTextChangedListener(new ErrorClearingWatcher(confirmPinLayout, confirmPinErrorIcon));

		okButton = findViewById(R.id.buttonOk);
		okButton.setOnClickListener(this::onOkButtonClick);
	}

	/**
	 * Builds a new list on each call, so subclass overrides can append their extra fields, and
	 * pinTextWatcher then checks those fields for emptiness as well.
	 */
	public List<EditText> getPinFields() {
		List<EditText> result = new ArrayList<>(2);
		result.add(newPinEditText);
		result.add(confirmPinEditText);

		return result;
	}

	public void showToast(int resId) {
		Toast.makeText(this, getResources().getText(resId), Toast.LENGTH_LONG).show();
	}

	public final void submitPin() {
		String pin = newPinEditText.getText().toString();
		String confirm = confirmPinEditText.getText().toString();
		// The && short-circuits, so a PIN with a length error never reaches the match check and no
		// mismatch error is shown for it.
		if (validatePinLength(pin) && checkPinsMatch(pin, confirm)) {
			onPinValid(pin);
		}
	}

	public class ErrorClearingWatcher implements TextWatcher {

		public TextInputLayout layout;
		public View errorIcon;

		public ErrorClearingWatcher(TextInputLayout layout, View errorIcon) {
			this.layout = layout;
			this.errorIcon = errorIcon;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// setErrorEnabled(false) removes the error message from the layout, so the field looks
			// valid again while it is being edited.
			layout.setErrorEnabled(false);
			errorIcon.setVisibility(View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Both bounds are inclusive. With min 4 and max 8, "123" shows the too-short message with 4,
	 * "123456789" shows the too-long message with 8, and "1234" through "12345678" pass. A failure
	 * also disables OK until the next edit re-enables it.
	 */
	public final boolean validatePinLength(String pin) {
		int minLength = getPinPolicy().getMinLength();
		int maxLength = getPinPolicy().getMaxLength();
		Resources r = getResources();
		if (pin.length() < minLength) {
			newPinLayout.setError(r.getString(R.string.pin_too_short, minLength));
			okButton.setEnabled(false);
			newPinErrorIcon.setVisibility(View.VISIBLE);
			return false;
		}
		if (pin.length() > maxLength) {
			newPinLayout.setError(r.getString(R.string.pin_too_long, maxLength));
			okButton.setEnabled(false);
			newPinErrorIcon.setVisibility(View.VISIBLE);
			return false;
		}

		newPinLayout.setErrorEnabled(false);
		newPinErrorIcon.setVisibility(View.GONE);
		return true;
	}

	public final boolean checkPinsMatch(String pin, String confirm) {
		// TextUtils.equals compares contents, and only the confirm field is marked when they
		// differ.
		if (!TextUtils.equals(pin, confirm)) {
			confirmPinLayout.setError(getString(R.string.pins_not_match));
			okButton.setEnabled(false);
			confirmPinErrorIcon.setVisibility(View.VISIBLE);
			return false;
		} else {
			confirmPinLayout.setErrorEnabled(false);
			confirmPinErrorIcon.setVisibility(View.GONE);
			return true;
		}
	}

	/**
	 * One instance is shared by every PIN field, so an edit in any field re-checks all of them.
	 */
	public TextWatcher pinTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean allFilled = true;
			for (EditText pinEt:getPinFields()) {
				if (TextUtils.isEmpty(pinEt.getText())) {
					allFilled = false;
					break;
				}
			}

			okButton.setEnabled(allFilled);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
