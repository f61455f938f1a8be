package common;

import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrero.android.pivd.ui.BaseActionBarActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A settings screen with the action bar; it can show a raw text resource as its whole content.
 */
public class BaseSettingsActivity extends BaseActionBarActivity {
    private static final String TAG = "BaseSettingsActivity";

    /**
     * Sets a scrolling view of the resource's UTF-8 text as the content view.
     */
    public void showRawResource(int rawResId) {
        final TextView textView = new TextView(this);
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(readRawText(rawResId));
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    private String readRawText(int rawResId) {
        try (InputStream in = getResources().openRawResource(rawResId)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read raw resource " + rawResId, e);
            return "";
        }
    }
}
