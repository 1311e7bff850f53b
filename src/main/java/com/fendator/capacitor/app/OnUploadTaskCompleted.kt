/*
 * A single-method interface, so a Kotlin lambda can implement it, receiving an UploadLogsResponse.
 */
package com.fendator.capacitor.app

fun interface OnUploadTaskCompleted {
    fun onTaskCompleted(response: UploadLogsResponse)
}
