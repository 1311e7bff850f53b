/*
 * Checks log uploads against MockWebServer. RemoteLogger collects messages and file contents and
 * posts them as one JSON document to /api/log. UploadLogsTask reports SUCCESS only for a 201
 * reply, and FAILURE both for a 500 and for a refused connection.
 */
package com.fendator.capacitor

import com.fendator.capacitor.app.RemoteLogger
import com.fendator.capacitor.app.UploadLogsResponse
import com.fendator.capacitor.app.UploadLogsTask
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class RemoteLoggerTest {
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        AppHost.stop(null)
    }

    /**
     * Drops the trailing slash, because the code appends paths such as /api/log to this base.
     */
    private fun apiUrl() = server.url("/").toString().trimEnd('/')

    @Test
    fun uploadsTheCollectedLinesAndFilesAsOneDocument() {
        server.enqueue(MockResponse().setResponseCode(201))
        val file = File.createTempFile("leveldb", ".log").apply { writeText("file content") }
        val logger = RemoteLogger("session migration", apiUrl())
        logger.logMessage("first")
        logger.logMessage("second")
        logger.logFile(file)

        logger.uploadLogs()

        // takeRequest blocks for up to five seconds until the upload arrives.
        val request = server.takeRequest(5, SECONDS)!!
        assertEquals("POST /api/log", "${request.method} ${request.path}")
        val document = JSONObject(request.body.readUtf8())
        assertEquals("session migration", document.getString("msg"))
        val payload = document.getJSONObject("payload")
        // Lines keep the order they were logged in, and each file becomes an object whose content
        // is the file's text.
        assertEquals("""["first","second"]""", payload.getJSONArray("logs").toString())
        assertEquals("file content", payload.getJSONArray("files").getJSONObject(0).getString("content"))
    }

    @Test
    fun reportsSuccessOnlyWhenTheServerAnswersCreated() {
        server.enqueue(MockResponse().setResponseCode(201))
        server.enqueue(MockResponse().setResponseCode(500))
        val results = LinkedBlockingQueue<UploadLogsResponse>()
        // Both tasks share the server's queue, so the first request served gets 201 and the second
        // gets 500.
        repeat(2) { UploadLogsTask(apiUrl()).onTaskCompleted { results.put(it) }.execute("{}") }
        // Nothing listens on port 1: the upload fails instead of throwing on the background thread.
        UploadLogsTask("http://localhost:1").onTaskCompleted { results.put(it) }.execute("{}")
        // Results come from other threads, and poll waits up to five seconds for each one in the
        // order they complete.
        assertEquals(UploadLogsResponse.SUCCESS, results.poll(5, SECONDS))
        assertEquals(UploadLogsResponse.FAILURE, results.poll(5, SECONDS))
        assertEquals(UploadLogsResponse.FAILURE, results.poll(5, SECONDS))
    }
}
