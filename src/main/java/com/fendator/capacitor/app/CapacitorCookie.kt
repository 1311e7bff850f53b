/*
 * Holds one cookie with its host; getCookieString formats it as name=value.
 */
package com.fendator.capacitor.app

data class CapacitorCookie(
    var host: String,
    val name: String,
    val value: String
) {
    fun getCookieString() = "${name}=${value}"
}
