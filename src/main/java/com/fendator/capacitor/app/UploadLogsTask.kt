/*
 * POSTs a JSON string to the base URL plus /api/log on an AsyncTask worker thread. It reports the
 * outcome to an optional listener. The listener must be attached through setListener or
 * onTaskCompleted before execute(). It is called from doInBackground, so on the worker thread.
 * SUCCESS is reported only for HTTP 201.
 */
package com.fendator.capacitor.app

import android.os.AsyncTask
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class UploadLogsTask(val baseApiUrl: String) : AsyncTask<String, Void, Void>() {
    private var uploadTaskCompletedListener: OnUploadTaskCompleted? = null

    override fun doInBackground(vararg params: String): Void? {
        // Only the first argument is sent; execute() needs at least one string.
        val postData = params[0].toByteArray(StandardCharsets.UTF_8)
        val postDataLength = postData.size
        // URL creation and openConnection sit outside the try, so their exceptions propagate
        // without any listener call.
        val logUploadUrl = URL("$baseApiUrl/api/log")
        val conn = logUploadUrl.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("charset", "utf-8")
        conn.setRequestProperty("Content-length", postDataLength.toString())
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            val wr = DataOutputStream(conn.getOutputStream())
            wr.write(postData)
            wr.flush()
            wr.close()
        } catch (e: Exception) {
            // A failed write reports FAILURE without reading a response.
            conn.disconnect()
            uploadTaskCompletedListener?.onTaskCompleted(UploadLogsResponse.FAILURE)
            return null
        }
        // An unreachable server or a broken answer counts as a failed upload.
        val responseCode = try { conn.getResponseCode() } catch (e: IOException) { -1 } finally { conn.disconnect() }
        // Every other code, including 200 or the -1 from an I/O error, counts as FAILURE.
        if (responseCode != HttpURLConnection.HTTP_CREATED) {
            uploadTaskCompletedListener?.onTaskCompleted(UploadLogsResponse.FAILURE)
        } else {
            uploadTaskCompletedListener?.onTaskCompleted(UploadLogsResponse.SUCCESS)
        }
        return null
    }

    fun setListener(postTaskCompletedListener: OnUploadTaskCompleted) {
        uploadTaskCompletedListener = postTaskCompletedListener
    }

    /**
     * Wraps the lambda in the listener interface and returns this, so the listener and execute can
     * be chained in one expression.
     */
    inline fun onTaskCompleted(crossinline completion: (UploadLogsResponse) -> Unit): UploadLogsTask {
        setListener(OnUploadTaskCompleted { result -> completion(result) })
        return this
    }
}
