/*
 * Outcome handed to an upload listener; type is its logged text.
 */
package com.fendator.capacitor.app

enum class UploadLogsResponse(val type: String) {
    SUCCESS("Success"),
    FAILURE("Failure");
}
