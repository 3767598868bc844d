/*
 * Wraps one launched MainActivity and the bridge's JavaScript interface. Calls go in as JSON
 * strings through postMessage, and replies come back as scripts that the native side evaluates in
 * the WebView. RecordingWebView appends each script to a static list. receive parses only the
 * scripts not yet examined, so no reply is counted twice. Both replies and replyTo settle the
 * loopers first, so replies produced on the plugin thread are seen without waiting.
 */
package com.selbetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of Capacitor's bridge, shared by the tests and the start example: starts
 * MainActivity under Robolectric, posts the page's calls through the bridge's androidBridge
 * interface and reads every reply that the page receives.
 */
public final class Page {
    /**
     * Prefix of the scripts that carry a reply; the reply JSON sits between it and the closing
     * parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /** Every script the app ran in its WebView; ShadowWebView keeps only the last one. */
    private static final List<String> scripts = new ArrayList<>();

    public final MainActivity activity;
    private final MessageHandler androidBridge;
    private final List<JSONObject> received = new ArrayList<>();
    /**
     * Index in scripts of the next script to examine. It starts at 0 because start clears the
     * list.
     */
    private int parsed;
    /**
     * Index in received of the first reply that replies() has not yet returned; replyTo leaves it
     * unchanged.
     */
    private int read;
    private int nextCallbackId;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private Page(MainActivity activity) {
        this.activity = activity;
        WebView webView = activity.getBridge().getWebView();
        // Capacitor adds its message handler under the name androidBridge, and the shadow WebView
        // returns added interfaces by name.
        androidBridge = (MessageHandler) ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("androidBridge");
    }

    /** Launches the app as Android does, with the WebView package that Capacitor asks for. */
    public static Page start() {
        // Cleared on every launch so that an earlier test's scripts are not parsed as this page's
        // replies.
        scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs create through resume, so the bridge and its WebView exist before the
        // constructor reads them.
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
        return page;
    }

    /** Posts a page's call as Capacitor's page-side bridge does; returns its callbackId. */
    public String post(String pluginId, String methodName, String optionsJson) throws JSONException {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(optionsJson));
        // The bridge reads callbackId, pluginId, methodName and options from this JSON. Options
        // that are not valid JSON throw before anything is posted.
        androidBridge.postMessage(message.toString());
        return callbackId;
    }

    /** The replies that reached the page since the last read, after letting the app run. */
    public List<JSONObject> replies() throws JSONException {
        receive();
        // Copies the slice, because a subList view would change as later receives append to
        // received.
        List<JSONObject> out = new ArrayList<>(received.subList(read, received.size()));
        read = received.size();
        return out;
    }

    /** Posts a call and returns the reply it got once the app settled, or null if it is pending. */
    public JSONObject call(String pluginId, String methodName, String optionsJson) throws JSONException {
        return replyTo(post(pluginId, methodName, optionsJson));
    }

    /** The latest reply that the page received for the call with this callbackId, or null. */
    public JSONObject replyTo(String callbackId) throws JSONException {
        receive();
        // Searches from the end, so a listener callback that answered several times gives its
        // newest reply.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (callbackId.equals(received.get(i).getString("callbackId"))) return received.get(i);
        }
        return null;
    }

    private void receive() throws JSONException {
        settle();
        for (; parsed < scripts.size(); parsed++) {
            String script = scripts.get(parsed);
            if (script.startsWith(FROM_NATIVE)) {
                // Strips the prefix and the final character, which is taken to be the closing
                // parenthesis.
                received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
    }

    /** Lets the plugin thread and the main thread run until both are idle. */
    public static void settle() {
        // Five passes over all loopers let work bounce between the plugin thread and the main
        // thread a few times; a longer chain stays queued.
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
