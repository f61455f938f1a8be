/*
 * Shows an about screen. onCreate loads the layout and sets up the action bar, then fills two text
 * fields: one with a fixed app version string, the other with the version name of a package whose
 * name comes from AppInjector.
 */
package com.elrero.android.pivd.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.elrero.android.pivd.DCEApplication;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.ui.BaseActionBarActivity;

import shared.AppInjector;

public class AboutActivity extends BaseActionBarActivity
{

    public static void start(Context context)
    {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    public final void showVersionInfo()
    {
        // Placeholder that stays when the lookup is skipped or the package is not installed.
        String secureAppsVersion = getString(R.string.sam_unknown_version);
        try {
            // The package lookup runs only when isSecondaryProcess returns true; otherwise the
            // placeholder is shown.
            if (DCEApplication.isSecondaryProcess(this)) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(
                    AppInjector.get().getSecureAppsPackageName(), 0);
                secureAppsVersion = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, and the screen still shows the placeholder.
            Log.e("AboutActivity", "Cannot find PackageInfo", e);
        }

        ((TextView) findViewById(R.id.version_text_field)).setText("1.6.3-ae");
        ((TextView) findViewById(R.id.secure_apps_text_field)).setText(secureAppsVersion);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_screen);
        setupActionBar(R.string.about_title, true);
        // Has to come after setContentView, because showVersionInfo finds its text fields in that
        // layout.
        showVersionInfo();
    }
}
