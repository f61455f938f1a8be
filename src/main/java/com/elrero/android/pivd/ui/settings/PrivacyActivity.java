/*
 * Shows the privacy text from a raw resource under an action bar with the privacy title and an up
 * button. It sets no layout itself before showRawResource.
 */
package com.elrero.android.pivd.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrero.android.pivd.R;

import common.BaseSettingsActivity;

public class PrivacyActivity extends BaseSettingsActivity
{

    public static void start(Context context)
    {
        context.startActivity(new Intent(context, PrivacyActivity.class));
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(R.string.privacy_title, true);
        showRawResource(R.raw.privacy);
    }
}
