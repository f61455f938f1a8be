/*
 * Settings menu. onCreate loads the layout and makes this activity the click listener of four
 * buttons. onClick maps each button id to the start method of its screen: general, about, licenses
 * or privacy.
 */
package com.elrero.android.pivd.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.ui.BaseActionBarActivity;

public class SettingsActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    public void onClick(final View view) {
        // Resource ids used as case labels must be compile-time constants, which holds in an app
        // module but not in a library module.
        switch (view.getId()) {
            case R.id.general_button:
                GeneralSettingsActivity.start(this);
                break;
            case R.id.about_button:
                AboutActivity.start(this);
                break;
            case R.id.licenses_button:
                LicensesActivity.start(this);
                break;
            case R.id.privacy_button:
                PrivacyActivity.start(this);
                break;
            default:
                // Any other id only logs a warning, so a new button wired to this listener does
                // nothing until it gets a case.
                Log.w("SettingsActivity", "Unknown view was clicked: " + view);
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar(R.string.settings, true);

        View button;

        // findViewById returns null if the layout lacks this id, and setOnClickListener would then
        // throw.
        button = findViewById(R.id.general_button);
        button.setOnClickListener(this);

        button = findViewById(R.id.about_button);
        button.setOnClickListener(this);

        button = findViewById(R.id.privacy_button);
        button.setOnClickListener(this);

        button = findViewById(R.id.licenses_button);
        button.setOnClickListener(this);
    }
}
