/*
 * Starts the app through AppHost under Robolectric and checks what a launch must leave in place.
 * It checks that the bridge holds every listed plugin and that the WebView loaded the bridge's own
 * app URL. It also checks that the bridge's local server answers that URL with the page titled
 * Fendator, and that the status bar colour and chrome client are set.
 */
package com.fendator.capacitor

import android.graphics.Color
import android.net.Uri
import android.webkit.WebResourceRequest
import com.fendator.capacitor.app.AppWebChromeClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * JUnit builds a new StartTest for each test method, so each test starts its own app here, and
     * stop() tears that app down after the test.
     */
    private val controller = AppHost.start()

    @After
    fun stop() = AppHost.stop(controller)

    @Test
    fun startsTheWebAppWithEveryPluginBehindATransparentStatusBar() {
        val activity = controller.get()
        val bridge = activity.bridge
        for (name in listOf("NativeModal", "Tabs", "Passcode", "Parse", "Utils", "ContactPicker", "Video",
                "ImageGallery", "Tracking", "DeepLink", "PdfViewer")) {
            // The test expects each plugin under a Fendator prefix; the short name is the
            // assertion message, so a failure names the missing plugin.
            assertNotNull(name, bridge.getPlugin("Fendator$name"))
        }

        val url = shadowOf(bridge.webView).lastLoadedUrl
        assertEquals(bridge.appUrl, url)
        val page = bridge.localServer.shouldInterceptRequest(object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$url/") // as a WebView asks for it
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mutableMapOf<String, String>()
        })
        assertTrue(page.data.bufferedReader().readText().contains("<title>Fendator</title>"))

        // An alpha of 0x66 over black gives a dark bar about 40% opaque, through which the web
        // content shows.
        assertEquals(Color.parseColor("#66000000"), activity.window.statusBarColor)
        assertTrue(shadowOf(bridge.webView).webChromeClient is AppWebChromeClient)
    }
}
