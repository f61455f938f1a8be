/*
 * Checks the activation error screen's two exits. With a profile set on the application, try again
 * opens password entry carrying the profile's url. Once the profile is cleared, back opens the QR
 * scanner. Both exits finish the screen.
 */
package com.elrero.android.pivd.certsretreival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elrero.android.pivd.DCEApplication;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.qr.ScanQrActivity;

import shared.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationErrorScreenActivityTest {
    @Test
    public void tryAgainGoesToPasswordEntryForProfileAndBackToScanWithout() {
        ((DCEApplication) RuntimeEnvironment.getApplication()).profile = new Profile("c1", "pivd://activate?data=x", "D");
        ActivationErrorScreenActivity activity = Robolectric.buildActivity(ActivationErrorScreenActivity.class).setup().get();
        activity.findViewById(R.id.try_again_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterPasswordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pivd://activate?data=x", intent.getStringExtra("url"));
        assertTrue(activity.isFinishing());

        // Clearing the profile through the static helper means the next screen built finds no
        // profile and falls back to the scanner on back.
        DCEApplication.clearProfile(activity);
        activity = Robolectric.buildActivity(ActivationErrorScreenActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(ScanQrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
