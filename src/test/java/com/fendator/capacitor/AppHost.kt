package com.fendator.capacitor

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * The host's part, shared by the tests and the start program: a WebView package for the bridge's
 * version check, MainActivity started as Android starts it, and plugin calls sent to the bridge
 * the way the web page's JavaScript sends them.
 */
object AppHost {
    /**
     * Shared by every call in the JVM, so callback ids stay distinct: call1, call2 and so on.
     */
    private var nextCallbackId = 0

    /** Starts MainActivity; [beforeStart] runs between its creation and its start. */
    fun start(beforeStart: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
        // Without a current WebView package the bridge's version check has nothing to read under
        // Robolectric.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.230"
        })
        // Only created here, so beforeStart can set state before the activity starts.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        beforeStart(controller.get())
        controller.start().resume().visible()
        // Runs work posted during start-up before the test looks at the activity.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** Sends a plugin call through Capacitor's message handler and gives its callback id. */
    fun send(activity: MainActivity, pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        // A fresh id, so awaitJavascript can pick this call's reply out by it.
        val callbackId = "call${++nextCallbackId}"
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        // The interface the page's JavaScript posts to; calling it directly takes the page's path
        // into the bridge.
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        return callbackId
    }

    /** Runs the main looper until the web view is sent JavaScript that contains [text], or gives null. */
    fun awaitJavascript(activity: MainActivity, text: String, millis: Long = 5000): String? {
        val webView = shadowOf(activity.bridge.webView)
        var javascript: String? = null
        // Only the last evaluated script is checked, so a reply replaced by a later one between
        // polls is missed.
        idleUntil(millis) { webView.lastEvaluatedJavascript?.takeIf { it.contains(text) }.also { javascript = it } != null }
        return javascript
    }

    /** Runs the main looper, as the app's background work reports back to it, until [done] or [millis] pass. */
    fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock 10 ms, then sleeps 10 ms of real time so background
            // threads can report back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Ends a started app, so that the next test's App can initialise Firebase again. Parse stays
     * initialised within a test class (each class runs in a JVM of its own).
     */
    fun stop(controller: ActivityController<MainActivity>?) {
        controller?.pause()?.stop()?.destroy()
        FirebaseApp.clearInstancesForTest()
    }
}
