/*
 * Sets up process-wide state when the app starts, in a fixed order: a session extractor is built
 * and started, WebView cookies are enabled, then Parse and Firebase are configured from
 * FendatorParseConfig. The Parse path runs in stages: build the configuration from required keys,
 * initialize Parse, initialize Firebase from the android.firebase object, then request an instance
 * ID token asynchronously. Once the token arrives, it is stored on the current ParseInstallation
 * and saved in the background. Only a successful save with a non-null token leads to the push
 * subscription.
 */
package com.fendator.capacitor.app

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.getcapacitor.Logger
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import java.io.File
import org.json.JSONException

class App : Application() {

    /**
     * Public so that activities can check for a session to migrate; it stays null if onCreate has
     * not yet assigned it.
     */
    var sessionExtractor: SessionExtractor? = null

    override fun onCreate() {
        super.onCreate()

        initializeSessionExtractor()
        initializeCookieManager()
        initializeParse()
    }

    private fun initializeSessionExtractor() {
        val dir = applicationInfo.dataDir
        // Falls back to the data directory when filesDir is null.
        val filesDir = filesDir ?: File(applicationInfo.dataDir)
        // A throwaway WebView is built only to read the default user agent string; this runs on
        // the main thread inside onCreate.
        val userAgent = WebView(applicationContext).settings.userAgentString
        // The extractor is started right away, before any activity reads it.
        sessionExtractor = SessionExtractor(dir, filesDir, userAgent, null).also { it.start() }
    }

    private fun initializeCookieManager() {
        // This is a static setting for every WebView in the process, unlike setAcceptCookie on the
        // shared instance.
        CookieManager.setAcceptFileSchemeCookies(true)
        CookieManager.getInstance().setAcceptCookie(true)
    }

    private fun initializeParse() {
        // Must run before createParseConfig and createFirebaseOptions, which both read this loaded
        // config.
        FendatorParseConfig.load(assets)
        // Only a JSONException, such as a missing android or firebase object, is logged and
        // swallowed. Any other exception, including the IllegalStateException for a missing key,
        // is rethrown and aborts onCreate.
        try {
            Logger.debug("com.parse.push onApplicationCreate")
            Parse.initialize(createParseConfig(FendatorParseConfig, applicationContext))

            Logger.info("com.parse.push start initialization of firebase")

            val options = createFirebaseOptions(FendatorParseConfig)
            FirebaseApp.initializeApp(applicationContext, options)

            // The listener runs later, after onCreate has returned.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                try {
                    // task.result throws RuntimeExecutionException when the token request failed;
                    // that case is caught below.
                    val result = task.result
                    if (null == result) {
                        Logger.error("com.parse.push task result is null.")
                        return@addOnCompleteListener
                    }
                    val deviceToken = result.token
                    Logger.debug("com.parse.push obtained deviceToken: $deviceToken")
                    updateDeviceToken(deviceToken)
                    // The flag is set once the token has been handed to updateDeviceToken, before
                    // its background save completes.
                    ParseInitializationListener.setInitialized()
                } catch (e: RuntimeExecutionException) {
                    Logger.error("com.parse.push unable to obtain deviceToken: $e")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Logger.error("com.parse.push onApplicationCreate failed: $e")
        } catch (e: Exception) {
            throw e
        }
    }

    private fun createFirebaseOptions(config: FendatorParseConfig): FirebaseOptions {
        // Throws when "android" is absent through the elvis operator, and when "firebase" is
        // missing, through getJSONObject.
        val firebase = config.getObject("android")?.getJSONObject("firebase")
            ?: throw JSONException("failed to parse android config")

        // Checks every required key before building, so the error names the first missing one.
        for (k in listOf("apiKey", "applicationId", "projectId")) {
            if (firebase.has(k)) continue
            throw IllegalStateException("'android.firebase.$k' is missing")
        }

        Logger.debug("com.parse.push Firebase config set as:${firebase}")

        return FirebaseOptions.Builder()
            .setApplicationId(firebase.getString("applicationId"))
            .setProjectId(firebase.getString("projectId"))
            .setApiKey(firebase.getString("apiKey"))
            .build()
    }

    private fun createParseConfig(config: FendatorParseConfig, appContext: Context): Parse.Configuration {
        // Same pattern as the firebase check, applied to the top-level config keys.
        for (k in listOf("server", "applicationId", "clientKey")) {
            if (config.has(k)) continue
            throw IllegalStateException("'$k' is missing")
        }
        val server = config.getString("server")
        Logger.debug("com.parse.push building parse configuration for $server")
        return Parse.Configuration.Builder(appContext)
            .server(server)
            .applicationId(config.getString("applicationId"))
            .clientKey(config.getString("clientKey"))
            .build()
    }

    private fun updateDeviceToken(deviceToken: String) {
        Logger.debug("com.parse.push update device token")
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = deviceToken
        installation.saveInBackground { e ->
            if (e == null) {
                // The installation is read again after the save; a null token stops the flow here,
                // with no subscription.
                val installation = ParseInstallation.getCurrentInstallation()
                val deviceToken = installation.deviceToken
                if (null == deviceToken) {
                    Logger.error("com.parse.push deviceToken is null.")
                    return@saveInBackground
                }
                Logger.info("com.parse.push initialized successfully, deviceToken: $deviceToken")
                ParsePush.subscribeInBackground("") { e ->
                    if (e == null) {
                        Logger.info("com.parse.push successfully subscribed to the broadcast channel.")
                    } else {
                        Logger.error("com.parse.push failed to subscribe for push: ${e.localizedMessage}")
                        e.printStackTrace()
                    }
                }
            } else {
                Logger.error("com.parse.push failed to initialize: ${e.localizedMessage}")
                e.printStackTrace()
            }
        }
        // Logged as soon as the save is scheduled, before either callback runs.
        Logger.info("com.parse.push Initializing Parse and subscribing to default channel ...")
    }
}
