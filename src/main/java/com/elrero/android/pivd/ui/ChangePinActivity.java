/*
 * Change-PIN screen: adds an old-PIN field to the base new and confirm fields and hands the
 * validated input to a ChangePinViewModel, which also serves as the length PinPolicy. onCreate
 * gets and initializes the view model, inflates the layout, wires the views and then observes the
 * view model's result. Each ChangePinResult either finishes with RESULT_OK, marks the old-PIN
 * field, or shows a toast.
 */
package com.elrero.android.pivd.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.elrero.android.pivd.R;

import app.core.ChangePinResult;
import app.core.ChangePinViewModel;
import app.core.PinPolicy;
import app.core.ViewModelLocator;

import java.util.List;

@SuppressWarnings("unused")
public class ChangePinActivity extends BaseEnterPinActivity {

	public TextInputLayout oldPinLayout;
	public View oldPinErrorIcon;
	public EditText oldPinEditText;

	public ChangePinViewModel viewModel;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewModel = ViewModelLocator.of(this).get(ChangePinViewModel.class);
		viewModel.init();

		setContentView(R.layout.change_pin);
		setupActionBar(R.string.change_pin, true);

		initViews();
		// Observation starts after initViews because handleChangePinResult writes to oldPinLayout,
		// oldPinErrorIcon and okButton.
		observeViewModel();
	}

	@Override
	public void initViews() {
		super.initViews();

		oldPinLayout = findViewById(R.id.editTextOldLayout);
		oldPinErrorIcon = findViewById(R.id.invalid_old_pin_icon);
		oldPinEditText = findViewById(R.id.editTextOld);

		oldPinEditText.addTextChangedListener(pinTextWatcher);
		oldPinEditText.addTextChangedListener(new ErrorClearingWatcher(oldPinLayout, oldPinErrorIcon));
	}

	@Override
	public List<EditText> getPinFields() {
		List<EditText> result = super.getPinFields();
		// Appending the old-PIN field keeps OK disabled until that field is filled too.
		result.add(oldPinEditText);

		return result;
	}

	@Override
	public void onPinValid(String submittedPin) {
		String pinToChange = oldPinEditText.getText().toString();
		// A new PIN equal to the old one is rejected before the view model is called. For example,
		// old "1234" and new "1234" puts the new_pin_incorrect error on the new field and disables
		// OK.
		if (TextUtils.equals(submittedPin, pinToChange)) {
			//Change PIN flow only
			newPinLayout.setError(getString(R.string.new_pin_incorrect));
			okButton.setEnabled(false);
			newPinErrorIcon.setVisibility(View.VISIBLE);
		} else {
			newPinLayout.setErrorEnabled(false);
			newPinErrorIcon.setVisibility(View.GONE);
			viewModel.changePin(pinToChange, submittedPin);
		}
	}

	@Override
	public PinPolicy getPinPolicy() {
		return viewModel;
	}

	public final void observeViewModel() {
		viewModel.getResult().observe(this, this::handleChangePinResult);
	}

	private void handleChangePinResult(ChangePinResult result) {
		switch (result) {
			case OK:
				setResult(RESULT_OK);
				finish();
				break;

			case OLD_PIN_INCORRECT:
				oldPinLayout.setError(getString(R.string.pin_incorrect));
				oldPinErrorIcon.setVisibility(View.VISIBLE);
				okButton.setEnabled(false);
				break;

			case GENERAL_ERROR:
				showToast(R.string.fail_pin_change);
				break;

			case NO_ACTIVE_CREDENTIAL:
				showToast(R.string.no_active_credential);
				break;

			default:
				// Any result not handled above throws rather than being silently ignored.
				throw new UnsupportedOperationException("Unknown change pin result");
		}
	}
}
