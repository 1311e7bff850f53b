/*
 * Tests App's Parse push setup. The first test answers the Parse requests from a MockWebServer on
 * port 1337. It expects an installation POST carrying the Firebase token, then a PUT that adds a
 * channel to the new installation, and finally the initialized flag. The other tests run
 * App.onCreate against a FendatorParse entry packed into a temporary APK's assets. With an empty
 * android entry, the failure is logged and the app goes on. Without server, onCreate throws naming
 * that key.
 */
package com.fendator.capacitor

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.google.firebase.iid.FirebaseInstanceId
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stop() = AppHost.stop(controller)

    @Test
    fun registersTheDeviceTokenWithTheParseServerThenSubscribesToTheBroadcastChannel() {
        // The flag lives in an object shared by every test in the JVM and has a private setter, so
        // reflection resets it to false first.
        ParseInitializationListener::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
            .setBoolean(null, false)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Answers as the Parse server does to a new installation and to its update.
            override fun dispatch(request: RecordedRequest) = if (request.method == "POST") {
                MockResponse().setResponseCode(201).setBody("""{"objectId":"inst1","createdAt":"2026-01-01T00:00:00.000Z"}""")
            } else {
                MockResponse().setBody("""{"updatedAt":"2026-01-01T00:00:01.000Z"}""")
            }
        }
        // Listens on fixed port 1337, which the app's Parse server URL has to use for its requests
        // to arrive here.
        server.start(1337)
        try {
            controller = AppHost.start()
            // Waits for both requests: the installation save, then the channel update that needs
            // the objectId from the save's reply.
            AppHost.idleUntil { server.requestCount >= 2 }
            // Reads the token from Firebase to compare it with the deviceToken the app saved.
            val stub = FirebaseInstanceId.getInstance().instanceId
            AppHost.idleUntil { stub.isComplete }
            val token = stub.result.token

            val saved = server.takeRequest()
            assertEquals("POST /parse/classes/_Installation", "${saved.method} ${saved.path}")
            assertEquals(token, JSONObject(saved.body.readUtf8()).getString("deviceToken"))
            val subscribed = server.takeRequest()
            // inst1 comes from the POST reply, so the update targets the installation just
            // created.
            assertEquals("PUT /parse/classes/_Installation/inst1", "${subscribed.method} ${subscribed.path}")
            // AddUnique adds the channel without duplicating it when the subscription is repeated.
            assertEquals("""{"__op":"AddUnique","objects":[""]}""",
                JSONObject(subscribed.body.readUtf8()).getJSONObject("channels").toString())
            assertTrue(ParseInitializationListener.isInitialized)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aConfigWithoutFirebaseIsLoggedAndTheAppStillStarts() {
        startApp("""{"server":"http://localhost:1337/parse","applicationId":"a","clientKey":"c","android":{}}""")
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("com.parse.push onApplicationCreate failed") })
    }

    @Test
    fun aConfigWithoutServerThrowsNamingTheKey() {
        // App.onCreate throws IllegalStateException for the missing server key, and the message
        // quotes the key.
        val error = assertThrows(IllegalStateException::class.java) { startApp("""{"applicationId":"a","clientKey":"c"}""") }
        assertEquals("'server' is missing", error.message)
    }

    /** Runs App.onCreate on a new App whose assets hold a capacitor.config.json with this FendatorParse entry. */
    private fun startApp(fendatorParse: String) {
        // A temporary zip with an assets entry serves as an APK, so ApkAssets can load it into a
        // real AssetManager.
        val apk = File.createTempFile("config", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/capacitor.config.json"))
            it.write("""{"plugins":{"FendatorParse":$fendatorParse}}""".toByteArray())
        }
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        // Only getAssets is overridden; every other call goes to the test application.
        val base = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
        val app = App()
        // attachBaseContext is protected, so reflection sets the wrapper as the new App's base
        // context before onCreate runs.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(app, base)
        // Clears Firebase so this new App can initialise it again within the same JVM.
        AppHost.stop(null)
        app.onCreate()
    }
}
