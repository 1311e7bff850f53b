package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.core.view.ViewCompat
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.app.CapacitorCookie
import com.fendator.capacitor.plugin.ContactPicker.FendatorContactPicker
import com.fendator.capacitor.plugin.DeepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.fendator.capacitor.plugin.Passcode.FendatorPasscode
import com.fendator.capacitor.plugin.PdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.Tabs.FendatorTabs
import com.fendator.capacitor.plugin.Tracking.FendatorTracking
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.plugin.Video.FendatorVideo

class MainActivity : BridgeActivity() {

    private var didSetWebChromeClient = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate so the bridge and WebView are created
        // already in portrait rather than after a rotation.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Plugins are registered before super.onCreate, since the BridgeActivity builds the bridge
        // there from the plugins registered until then.
        registerPlugin(FendatorNativeModal::class.java)
        registerPlugin(FendatorTabs::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorUtils::class.java)
        registerPlugin(FendatorContactPicker::class.java)
        registerPlugin(FendatorVideo::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorTracking::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorPdfViewer::class.java)

        super.onCreate(savedInstanceState)
    }

    public override fun onStart() {
        super.onStart()

        // onStart runs on every return to the foreground, so the flag keeps the WebChromeClient
        // from being replaced each time.
        setCustomWebChromeClient()

        // Accept third-party cookies in the WebView
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)
        // This adds a fresh one-shot layout listener on every onStart.
        calculateStatusBarHeight()
        // Runs on every onStart, but returns early once the extractor reports the migration as
        // done.
        migrateSessionIfNeeded()
    }

    override fun onResume() {
        // Set the bridge context used by the plugins for native UI interactions.
        // It is set during onResume so it is updated when the activity is recreated or resumed.
        FendatorNativeModal.setBridgeContext(this)
        // The context is set before super.onResume so plugins resumed by the bridge already see
        // this activity.
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        // Persists the cookies
        CookieManager.getInstance().flush()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Passes the new intent on to FendatorParse, since a running activity receives it here
        // instead of through onCreate.
        FendatorParse.actOnNewIntent(intent)
    }

    private fun setCustomWebChromeClient() {
        // Guards against wrapping the bridge's WebView in a second client on later onStart calls.
        if (didSetWebChromeClient) {
            return
        }
        bridge.webView.webChromeClient = AppWebChromeClient(this.bridge)
        didSetWebChromeClient = true
    }

    private fun calculateStatusBarHeight() {
        val mainView = window.decorView as ViewGroup
        val viewTreeObserver = mainView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the window setup runs once per
                // registration even though global layout fires repeatedly.
                mainView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setLayoutFullscreen()
                setStatusBarTransparent()
                addWindowInsetListener()
            }
        })
    }

    fun setLayoutFullscreen() {
        // Lay the content out behind the status bar, keeping the current flags
        val ourFlags = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = ourFlags
    }

    internal fun setStatusBarTransparent() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The colour is black with alpha 0x66, so content drawn behind the status bar stays partly
        // visible.
        window.statusBarColor = Color.parseColor("#66000000")
    }

    internal fun addWindowInsetListener() {
        val view = findViewById<ViewGroup>(android.R.id.content)
        // Only bottom padding is applied, so the content stays under the status bar but is lifted
        // above the navigation bar or keyboard inset.
        ViewCompat.setOnApplyWindowInsetsListener(view.getChildAt(0)) { v, windowInsets ->
            v.setPadding(0, 0, 0, windowInsets.systemWindowInsetBottom)
            // The insets are returned unconsumed so child views can still read them.
            windowInsets
        }
    }

    /**
     * Checks whether a session from a previous app installation needs to be
     * migrated and, if so, migrates it via cookies or a session ID query parameter.
     *
     * Does nothing if the migration was already done. If no session data
     * exists, only the migration-done marker is written.
     */
    private fun migrateSessionIfNeeded() {
        val fendatorApp = application as? App ?: return
        val extractor = fendatorApp.sessionExtractor ?: return

        if (extractor.isAlreadyMigrated) return

        if (extractor.sessionCookieIsFound) {
            // Cookie migration takes precedence over the session ID fallback.
            val cookies = extractor.cookiesFound.toTypedArray()
            // The marker is written only once the page has loaded, so a process death before then
            // retries the migration on the next start.
            migrateCookies(cookies) { extractor.writeMigrationDoneMarker() }
        } else {
            val sessionId = extractor.sessionId
            if (sessionId != null) {
                migrateSessionFromLocalStorage(sessionId) { extractor.writeMigrationDoneMarker() }
            } else {
                extractor.writeMigrationDoneMarker()
            }
        }
    }

    /**
     * Injects the given session cookies into the WebView's cookie store.
     *
     * Cookies are set via the global CookieManager when a page starts
     * loading. After the page finishes loading, the cookie store is flushed,
     * the callback is invoked and the WebViewListener is removed so it fires once.
     *
     * @param cookies the cookies to inject
     * @param onComplete callback invoked after the cookies are flushed into the WebView
     */
    private fun migrateCookies(cookies: Array<CapacitorCookie>, onComplete: () -> Unit) {
        // With no cookies the callback is never invoked, so the migration marker stays unwritten
        // and the check repeats on the next start.
        if (cookies.isEmpty()) return

        bridge.addWebViewListener(object : com.getcapacitor.WebViewListener() {
            override fun onPageStarted(webView: android.webkit.WebView) {
                super.onPageStarted(webView)
                val cookieManager = CookieManager.getInstance()
                cookies.forEach {
                    // Each cookie is set for its own host, as a bare name=value pair with no
                    // attributes.
                    cookieManager.setCookie(it.host, it.getCookieString())
                }
            }

            override fun onPageLoaded(webView: android.webkit.WebView) {
                super.onPageLoaded(webView)
                // Flushing before onComplete makes the cookies persistent before the migration is
                // marked as done.
                CookieManager.getInstance().flush()
                onComplete()
                // Remove the listener so it only fires once, after the bridge's loop over its
                // listeners, which a removal inside it would break
                webView.post { bridge.removeWebViewListener(this) }
            }
        })
    }

    /**
     * Loads the WebView's current URL with the session ID appended as the
     * sessionID query parameter.
     *
     * @param sessionId the session identifier to pass to the web app
     * @param onComplete callback invoked after the WebView initiates the load
     */
    private fun migrateSessionFromLocalStorage(sessionId: String, onComplete: () -> Unit) {
        val currentUrl = bridge.webView.url

        // If no page is loaded yet, the migration is marked done and the session ID is dropped.
        if (currentUrl == null) {
            onComplete()
            return
        }

        val separator = if (currentUrl.contains("?")) "&" else "?"
        // The session ID is appended without URL encoding.
        val migrationUrl = "$currentUrl${separator}sessionID=$sessionId"
        bridge.webView.loadUrl(migrationUrl)
        // The callback runs as soon as the load is requested, not once it completes.
        onComplete()
    }
}
