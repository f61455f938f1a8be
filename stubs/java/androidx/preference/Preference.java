// Stand-in for androidx.preference's Preference: one settings row (title, summary, optional switch or intent).
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class Preference {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    final Context context;
    String key;
    private CharSequence title;
    private CharSequence summary;
    Intent intent;
    /** Set for SwitchPreference(Compat) and CheckBoxPreference entries, which persist a boolean. */
    boolean twoState;
    private boolean defaultChecked;
    private boolean iconSpaceReserved = true;
    private OnPreferenceClickListener clickListener;
    private PreferenceManager preferenceManager;
    private Switch switchView;

    Preference(Context context) {
        this.context = context;
    }

    /** Reads key, title, summary and defaultValue from the XML element's android: attributes. */
    void read(AttributeSet attrs, boolean twoState) {
        this.twoState = twoState;
        key = attrs.getAttributeValue(ANDROID_NS, "key");
        title = text(attrs, "title");
        summary = text(attrs, "summary");
        defaultChecked = attrs.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false);
    }

    private CharSequence text(AttributeSet attrs, String name) {
        final int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    /** Joins the preference to its manager; a switch with no stored value stores its default. */
    void attach(PreferenceManager manager) {
        preferenceManager = manager;
        final SharedPreferences prefs = manager.getSharedPreferences();
        if (twoState && key != null && !prefs.contains(key)) {
            prefs.edit().putBoolean(key, defaultChecked).apply();
        }
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setIconSpaceReserved(boolean iconSpaceReserved) {
        this.iconSpaceReserved = iconSpaceReserved;
    }

    public Intent getIntent() {
        return intent;
    }

    private boolean isChecked() {
        return preferenceManager.getSharedPreferences().getBoolean(key, defaultChecked);
    }

    /**
     * This stub has no enabled or selectable state, so every click acts; androidx ignores clicks
     * on a disabled preference.
     */
    void performClick() {
        if (twoState) {
            final boolean checked = !isChecked();
            preferenceManager.getSharedPreferences().edit().putBoolean(key, checked).apply();
            switchView.setChecked(checked);
        }
        if (clickListener != null && clickListener.onPreferenceClick(this)) {
            return;
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The row is built in code with fixed dp sizes (a 72 dp left inset when icon space is
     * reserved, else 16 dp) instead of the library's layout resources and theme, so it looks
     * different from androidx.
     */
    View createView(ViewGroup parent) {
        final float density = context.getResources().getDisplayMetrics().density;
        final LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) ((iconSpaceReserved ? 72 : 16) * density), (int) (16 * density),
                (int) (16 * density), (int) (16 * density));
        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(titleView);
        if (summary != null) {
            final TextView summaryView = new TextView(context);
            summaryView.setText(summary);
            texts.addView(summaryView);
        }
        if (twoState) {
            switchView = new Switch(context);
            switchView.setChecked(isChecked());
            switchView.setClickable(false);
            switchView.setFocusable(false);
            row.addView(switchView);
        }
        row.setOnClickListener(v -> performClick());
        return row;
    }
}
