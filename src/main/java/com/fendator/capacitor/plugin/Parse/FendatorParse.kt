package com.fendator.capacitor.plugin.Parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.parse.ParsePushBroadcastReceiver

@CapacitorPlugin(name = "FendatorParse")
class FendatorParse : Plugin() {
    override fun load() {
        // Kept so the static actOnNewIntent can reach the loaded plugin; before load, opened
        // pushes are dropped.
        instance = this
    }

    private fun notifyPushOpened(data: JSObject) {
        // Retained until a listener takes it, so a push that started the app reaches the page.
        notifyListeners("pushOpened", data, true)
    }

    companion object {
        private var instance: FendatorParse? = null

        /**
         * Hands the data of an opened Parse push to the web app's `pushOpened` listeners.
         */
        fun actOnNewIntent(intent: Intent) {
            // An intent without Parse push data, such as a plain launch, is ignored.
            val data = intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA) ?: return
            // JSObject(data) throws JSONException when the push data isn't a JSON object.
            instance?.notifyPushOpened(JSObject(data))
        }
    }
}
