/*
 * First step of a PIN reset: shows a challenge provided by ResetPinFirstStepViewModel and, on
 * Next, opens the second step for a result. The challenge observer is registered before load() is
 * called. When the second step returns RESULT_OK, the credential list is started with its
 * pin-reset intent.
 */
package com.elrero.android.pivd.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;

import app.core.ResetPinFirstStepViewModel;
import app.core.ViewModelLocator;

@SuppressWarnings("unused")
public class ResetPinFirstStepActivity extends BaseActionBarActivity {

	/**
	 * Request code that onActivityResult uses to recognize the return from
	 * ResetPinSecondStepActivity.
	 */
	private static final int RC_RESET_PIN_SECOND_STEP = 1002;

	public TextView challengeTextView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pin_first_step);
		setupActionBar(R.string.reset_pin, true);
		ResetPinFirstStepViewModel viewModel = ViewModelLocator.of(this).get(ResetPinFirstStepViewModel.class);
		viewModel.init();

		observeChallenge(viewModel);

		initViews();

		viewModel.load();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful second step moves on; a cancelled or other result leaves this screen
		// showing.
		if (requestCode == RC_RESET_PIN_SECOND_STEP && resultCode == RESULT_OK) {
			startActivity(CredentialListActivity.createPinResetIntent(this));
		}
	}

	public void initViews() {
		challengeTextView = findViewById(R.id.textViewChallenge);
		findViewById(R.id.buttonNext).setOnClickListener(this::onNextClicked);
	}

	private void showChallenge(String challenge) {
		// A null or empty challenge shows the no-active-credential text instead.
		challengeTextView.setText(TextUtils.isEmpty(challenge) ? getString(R.string.no_active_credential) : challenge);
	}

	private void onNextClicked(View view) {
		openSecondStep();
	}

	public final void openSecondStep() {
		startActivityForResult(ResetPinSecondStepActivity.createIntent(this), ResetPinFirstStepActivity.RC_RESET_PIN_SECOND_STEP);
	}

	public final void observeChallenge(ResetPinFirstStepViewModel viewModel) {
		viewModel.getChallenge().observe(this, this::showChallenge);
	}
}
