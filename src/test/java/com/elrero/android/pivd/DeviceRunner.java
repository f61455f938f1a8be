package com.elrero.android.pivd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elrero.android.pivd.ui.ResumerActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user would: launches the launcher activity with the real Application, then
 * reads a script of user actions (one a line, from -Dscript=FILE or standard input) and after each
 * prints the foreground screen. Started by the README's run command, left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRunner {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final PrintStream out = System.out;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        try (BufferedReader in = new BufferedReader(script == null
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                try {
                    command(line);
                } catch (Exception | AssertionError e) {
                    out.println("! " + e);
                }
            }
        }
    }

    /** Runs one command; each one but "screen" is followed by a print of the screen. */
    public void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        Activity a = foreground();
        switch (w[0]) {
            case "launch":
                stack.add(Robolectric.buildActivity(ResumerActivity.class).setup());
                settle(2000);
                break;
            case "screen":
                break;
            case "tap":
                a.findViewById(id(w[1])).performClick();
                settle(1500);
                break;
            case "type":
                ((EditText) a.findViewById(id(w[1]))).setText(w.length > 2 ? w[2] : "");
                settle(100);
                break;
            case "ime":
                ((EditText) a.findViewById(id(w[1]))).onEditorAction(EditorInfo.IME_ACTION_DONE);
                settle(1500);
                break;
            case "menu":
                shadowOf(a).clickMenuItem(id(w[1]));
                settle(1500);
                break;
            case "back":
                a.onBackPressed();
                settle(1500);
                break;
            case "dialog": {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d instanceof AlertDialog) {
                    ((AlertDialog) d).getButton(w[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE
                            : DialogInterface.BUTTON_NEGATIVE).performClick();
                } else if (d != null) {
                    d.cancel();
                }
                settle(1500);
                break;
            }
            case "row":
            case "longrow": {
                ViewGroup list = a.findViewById(id(w[1]));
                View row = list.getChildAt(Integer.parseInt(w[2]));
                if (w[0].equals("row")) {
                    row.performClick();
                } else {
                    row.performLongClick();
                }
                settle(1500);
                break;
            }
            case "grant":
            case "deny": {
                String permission = w[1];
                if (w[0].equals("grant")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                } else {
                    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
                }
                ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
                if (request != null) {
                    int[] results = new int[request.requestedPermissions.length];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = a.checkSelfPermission(request.requestedPermissions[i]);
                    }
                    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                }
                settle(1500);
                break;
            }
            case "result": {
                ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
                if (started == null) {
                    throw new IllegalStateException("no screen was started for a result");
                }
                shadowOf(a).receiveResult(started.intent,
                        w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
                settle(1500);
                break;
            }
            case "scan": {
                BitMatrix m = new QRCodeWriter().encode(w.length > 2 ? w[1] + " " + w[2] : w[1],
                        BarcodeFormat.QR_CODE, 300, 300);
                Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 300; y++) {
                    for (int x = 0; x < 300; x++) {
                        bitmap.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
                ((DecoratedBarcodeView) a.findViewById(id("zxing_barcode_scanner"))).showImage(bitmap);
                settle(1500);
                break;
            }
            case "wait":
                settle(Long.parseLong(w[1]));
                break;
            case "shot": {
                View v = a.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 320), Math.max(v.getHeight(), 480),
                        Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
                try (FileOutputStream o = new FileOutputStream(w[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
        print();
    }

    private int id(String name) {
        Activity a = foreground();
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (id == 0) {
            id = a.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The top activity that is not finished; finished ones are destroyed and dropped. */
    private Activity foreground() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (!top.get().isFinishing() && !top.get().isDestroyed()) {
                return top.get();
            }
            stack.remove(stack.size() - 1);
            if (!top.get().isDestroyed()) {
                top.pause().stop().destroy();
            }
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (!below.get().isFinishing()) {
                    below.restart().resume().visible();
                }
            }
        }
        return null;
    }

    /**
     * Lets the app run for the given time of its main looper, in small steps with real pauses so
     * that its worker threads go on too, and brings up each activity that it starts.
     */
    private void settle(long millis) throws InterruptedException {
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            startNext();
        }
        startNext();
    }

    private void startNext() {
        Intent next;
        while ((next = nextStarted()) != null) {
            if (next.getComponent() == null) {
                out.println("  (system screen: " + next.getAction() + ")");
                continue;
            }
            Activity top = foreground();
            boolean clear = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            if (top != null && !top.isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            if (clear) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (!c.get().isDestroyed()) {
                        c.get().finish();
                        c.destroy();
                    }
                }
                stack.clear();
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                stack.add(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextStarted() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ShadowActivity s = shadowOf(stack.get(i).get());
            Intent intent = s.peekNextStartedActivity();
            if (intent != null) {
                if (s.peekNextStartedActivityForResult() != null
                        && s.peekNextStartedActivityForResult().intent == intent
                        && intent.getComponent() == null) {
                    // Left for a "result" command: a system screen answers it.
                    return null;
                }
                return s.getNextStartedActivity();
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void print() {
        Activity a = foreground();
        if (a == null) {
            out.println("  (no activity: the app is closed)");
            return;
        }
        out.println("  activity: " + a.getClass().getSimpleName()
                + (a.getActionBar() != null && a.getActionBar().getTitle() != null
                ? "  title: " + a.getActionBar().getTitle() : ""));
        printViews(a.getWindow().getDecorView(), "  ");
        if (shadowOf(a).getOptionsMenu() != null) {
            StringBuilder menu = new StringBuilder("  menu:");
            for (int i = 0; i < shadowOf(a).getOptionsMenu().size(); i++) {
                if (shadowOf(a).getOptionsMenu().getItem(i).isVisible()) {
                    menu.append(' ').append(name(shadowOf(a).getOptionsMenu().getItem(i).getItemId()))
                            .append("=\"").append(shadowOf(a).getOptionsMenu().getItem(i).getTitle()).append('"');
                }
            }
            out.println(menu);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.println("  dialog:");
            printViews(d.getWindow().getDecorView(), "    ");
        }
        Snackbar snackbar = Snackbar.getShown();
        if (snackbar != null) {
            out.println("  snackbar: " + snackbar.getText());
        }
        if (ShadowToast.getLatestToast() != null) {
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void printViews(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? name(v.getId()) : null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? "switch"
                    : v instanceof android.widget.Button ? "button" : "text";
            out.println(indent + kind + (id != null ? " #" + id : "") + ": \"" + t.getText() + "\""
                    + (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "")
                    + (t.getError() != null ? " error=\"" + t.getError() + "\"" : "")
                    + (v.isEnabled() ? "" : " (disabled)"));
        } else if (id != null && !(v instanceof ViewGroup) || v instanceof DecoratedBarcodeView) {
            out.println(indent + v.getClass().getSimpleName() + " #" + id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printViews(g.getChildAt(i), indent);
            }
        }
    }

    private String name(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
