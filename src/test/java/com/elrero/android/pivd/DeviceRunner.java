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
    private ShadowActivity.PermissionsRequest answered;
    private final java.util.Set<String> denials = new java.util.HashSet<>();
    private final java.util.Map<Activity, Object[]> callers = new java.util.HashMap<>();
    private final List<Object[]> systemScreens = new ArrayList<>();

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
                settle(300);
                break;
            case "screen":
                settle(1500);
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
                    // As on a device: a rationale is due after the first denial, not after the
                    // second ("don't ask again").
                    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(permission, denials.add(permission));
                }
                ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    int[] results = new int[request.requestedPermissions.length];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = a.checkSelfPermission(request.requestedPermissions[i]);
                    }
                    // The system's permission dialog covered the activity: it was paused, gets
                    // the result, then resumes.
                    ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                    top.pause();
                    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    top.resume();
                }
                settle(1500);
                break;
            }
            case "result":
                answerSystemScreen(w[1].equals("ok"));
                settle(1500);
                break;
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
            case "enrol":
                // An activated credential (TestCard's encode session), then the screen activation opens.
                TestCard.enrol(a, w[1], w[2]);
                a.startActivity(com.elrero.android.pivd.ui.SetPinActivity.createIntent(a));
                settle(1500);
                break;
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

    /**
     * The top activity that is not finished. A finished one is destroyed and dropped, and the
     * result it set goes to the activity that started it for a result, before that one resumes.
     */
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
            Object[] caller = callers.remove(top.get());
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (caller != null && caller[0] == below.get()) {
                    // Dispatched as the system does, so a fragment that started it gets the result.
                    shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                            shadowOf(top.get()).getResultIntent());
                }
                if (!below.get().isFinishing()) {
                    below.restart().resume().visible();
                }
            }
        }
        return null;
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the system screen that the foreground activity started for a result. */
    private void answerSystemScreen(boolean ok) {
        if (systemScreens.isEmpty()) {
            throw new IllegalStateException("no system screen is waiting for an answer");
        }
        Object[] request = systemScreens.remove(systemScreens.size() - 1);
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        deliver(top.get(), (Integer) request[1], ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        top.restart().resume().visible();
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
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Activity caller = foreground();
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult = caller == null ? null
                    : shadowOf(caller).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                requestCode = shadowOf(caller).getNextStartedActivityForResult().requestCode;
            }
            if (next.getComponent() == null) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    continue;
                }
                out.println("  (system screen: " + next.getAction() + ")");
                if (requestCode >= 0) {
                    stack.get(stack.size() - 1).pause().stop();
                    systemScreens.add(new Object[] {caller, requestCode});
                }
                continue;
            }
            if (caller != null) {
                stack.get(stack.size() - 1).pause().stop();
            }
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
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
                ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
                stack.add(started);
                if (requestCode >= 0) {
                    callers.put(started.get(), new Object[] {caller, requestCode});
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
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
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request != null && request != answered) {
            out.println("  permission request: " + String.join(", ", request.requestedPermissions));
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
