/*
 * Exercises several splash screen behaviours. It checks the launch path from the launcher activity
 * through the splash screen to the QR scanner, and how managed-profile restrictions are handled.
 * It also checks that the splash navigates only once it is resumed, and only once, and it checks
 * the application's process-name test. Time passes only when a test calls idle on Robolectric's
 * main looper, so the splash's delayed posts run exactly when a test advances the clock.
 */
package com.elrero.android.pivd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.elrero.android.pivd.qr.ScanQrActivity;
import com.elrero.android.pivd.ui.ResumerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the next recorded start off the shadow's queue, so a second call sees only later
     * starts. It returns the target class name, or null when nothing was started.
     */
    private static String next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherOpensSplashThenScanScreen() {
        // The launcher is expected to start the splash and finish itself; the splash is then built
        // from that same intent.
        ResumerActivity launcher = Robolectric.buildActivity(ResumerActivity.class).setup().get();
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        // Two seconds of looper time is what this test allows for the splash to move on to the
        // scanner.
        idle(2000);
        assertEquals(ScanQrActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void profileWithUnknownCredentialOpensScannerAndIsCleared() {
        // The restrictions name a credential the app does not hold, and a loopback url on port 1.
        // The splash is still expected to read the profile, store the display name in shared
        // preferences and open the scanner, and the application's profile is then expected to be
        // cleared.
        Bundle restrictions = new Bundle();
        restrictions.putString("credentialId", "cred-unknown");
        restrictions.putString("url", "http://127.0.0.1:1/none");
        restrictions.putString("displayName", "Managed");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(restrictions);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(2000);
        assertEquals("cred-unknown", splash.profile.credentialId);
        assertEquals("Managed", splash.getSharedPreferences("shared_preferences", 0).getString("display_name", null));
        assertEquals(ScanQrActivity.class.getName(), next(splash));
        assertNull(DCEApplication.getProfile(splash));
    }

    @Test
    public void navigationWaitsUntilSplashIsResumed() {
        ActivityController<SplashScreenActivity> controller =
                Robolectric.buildActivity(SplashScreenActivity.class).create().start();
        // The activity is only created and started, so even six seconds of looper time must record
        // no start.
        idle(6000);
        assertNull(next(controller.get()));

        // After resume, one second is enough for the navigation that was held back to happen.
        controller.resume();
        idle(1000);
        assertEquals(ScanQrActivity.class.getName(), next(controller.get()));
        // Navigated once: a later resume does not navigate again.
        controller.pause().resume();
        idle(1000);
        assertNull(next(controller.get()));
    }

    @Test
    public void serviceProcessIsSecondary() {
        assertFalse(DCEApplication.isSecondaryProcess(RuntimeEnvironment.getApplication()));
        // The default process name is not treated as secondary, while a name ending in the :remote
        // suffix is.
        ShadowApplication.setProcessName("com.elrero.android.pivd:remote");
        assertTrue(DCEApplication.isSecondaryProcess(RuntimeEnvironment.getApplication()));
    }
}
