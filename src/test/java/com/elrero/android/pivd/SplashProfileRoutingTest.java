/*
 * Checks how the splash screen routes when managed app restrictions supply a credential id and a
 * url that is an activation code. The route helper sets the restrictions through the
 * RestrictionsManager shadow before it builds the activity, because the splash reads them while it
 * starts up. It then advances the main looper until an activity start is recorded. The two tests
 * compare the started component, and the url extra, for a password-protected code and for a plain
 * code.
 */
package com.elrero.android.pivd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.elrero.android.pivd.certsretreival.ActivationScreenActivity;
import com.elrero.android.pivd.certsretreival.EnterPasswordActivity;

import app.core.CredentialFactoryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The splash screen with a managed profile whose url is an activation code. */
@RunWith(RobolectricTestRunner.class)
public class SplashProfileRoutingTest {
    /**
     * Builds a restrictions bundle with credential id c1 and the given url, starts the splash, and
     * polls for the first recorded activity start.
     */
    private static Intent route(String url) {
        Bundle restrictions = new Bundle();
        restrictions.putString("credentialId", "c1");
        restrictions.putString("url", url);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(restrictions);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // Advances at most 70 steps of 100 ms, about seven seconds of looper time, and returns
        // null if nothing started. A null result then makes the caller fail with a
        // NullPointerException on getComponent.
        for (int i = 0; i < 70 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void protectedCodeGoesToPasswordEntryWithItsUrl() throws Exception {
        // The code wraps url, id, name and password fields under the password "pw". The test
        // expects the same string, unchanged, in the url extra of the password-entry intent.
        String code = CredentialFactoryTest.protectedCode("pw", "url=http%3A%2F%2Fh%2Fr&id=c1&name=n&password=p");
        Intent next = route(code);
        assertEquals(EnterPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("url"));
    }

    @Test
    public void plainCodeGoesToActivation() {
        // A code without password protection is expected to skip password entry and go straight to
        // the activation screen.
        Intent next = route(CredentialFactoryTest.PLAIN);
        assertEquals(ActivationScreenActivity.class.getName(), next.getComponent().getClassName());
    }
}
