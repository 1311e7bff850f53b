/*
 * Checks that an old install's session carries over into the app. Each test lays the old WebView's
 * files down under the data directory. It then starts MainActivity with a fresh SessionExtractor
 * set on App before start. Session cookies from the old Cookies database move into CookieManager
 * once the page has fully loaded. A signed-in session id from Local Storage is added to the loaded
 * URL. A marker file records that the migration is done, so later starts skip it.
 */
package com.fendator.capacitor

import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import android.webkit.WebView
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.SessionExtractor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SessionMigrationTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val dataDir = File(app.applicationInfo.dataDir)
    /**
     * The marker's presence is what a new extractor's isAlreadyMigrated reports in these tests.
     */
    private val marker = File(app.filesDir, "capacitor_session_migration_done")
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stop() = AppHost.stop(controller)

    /** What App.initializeSessionExtractor makes, once the test has laid the old install's files down. */
    private fun extractor() = SessionExtractor(dataDir.path, app.filesDir, "test", null).also { it.start() }

    private fun start(beforeStart: (MainActivity) -> Unit = {}): MainActivity {
        controller = AppHost.start {
            // It is set between creation and start, so the extractor is in place before the
            // activity first loads its page.
            app.sessionExtractor = extractor()
            beforeStart(it)
        }
        return controller!!.get()
    }

    private fun localStorageLog(text: String) =
        File(dataDir, "app_webview/Default/Local Storage/leveldb/000003.log").apply { parentFile!!.mkdirs() }.writeText(text)

    @Test
    fun movesTheSessionCookiesIntoTheWebViewWhenThePageStartsLoading() {
        val cookiesFile = File(dataDir, "app_webview/Default/Cookies").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(cookiesFile, null).use { db ->
            db.execSQL("CREATE TABLE cookies (host_key TEXT, name TEXT, value TEXT)")
            // Only sid_app and sb_media_token_m are expected to move; the row named other stays
            // behind.
            for ((host, name) in listOf("https://app.fendator.test" to "sid_app", "https://media.fendator.test" to "sb_media_token_m",
                    "https://app.fendator.test" to "other")) {
                db.execSQL("INSERT INTO cookies VALUES (?, ?, ?)", arrayOf(host, name, "v"))
            }
        }
        val bridge = start().bridge
        // The WebView engine's part: the page starts loading, then has loaded (at progress 100).
        bridge.webViewClient.onPageStarted(bridge.webView, bridge.appUrl, null)
        // The page starting to load isn't enough to finish the migration.
        assertFalse(marker.exists())
        val provider = WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
        val engine = provider.get(bridge.webView)
        // The proxy makes the WebView report progress 100 and forwards every other call to the
        // real engine.
        provider.set(bridge.webView, Proxy.newProxyInstance(engine.javaClass.classLoader, engine.javaClass.interfaces) { _, method, args ->
            if (method.name == "getProgress") 100 else method.invoke(engine, *(args ?: arrayOf()))
        })
        bridge.webViewClient.onPageFinished(bridge.webView, bridge.appUrl)

        val cookies = CookieManager.getInstance()
        assertEquals("sid_app=v", cookies.getCookie("https://app.fendator.test"))
        assertEquals("sb_media_token_m=v", cookies.getCookie("https://media.fendator.test"))
        assertTrue(marker.exists())
        // A new extractor sees the marker and reports the migration as done.
        assertTrue(extractor().isAlreadyMigrated)
    }

    @Test
    fun passesTheSessionIdFromLocalStorageToTheWebApp() {
        // A guest session logged before the signed-in one, on the same line.
        localStorageLog("""…{"sessionID":"guest","hasUser":false}…{"sessionID":"abc123","hasUser":true}…""")
        val webView = start().bridge.webView
        // Only the entry with hasUser true is taken, even though the guest entry comes first.
        assertEquals("https://localhost?sessionID=abc123", shadowOf(webView).lastLoadedUrl)
        assertTrue(marker.exists())
        // Back in the foreground, the migration that is done isn't repeated.
        controller!!.pause().stop().start()
        assertEquals("https://localhost?sessionID=abc123", shadowOf(webView).lastLoadedUrl)

        // A URL that already has a query gets the ID as one more parameter.
        marker.delete()
        // With the marker gone, a fresh extractor finds the session again, and the next start
        // loads the URL once more.
        app.sessionExtractor = extractor()
        controller!!.pause().stop().start()
        assertEquals("https://localhost?sessionID=abc123&sessionID=abc123", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun migratesNothingWithoutASessionOrAfterTheOldMigration() {
        localStorageLog("""…{"sessionID":"abc123","hasUser":false}…""")
        val webView = start().bridge.webView
        // hasUser false gives no session id, so the plain URL loads, yet the marker is still
        // written.
        assertNull(app.sessionExtractor!!.sessionId)
        assertEquals("https://localhost", shadowOf(webView).lastLoadedUrl)
        assertTrue(marker.exists())

        marker.delete()
        // A file left by the old app's own migration counts as done, and checking it also writes
        // the new marker.
        File(dataDir, "sb_storagemigration_capacitor").writeText("done")
        assertTrue(extractor().isAlreadyMigrated)
        assertTrue(marker.exists())
    }
}
