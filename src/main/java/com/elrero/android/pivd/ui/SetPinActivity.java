/*
 * Initial PIN setup: uses only the base new and confirm fields and sends a validated PIN to
 * SetPinViewModel.setPin. The view model also serves as the length PinPolicy. An OK result opens
 * the credential list with its pin-set intent, and a general error shows a toast.
 */
package com.elrero.android.pivd.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;

import app.core.PinPolicy;
import app.core.SetPinResult;
import app.core.SetPinViewModel;
import app.core.ViewModelLocator;

@SuppressWarnings("unused")
public class SetPinActivity extends BaseEnterPinActivity {

	public SetPinViewModel viewModel;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = ViewModelLocator.of(this).get(SetPinViewModel.class);
		viewModel.init();

		setContentView(R.layout.set_pin);
		setupActionBar(R.string.set_pin, false);
		initViews();

		observeViewModel();
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, SetPinActivity.class);
	}


	@Override
	public void onPinValid(String submittedPin) {
		// Called only after the length and match checks pass, so the view model receives a
		// confirmed PIN within the policy's bounds.
		viewModel.setPin(submittedPin);
	}

	@Override
	public PinPolicy getPinPolicy() {
		return viewModel;
	}

	public final void observeViewModel() {
		viewModel.getResult().observe(this, this::handleSetPinResult);
	}

	private void handleSetPinResult(SetPinResult result) {
		switch (result) {
			case OK:
				// This screen does not call finish here, unlike the change and reset screens, so
				// it stays in the back stack under the credential list.
				startActivity(CredentialListActivity.createPinSetIntent(this));
				break;

			case GENERAL_ERROR:
				Toast.makeText(this,
						getResources().getText(R.string.fail_pin_change),
						Toast.LENGTH_LONG).show();
				break;
			default:
				// Any result not handled above throws.
				throw new UnsupportedOperationException("Unknown set pin result");
		}
	}
}
