package com.fendator.capacitor

import com.getcapacitor.Bridge
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess

/**
 * The start (tools/start.sh): runs the app with Robolectric as its host, prints what it started,
 * then plays the web page's part: plugin calls from standard input, one JSON object a line
 * ({"pluginId":…,"methodName":…,"options":{…}}), each answered with what the bridge sends back.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private var logsShown = 0

    @Test
    fun run() {
        val controller = AppHost.start()
        val activity = controller.get()
        // Reads Bridge's declared plugins field by reflection. The keys are sorted so the printed
        // list comes out in the same order every run.
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }
        println("plugins: " + (plugins.get(activity.bridge) as Map<*, *>).keys.sortedBy { it.toString() })
        println("loads: " + shadowOf(activity.bridge.webView).lastLoadedUrl)
        showAppLogs()

        // Reads until standard input ends and skips blank lines. A line that is not JSON, or that
        // lacks pluginId or methodName, throws and fails the run.
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
            val call = JSONObject(line)
            val callbackId = AppHost.send(activity, call.getString("pluginId"), call.getString("methodName"),
                call.optJSONObject("options") ?: JSONObject())
            // Waits up to 3000 ms for the bridge's answer to this callback. A null here leads to
            // printing any permission request the call made.
            val reply = AppHost.awaitJavascript(activity, callbackId, 3000)
            if (reply != null) {
                println("reply: $reply")
            } else {
                val permissions = shadowOf(activity).lastRequestedPermission?.requestedPermissions
                println("no reply yet" + (permissions?.let { "; permissions requested: " + it.toList() } ?: ""))
            }
            showAppLogs()
        }

        // Waits for the push registration to report its outcome before the app ends.
        AppHost.idleUntil(10000) { ShadowLog.getLogs().any { isOutcome(it.msg) } }
        showAppLogs()
        AppHost.stop(controller)
    }

    /**
     * A success or a failure message from com.parse.push both end the wait below.
     */
    private fun isOutcome(message: String) =
        message.startsWith("com.parse.push") && ("subscribe" in message || "failed" in message)

    /** Prints what App logged since the last call: its push registration and session migration. */
    private fun showAppLogs() {
        val logs = ShadowLog.getLogs()
        // Shows only entries added since the last call, and drops the per-request "Handling local
        // request" lines.
        logs.drop(logsShown).filter { it.tag == "Capacitor" && !it.msg.startsWith("Handling local request") }
            .forEach { println("log: ${it.msg}") }
        // Relies on ShadowLog's list only growing between calls.
        logsShown = logs.size
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit status is 0 only when run() passed, and 1 otherwise.
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
