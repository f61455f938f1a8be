package com.elrero.android.pivd.config;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import shared.AppInjector;
import shared.ConfigLoader;
import shared.Profile;

/**
 * Reads the managed app configuration (the app's restrictions) and hands the profile it holds to
 * the configuration loader.
 */
public class ConfigCallback {
    public ConfigLoader configLoader;

    public ConfigCallback() {
        AppInjector.get().inject(this);
    }

    public void onConfiguration(Bundle restrictions) {
        String credentialId = restrictions.getString("credentialId");
        configLoader.setProfile(credentialId == null ? null
                : new Profile(credentialId, restrictions.getString("url"), restrictions.getString("displayName")));
    }

    /** Starts a load of the managed configuration. */
    public static final class Loader {
        private Loader() {
        }

        public static void load(Context context) {
            RestrictionsManager manager = context.getSystemService(RestrictionsManager.class);
            new ConfigCallback().onConfiguration(manager.getApplicationRestrictions());
        }
    }
}
