/*
 * Hosts the general settings layout under an action bar with the general settings title, shown
 * with an up button.
 */
package com.elrero.android.pivd.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrero.android.pivd.R;

import common.BaseSettingsActivity;

public final class GeneralSettingsActivity extends BaseSettingsActivity {
    public static void start(Context context) {
        // start uses a plain explicit Intent with no new-task flag.
        context.startActivity(new Intent(context, GeneralSettingsActivity.class));
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_settings);
        setupActionBar(R.string.general_settings_title, true);
    }
}
