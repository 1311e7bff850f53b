package com.fendator.capacitor.plugin.Utils

import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.math.roundToInt

@CapacitorPlugin(name = "FendatorUtils")
class FendatorUtils : Plugin() {
    companion object {
        /**
         * The screen density of the current activity, or null while no activity is set.
         */
        fun getScreenDensity(): Float? = FendatorNativeModal.activity?.resources?.displayMetrics?.density

        /**
         * The status bar height in dp, or null while no activity is set or the height is unknown.
         */
        fun getStatusBarHeight(): Int? {
            // Reads from the activity FendatorNativeModal holds, so this gives null until one is
            // set.
            val resources = FendatorNativeModal.activity?.resources ?: return null
            // Looked up by name among the framework's resources; 0 means the platform doesn't
            // define it.
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (id == 0) return null
            // Pixels to dp, rounded: 63 px at density 2.625 gives 24 dp.
            return (resources.getDimensionPixelSize(id) / resources.displayMetrics.density).roundToInt()
        }
    }
}
