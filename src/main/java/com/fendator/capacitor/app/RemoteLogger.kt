/*
 * Gathers debug messages and file snapshots in memory, then sends them with device details as one
 * JSON report to a logging endpoint. logMessage and logFile append to two arrays that are never
 * cleared, so each uploadLogs call sends everything gathered since construction. The upload runs
 * through UploadLogsTask, and only the result type is logged.
 */
package com.fendator.capacitor.app

import android.os.Build
import com.getcapacitor.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

class RemoteLogger(val title: String, val apiUrl: String) {
    private var logLines : JSONArray = JSONArray()
    private var logFiles : JSONArray = JSONArray()

    fun logMessage(message: String) {
        logLines.put(message)
    }

    fun logFile(file: File) {
        val f = JSONObject()
        f.put("path", file.absolutePath)
        // Reads the whole file as UTF-8 text; if the read throws, nothing is added for this file.
        f.put("content", file.readText())
        f.put("creationDate", Date(file.lastModified()).toString())

        logFiles.put(f)
    }

    fun uploadLogs() {
        val jsonObject = JSONObject()
        jsonObject.put("os", "android")
        jsonObject.put("version", "${Build.VERSION.SDK_INT} - (Android ${Build.VERSION.RELEASE})")
        jsonObject.put("model", "${Build.MANUFACTURER} - (${Build.MODEL})")
        jsonObject.put("appVersion", "2022042633")
        jsonObject.put("msg", title)

        val payload = JSONObject()
        payload.put("logs", logLines)
        payload.put("files", logFiles)

        jsonObject.put("payload", payload)

        // The listener is called from the task's background thread.
        UploadLogsTask(apiUrl).onTaskCompleted {
            Logger.debug(it.type)
        }.execute(jsonObject.toString())
    }


}
