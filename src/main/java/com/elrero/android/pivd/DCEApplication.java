/*
 * Application entry point that builds the injection component, receives the shared config loader
 * from it, and keeps the latest usable profile the loader delivers. onCreate runs in a fixed
 * order: build the component, inject this application so that profileLoader is set, register the
 * profile listener, then initialize the credential SDK and its data store. Last, it loads the
 * native library, except in a secondary process. Static helpers reach the profile through the
 * application context.
 */
package com.elrero.android.pivd;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;

import shared.AppModule;
import shared.ConfigLoader;
import shared.DisplayNameStore;
import shared.Injector;
import shared.Profile;

import java.io.File;

public class DCEApplication extends Application {
    public static final String TAG = DCEApplication.class.getSimpleName();

    /**
     * Static so that code without an application reference can reach the graph through
     * getComponent. It stays null until onCreate has run.
     */
    public static Injector component;

    public ConfigLoader profileLoader;
    public Profile profile;

    public static boolean isSecondaryProcess(final Context appContext) {
        // A JVM property set to "true", in any letter case, marks the process as wrapped and skips
        // the package checks.
        boolean result = Boolean.parseBoolean(System.getProperty("com.elrero.wrapped", "false"));
        if (result) {
            return true;
        }

        try {
            String pkg = appContext.getPackageName();
            ApplicationInfo info =
                appContext.getPackageManager().getApplicationInfo(pkg, 0);

            // The running process's name: info.processName is the declared default, the same in
            // every process. Before API 28 only that default is at hand.
            final String processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Application.getProcessName() : info.processName;
            // Process name may be null or empty
            if (processName == null || processName.isEmpty()) {
                return false;
            }
            // Example: a process named "pkg.name:sync" in package "pkg.name" differs from the
            // package, so it counts as secondary.
            result = !TextUtils.equals(processName, pkg);
        } catch (PackageManager.NameNotFoundException e) {
            // After this failure result keeps its false value, so the process is treated as the
            // primary one.
            Log.e(TAG, "Error while looking for process name",  e);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        component = AppComponent.builder()
            .setAppModule(new AppModule(this))
            .build();

        // Must come before observeProfile, which dereferences the profileLoader set by this
        // injection.
        component.inject(this);

        observeProfile();

        initSdk();

        loadNativeLibrary();
    }

    public final void initSdk() {
        // Initialize the SDK
        SmartCredentialSDK.initializeOpenSslFipsCryptoProvider(this);

        SmartCredentialSDK.initialize(this);

        // Logging
        SmartCredentialSDK.setLogLevel(1);

        // initialize the data store
        DataStore.init(this);
    }

    public final void loadNativeLibrary() {
        if (!isSecondaryProcess(this)) {
            // System.load needs an absolute path, so the file name is joined to the app's native
            // library directory.
            System.load(getApplicationInfo().nativeLibraryDir + File.separator + "libopensslwrapper.so");
        }
    }

    public static void clearProfile(@NonNull Context context) {
        // Casts the application context, which throws ClassCastException unless the app's
        // Application is a DCEApplication.
        DCEApplication appInstance = (DCEApplication) context.getApplicationContext();
        appInstance.profile = null;
    }

    public static Injector getComponent() {
        return component;
    }

    public static Profile getProfile(@NonNull Context context) {
        DCEApplication appInstance = (DCEApplication) context.getApplicationContext();
        return appInstance.profile;
    }

    public final void observeProfile() {
        profileLoader.addListener(this::applyProfile);
    }

    private void applyProfile(@Nullable Profile profile) {
        // apply the profile's display name
        if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
            // The display name is saved even when the profile has no credential id and so is not
            // kept.
            DisplayNameStore.save(this, profile.displayName);
        }
        // store the profile
        this.profile = profile == null || TextUtils.isEmpty(profile.credentialId) ? null : profile;

    }
}
