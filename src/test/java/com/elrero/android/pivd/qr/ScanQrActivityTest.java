/*
 * Robolectric tests for the QR scanner screen. scan() draws a barcode of the given text and format
 * into a bitmap and hands it to the activity's barcode view as if the camera had seen it, then
 * lets one second of main-looper time pass. next() reports the started screen together with its
 * "url" extra. The tests check where a plain or protected activation code leads, that barcodes
 * that are not QR codes are ignored, and that repeated invalid codes show the error snackbar no
 * more than once per five seconds while scanning continues.
 */
package com.elrero.android.pivd.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.elrero.android.pivd.certsretreival.ActivationScreenActivity;
import com.elrero.android.pivd.certsretreival.EnterPasswordActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import app.core.CredentialFactoryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanQrActivityTest {
    private ScanQrActivity open() {
        // Camera permission is granted before setup so the activity can start scanning without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanQrActivity.class).setup().get();
    }

    /** Shows the camera a barcode of the text, as the device runner's scan command does. */
    private static void scan(ScanQrActivity activity, String text, BarcodeFormat format) throws Exception {
        // The text is encoded into a 400 by 400 module matrix, and each cell is painted as an
        // opaque black or white pixel.
        BitMatrix m = new MultiFormatWriter().encode(text, format, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                bitmap.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        activity.barcodeView.showImage(bitmap);
        // One second of looper time lets the decode result reach the activity and any navigation
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String next(ScanQrActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns the class name and the url extra joined by a space; the extra shows as "null"
        // when it was not set.
        return intent == null ? null : intent.getComponent().getClassName() + " " + intent.getStringExtra("url");
    }

    @Test
    public void codesOpenActivationOrPasswordEntry() throws Exception {
        ScanQrActivity activity = open();
        scan(activity, CredentialFactoryTest.PLAIN, BarcodeFormat.QR_CODE);
        // A plain code goes straight to activation without a url extra, and its credential id c1
        // is stored in the provider.
        assertEquals(ActivationScreenActivity.class.getName() + " null", next(activity));
        assertEquals("c1", activity.credentialsProvider.getCredentialInfo().getCredentialId());

        String code = CredentialFactoryTest.protectedCode("pw", "url=http%3A%2F%2Fh%2Fr&id=c&name=n&password=p");
        activity = open();
        scan(activity, code, BarcodeFormat.QR_CODE);
        // A protected code opens password entry, passing the scanned text unchanged as "url".
        assertEquals(EnterPasswordActivity.class.getName() + " " + code, next(activity));
    }

    @Test
    public void nonQrIgnoredAndInvalidCodeShowsErrorAtMostEvery5sAndScanningGoesOn() throws Exception {
        ScanQrActivity activity = open();
        Snackbar before = Snackbar.getShown();
        // CODE_128 is not a QR code: nothing starts and the shown snackbar stays the same object.
        scan(activity, CredentialFactoryTest.PLAIN, BarcodeFormat.CODE_128);
        assertNull(next(activity));
        assertSame(before, Snackbar.getShown());

        scan(activity, "hello", BarcodeFormat.QR_CODE);
        Snackbar first = Snackbar.getShown();
        assertEquals("This QR code is not an activation code", first.getText().toString());
        scan(activity, "hello again", BarcodeFormat.QR_CODE);
        // A second invalid code inside the interval leaves the first snackbar in place.
        assertSame(first, Snackbar.getShown());
        // The interval is measured with System.nanoTime, real time.
        Thread.sleep(5000);
        // After five real seconds, a new snackbar with the same text appears, and scanning still
        // starts no screen.
        scan(activity, "hello once more", BarcodeFormat.QR_CODE);
        assertNotSame(first, Snackbar.getShown());
        assertEquals(first.getText(), Snackbar.getShown().getText());
        assertNull(next(activity));
    }
}
