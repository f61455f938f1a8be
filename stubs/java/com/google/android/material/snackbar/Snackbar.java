// Stand-in for material's Snackbar: a message bar (text and optional action) added at the bottom of the activity's content frame.
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    /** The snackbar on screen now, or null; the device runner reads it. */
    private static Snackbar shown;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView textView;
    private int duration;
    private final Runnable timeout = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        final int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad / 2, pad / 2);
        textView = new TextView(parent.getContext());
        textView.setId(android.R.id.message);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup fallback = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getId() == android.R.id.content && v instanceof FrameLayout) {
                return new Snackbar((ViewGroup) v, text, duration);
            }
            if (v instanceof FrameLayout) {
                fallback = (ViewGroup) v;
            }
        }
        if (fallback == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(fallback, text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /** The snackbar on screen now, or null. */
    public static Snackbar getShown() {
        return shown;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public View getView() {
        return view;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        final Button action = new Button(parent.getContext(), null, android.R.attr.borderlessButtonStyle);
        action.setId(android.R.id.button1);
        action.setText(resId);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        view.addView(action);
        return this;
    }

    public Snackbar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public void show() {
        if (shown != null && shown != this) {
            shown.dismiss();
        }
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        shown = this;
        view.removeCallbacks(timeout);
        if (duration != LENGTH_INDEFINITE) {
            view.postDelayed(timeout, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
        }
    }

    public void dismiss() {
        view.removeCallbacks(timeout);
        parent.removeView(view);
        if (shown == this) {
            shown = null;
        }
    }
}
