package com.fendator.capacitor.plugin.Parse

/**
 * Tells whether App has finished handing the push token to Parse.
 */
object ParseInitializationListener {
    /**
     * Only ever goes from false to true; tests reset it through reflection.
     */
    var isInitialized = false
        private set

    fun setInitialized() {
        isInitialized = true
    }
}
