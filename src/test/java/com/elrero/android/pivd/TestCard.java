package com.elrero.android.pivd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.ByteArrayCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.core.KeyBundle;
import com.elrero.android.pivd.credentialinfo.ActivatedCredentials;
import core.EntrustCredential;
import shared.AppInjector;

/**
 * An activated credential (ActivatedCredentials) with its activation PIN, as the app holds it after activation.
 */
public final class TestCard {
    public static final byte[] MANAGEMENT_KEY = ByteArrayCodec.fromHex("010203040506070801020304050607080102030405060708");
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestCard() {
    }

    /** Runs a blocking card call off the main thread while the main looper runs the page. */
    public static <T> T onCard(Callable<T> call) throws Exception {
        Future<T> result = WORKER.submit(call);
        long deadline = System.currentTimeMillis() + 60000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return result.get(0, TimeUnit.MILLISECONDS);
    }

    /** The unblock response to a challenge: the challenge encrypted (ECB) with the management key, as hex. */
    public static String unblockResponse(String challenge) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MANAGEMENT_KEY, "DESede"));
        return ByteArrayCodec.toHex(cipher.doFinal(ByteArrayCodec.fromHex(challenge)));
    }

    /**
     * Activates a new SDK credential with the given activation PIN and gives the app its credential, as the
     * activation result does.
     */
    public static EntrustCredential enrol(Context context, String name, String pin) throws Exception {
        SmartCredential credential = ActivatedCredentials.enrol(context, name, 365);
        JavaScriptCardChannel card = onCard(() -> credential.getJavaScriptSmartCredential(context));
        onCard(() -> card.changePin("123456", pin));
        EntrustCredential entrustCredential = new EntrustCredential(context, credential, new KeyBundle(pin.toCharArray()), null);
        AppInjector.get().credentialsProvider().addCredential(entrustCredential);
        return entrustCredential;
    }
}
