/*
 * Second step of a PIN reset: adds an unblock-response field to the base new and confirm fields.
 * When the PIN passes validation, it sends the unblock response and the new PIN to
 * ResetPinSecondStepViewModel.resetPin. The observed ResetPinResult either finishes with
 * RESULT_OK, which ResetPinFirstStepActivity waits for, marks the unblock field as incorrect, or
 * shows a toast.
 */
package com.elrero.android.pivd.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.elrero.android.pivd.R;

import app.core.PinPolicy;
import app.core.ResetPinResult;
import app.core.ResetPinSecondStepViewModel;
import app.core.ViewModelLocator;

import java.util.List;

public class ResetPinSecondStepActivity extends BaseEnterPinActivity {

	public EditText unblockEditText;
	public TextInputLayout unblockLayout;
	public View unblockErrorIcon;

	public ResetPinSecondStepViewModel viewModel;

	public static Intent createIntent(Context context) {
		return new Intent(context, ResetPinSecondStepActivity.class);
	}

	@Override
	public void onPinValid(String submittedPin) {
		// The unblock response gets no length or format check here; the OK-button rule only
		// requires it to be non-empty.
		String challengeResponse = unblockEditText.getText().toString();
		viewModel.resetPin(challengeResponse, submittedPin);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = ViewModelLocator.of(this).get(ResetPinSecondStepViewModel.class);
		viewModel.init();

		setContentView(R.layout.reset_pin_second_step);
		setupActionBar(R.string.reset_pin, true);
		initViews();

		observeViewModel();
	}

	@Override
	public void initViews() {
		super.initViews();

		unblockLayout = findViewById(R.id.editTextUnblockLayout);
		unblockErrorIcon = findViewById(R.id.invalid_unblock_response_icon);
		unblockEditText = findViewById(R.id.editTextUnblock);

		unblockEditText.addTextChangedListener(pinTextWatcher);
		unblockEditText.addTextChangedListener(new ErrorClearingWatcher(unblockLayout, unblockErrorIcon));
	}

	@Override
	public List<EditText> getPinFields() {
		List<EditText> result = super.getPinFields();
		// Adds the unblock field to the list, so OK stays disabled until it is filled as well.
		result.add(unblockEditText);

		return result;
	}

	@Override
	public PinPolicy getPinPolicy() {
		// The view model also supplies the length limits used by validatePinLength.
		return viewModel;
	}

	public final void observeViewModel() {
		viewModel.getResult().observe(this, this::handleResetPinResult);
	}

	private void handleResetPinResult(ResetPinResult result) {
		switch (result) {
			case OK:
				setResult(RESULT_OK);
				finish();
				break;
			case UNBLOCK_RESPONSE_INCORRECT:
				unblockLayout.setError(getString(R.string.unblock_response_incorrect));
				unblockErrorIcon.setVisibility(View.VISIBLE);
				// OK stays disabled until the user edits a field; ErrorClearingWatcher then clears
				// this error and pinTextWatcher re-enables the button.
				okButton.setEnabled(false);
				break;
			case NO_ACTIVE_CREDENTIAL:
				Toast.makeText(this, getResources().getText(R.string.no_active_credential), Toast.LENGTH_LONG).show();
				break;
			default:
				// Any result not handled above throws.
				throw new UnsupportedOperationException("Unknown reset pin result");
		}
	}
}
