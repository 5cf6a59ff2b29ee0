package com.jalderex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and talks to its bridge as the page's native-bridge.js does. */
public final class TestApp {
    private TestApp() {}

    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what the plugins' and other threads have queued, then the main thread's. */
    public static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls plugin.method(); returns the bridge's last answer to the page. */
    public static JSONObject call(MainActivity activity, String plugin, String method) throws JSONException {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(new JSONObject().put("type", "message").put("callbackId", "1").put("pluginId", plugin)
                        .put("methodName", method).put("options", new JSONObject()).toString());
        settle();
        return answer(activity);
    }

    public static JSONObject answer(MainActivity activity) throws JSONException {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return script == null ? null : new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }
}
