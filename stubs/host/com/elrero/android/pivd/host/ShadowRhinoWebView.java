// Stands in for the system WebView (Chromium) on the Robolectric host: runs the page's scripts and javascript: URLs with Rhino.
package com.elrero.android.pivd.host;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Like the real WebView, every load and script runs later on the main looper, never inside the
 * caller: a page from file:///android_asset/ with its script elements (src and inline), and
 * javascript: URLs or evaluateJavascript in the loaded page. Objects given to
 * addJavascriptInterface appear under their names at the next page load with only their
 * {@link JavascriptInterface} methods. console.* goes to WebChromeClient.onConsoleMessage.
 */
@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
    private static final String TAG = "RhinoWebView";
    private static final String ASSETS = "file:///android_asset/";
    private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']+)[\"']");

    @RealObject
    private WebView webView;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Scriptable page;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            String script = url.substring("javascript:".length());
            handler.post(() -> evaluate(script, url));
            return;
        }
        super.loadUrl(url, headers);
        handler.post(() -> loadPage(url));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        handler.post(() -> {
            String result = evaluate(script, "evaluateJavascript");
            if (callback != null)
                callback.onReceiveValue(result);
        });
    }

    private void loadPage(String url) {
        WebViewClient client = getWebViewClient();
        String html = url.startsWith(ASSETS) ? readAsset(url) : null;
        if (html == null) {
            if (client != null)
                client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "Cannot load " + url, url);
            return;
        }
        if (client != null)
            client.onPageStarted(webView, url, null);
        Context cx = enter();
        try {
            // The page scope holds only Rhino's standard objects, window, console and the bridged
            // interfaces; unlike a real WebView there is no document or other DOM, the rest of the
            // HTML is never parsed, and no load events fire.
            page = cx.initStandardObjects();
            ScriptableObject.putProperty(page, "window", page);
            ScriptableObject.putProperty(page, "console", console(cx));
            for (Map.Entry<String, Object> entry : interfaces.entrySet())
                ScriptableObject.putProperty(page, entry.getKey(), bridge(cx, entry.getValue()));
        } finally {
            Context.exit();
        }
        Matcher script = SCRIPT.matcher(html);
        while (script.find()) {
            Matcher src = SRC.matcher(script.group(1));
            if (src.find()) {
                // A src is joined as text to the page's folder instead of being resolved as a
                // browser resolves URLs, so an absolute URL or a root-relative path gives a wrong
                // asset name, and ".." segments are not normalized.
                String source = url.substring(0, url.lastIndexOf('/') + 1) + src.group(1);
                String code = readAsset(source);
                if (code != null)
                    evaluate(code, source);
                else
                    console("Failed to load resource: " + source, source, ConsoleMessage.MessageLevel.ERROR);
            } else {
                evaluate(script.group(2), url);
            }
        }
        if (client != null)
            client.onPageFinished(webView, url);
        WebChromeClient chrome = getWebChromeClient();
        // Progress is reported once, at 100, while a real WebView may report intermediate values
        // first.
        if (chrome != null)
            chrome.onProgressChanged(webView, 100);
    }

    private String readAsset(String url) {
        try (InputStream in = webView.getContext().getAssets().open(url.substring(ASSETS.length()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        // Rhino implements less of the language than Chromium's engine, so syntax that a real
        // WebView runs may fail here with a parse error, which goes to the console.
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /** Runs script in the page; returns the result as JSON, as evaluateJavascript hands it over. */
    private String evaluate(String script, String source) {
        if (page == null)
            return "null";
        Context cx = enter();
        try {
            Object result = cx.evaluateString(page, script, source, 1, null);
            Object json = result instanceof Undefined ? null : NativeJSON.stringify(cx, page, result, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            console("Uncaught " + e.details(), e.sourceName(), ConsoleMessage.MessageLevel.ERROR);
            return "null";
        } finally {
            Context.exit();
        }
    }

    private void console(String message, String source, ConsoleMessage.MessageLevel level) {
        WebChromeClient chrome = getWebChromeClient();
        // The line number is always 0 in this stub, whereas Chromium reports the line that the
        // message came from.
        ConsoleMessage consoleMessage = new ConsoleMessage(message, source, 0, level);
        if (chrome == null || !chrome.onConsoleMessage(consoleMessage))
            Log.println(level == ConsoleMessage.MessageLevel.ERROR ? Log.ERROR : Log.INFO, TAG, source + ": " + message);
    }

    private Scriptable console(Context cx) {
        Scriptable console = cx.newObject(page);
        String[] names = {"log", "debug", "info", "warn", "error"};
        ConsoleMessage.MessageLevel[] levels = {ConsoleMessage.MessageLevel.LOG, ConsoleMessage.MessageLevel.DEBUG,
                ConsoleMessage.MessageLevel.TIP, ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.ERROR};
        for (int i = 0; i < names.length; i++) {
            ConsoleMessage.MessageLevel level = levels[i];
            BaseFunction log = new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    StringBuilder text = new StringBuilder();
                    for (Object arg : args)
                        text.append(text.length() > 0 ? " " : "").append(Context.toString(arg));
                    console(text.toString(), "console", level);
                    return Undefined.instance;
                }
            };
            ScriptRuntime.setFunctionProtoAndParent(log, cx, page);
            console.put(names[i], console, log);
        }
        return console;
    }

    /** The JavaScript face of an interface object: its @JavascriptInterface methods by name. */
    private Scriptable bridge(Context cx, Object target) {
        Scriptable object = cx.newObject(page);
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class) && !object.has(method.getName(), object)) {
                BaseFunction function = new BridgeMethod(target, method.getName());
                ScriptRuntime.setFunctionProtoAndParent(function, cx, page);
                object.put(method.getName(), object, function);
            }
        }
        return object;
    }

    private static final class BridgeMethod extends BaseFunction {
        private final Object target;
        private final String name;

        BridgeMethod(Object target, String name) {
            this.target = target;
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length
                        || !method.isAnnotationPresent(JavascriptInterface.class))
                    continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    values[i] = toJava(args[i], types[i]);
                try {
                    Object result = method.invoke(target, values);
                    boolean plain = result instanceof String || result instanceof Number || result instanceof Boolean;
                    return plain ? result : Undefined.instance;
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Java exception in " + name, e.getCause());
                    throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation");
                } catch (IllegalAccessException e) {
                    throw ScriptRuntime.constructError("Error", e.toString());
                }
            }
            throw ScriptRuntime.constructError("Error", "Method not found: " + name);
        }

        private static Object toJava(Object value, Class<?> type) {
            boolean missing = value == null || value instanceof Undefined;
            if (type == String.class)
                return missing ? null : Context.toString(value);
            if (type == boolean.class)
                return Context.toBoolean(value);
            double number = missing ? 0 : Context.toNumber(value);
            if (type == int.class)
                return (int) number;
            if (type == long.class)
                return (long) number;
            if (type == float.class)
                return (float) number;
            if (type == double.class)
                return number;
            return missing ? null : Context.jsToJava(value, type);
        }
    }
}
