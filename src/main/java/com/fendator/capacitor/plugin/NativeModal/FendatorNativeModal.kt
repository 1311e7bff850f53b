package com.fendator.capacitor.plugin.NativeModal

import android.app.Activity
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorNativeModal")
class FendatorNativeModal : Plugin() {
    companion object {
        /**
         * The activity that native UI is shown over, set by MainActivity on every resume.
         */
        var activity: Activity? = null
            /**
             * Only setBridgeContext writes it, so other code can read the activity but not replace
             * it.
             */
            private set

        fun setBridgeContext(activity: Activity) {
            this.activity = activity
        }
    }
}
