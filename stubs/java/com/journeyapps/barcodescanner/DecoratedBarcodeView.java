// Stand-in for zxing-android-embedded's DecoratedBarcodeView: the "camera" is shown pictures, decoded with zxing core.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class DecoratedBarcodeView extends FrameLayout {
    private final ImageView preview;
    private boolean resumed;
    private BarcodeCallback callback;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    /** The next barcode decoded while resumed goes to callback, once. */
    public void decodeSingle(BarcodeCallback callback) {
        this.callback = callback;
    }

    /**
     * Puts a camera frame in front of the scanner (called by the device runner). While resumed with
     * a pending decodeSingle callback, a barcode found in it is delivered to that callback.
     */
    public void showImage(Bitmap frame) {
        preview.setImageBitmap(frame);
        if (!resumed || callback == null) {
            return;
        }
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        final int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        final Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return;
        }
        final BarcodeCallback pending = callback;
        callback = null;
        pending.barcodeResult(new BarcodeResult(result));
    }
}
