package com.fendator.capacitor.app

/**
 * Callback that receives the UploadLogsResponse once an upload task finishes.
 */
interface OnUploadTaskCompleted {
    fun onTaskCompleted(response: UploadLogsResponse)
}
