package com.fendator.capacitor.app

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

/**
 * The app's WebChromeClient: Capacitor's own, which serves the web app's dialogs, permission
 * requests and file choosers through the bridge.
 */
class AppWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge)
