/*
 * Password entry step of credential activation. The launch URL comes in the "url" extra, and on
 * activation the typed password is checked against the CredentialInfo parsed from that URL. A
 * match stores the info in the CredentialsProvider and opens ActivationScreenActivity when the
 * network is connected. Keyboard Done or Enter acts like the activation button, typing clears any
 * error and enables the button only for non-empty text, and taps on the background or toolbar hide
 * the keyboard. Keyboard visibility is recorded at pause and restored at resume.
 */
package com.elrero.android.pivd.certsretreival;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.qr.ScanQrActivity;
import com.elrero.android.pivd.ui.BaseActionBarActivity;
import com.elrero.android.pivd.ui.settings.SettingsActivity;

import shared.AppInjector;
import app.core.CredentialFactory;
import app.core.CredentialInfo;
import app.core.CredentialsProvider;
import app.core.KeyboardUtils;
import app.core.NetworkUtils;

public class EnterPasswordActivity extends BaseActionBarActivity
        implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    public CredentialFactory credentialFactory;

    public Button activationButton;
    public FloatingActionButton scanButton;
    public EditText passwordField;
    public TextInputLayout passwordLayout;

    public View rootView;
    public String url;
    /**
     * Once true, further activation taps skip validation and go straight to proceedToActivation,
     * for example retrying after a network error.
     */
    public boolean credentialVerified;
    /**
     * Starts true so the first resume shows the keyboard.
     */
    public boolean keyboardWasVisible = true;
    public View errorMessage;
    public View errorIcon;

    public CredentialsProvider credentialsProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_password);
        AppInjector.get().inject(this);

        setupActionBar(R.string.enter_password_title, false);

        // Null when the extra is absent; it is passed as is to credentialFactory.parse.
        url = getIntent().getStringExtra("url");
        passwordField = findViewById(R.id.enter_password);
        passwordLayout = findViewById(R.id.enter_password_layout);

        passwordField.requestFocus();

        rootView = findViewById(R.id.root_view);
        // Background and toolbar taps fall into the last branch of onClick, which hides the
        // keyboard.
        rootView.setOnClickListener(this);
        final View toolbar = findViewById(R.id.toolbar);
        toolbar.setOnClickListener(this);

        activationButton = findViewById(R.id.activation_button);
        activationButton.setOnClickListener(this);

        scanButton = findViewById(R.id.scan_qr_code_button);
        scanButton.setOnClickListener(this);

        passwordField = findViewById(R.id.enter_password);
        passwordField.addTextChangedListener(this);
        passwordField.setOnEditorActionListener(this);

        errorMessage = findViewById(R.id.invalid_password_message);
        errorIcon = findViewById(R.id.invalid_password_icon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activation_flow_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded here so onResume restores the keyboard as the user left it.
        keyboardWasVisible = KeyboardUtils.wasVisible(this, rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("EnterPasswordActivity", "Show: " + keyboardWasVisible);
        if (keyboardWasVisible) {
            showKeyboard();
        } else {
            hideKeyboard(passwordField);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            SettingsActivity.start(this);
            return true;
        } else {
            Log.w("EnterPasswordActivity", "Unimplemented item was clicked: " + item.getTitle());
            return super.onOptionsItemSelected(item);
        }
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, EnterPasswordActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public void setPasswordError(boolean error) {
        // True shows the message, switches the hint to the error style and shows the message and
        // icon views; false turns the layout error off and hides them.
        if (error) {
            passwordLayout.setError(getString(R.string.invalid_password_message));
        } else {
            passwordLayout.setErrorEnabled(false);
        }
        passwordLayout.setHintTextAppearance(error ? R.style.InputHintErrorAppearance : R.style.InputHintAppearance);
        errorMessage.setVisibility(error ? View.VISIBLE : View.GONE);
        errorIcon.setVisibility(error ? View.VISIBLE : View.GONE);
    }

    public void showKeyboard() {
        // Sets the window's soft input mode only; the keyboard appears as the window applies it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void showNetworkError() {
        // The explanatory message stays visible after the snackbar goes; nothing in this class
        // hides it again.
        findViewById(R.id.no_network_explanatory_message).setVisibility(View.VISIBLE);
        Snackbar snackbar = Snackbar.make(
                rootView,
                getString(R.string.network_error_message),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(android.R.string.ok, view -> dismissSnackbar(snackbar, view))
                .show();
    }

    public static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activation_button) {
            // First tap validates; after a successful match, later taps only retry the network
            // check and start.
            if (!credentialVerified) {
                String password = passwordField.getText().toString();

                validatePassword(password);
            } else {
                proceedToActivation();
            }
        } else if (id == R.id.scan_qr_code_button) {
            ScanQrActivity.start(this, false);
        } else {
            Log.i("EnterPasswordActivity", "Tap outside active elements");
            hideKeyboard(passwordField);
        }
    }

    public void proceedToActivation() {
        if (NetworkUtils.isConnected(this)) {
            ActivationScreenActivity.start(this);
        } else {
            showNetworkError();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears a shown error, so the message disappears as soon as the user types.
        setPasswordError(false);
    }

    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
        Log.d("EnterPasswordActivity", "Clicked Done/Enter/Return on keyboard");

        // Only actions from the password field are handled; others return false for default
        // handling.
        if (tv.getId() != R.id.enter_password) {
            return false;
        }

        // Done comes from the IME with keyEvent often null, so keyEvent is checked before use.
        // performClick routes through onClick, so the same verify-or-proceed logic runs.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            activationButton.performClick();

            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing at this event.
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field, for example after deleting the last character, disables the button.
        activationButton.setEnabled(s.length() > 0);
    }

    public void hideKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard now and sets the hidden mode so it stays hidden when the window
        // regains focus.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void validatePassword(String password) {
        final CredentialInfo info = credentialFactory.parse(url);

        // An invalid parsed info or an empty password returns without showing an error.
        if (!info.isValid() || password.isEmpty()) {
            return;
        }

        if (info.matchesPassword(password)) {
            credentialVerified = true;
            // Disabling the layout stops further edits to a password that already matched.
            passwordLayout.setEnabled(false);
            // Saved before activation starts, because ActivationScreenActivity reads it through
            // getCredentialInfo and throws without it.
            credentialsProvider.setCredentialInfo(info);

            proceedToActivation();
        } else {
            setPasswordError(true);
        }
    }
}
