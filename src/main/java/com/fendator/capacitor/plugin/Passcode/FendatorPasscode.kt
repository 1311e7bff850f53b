/*
 * Registers a Capacitor plugin under its annotated name, with an empty body.
 */
package com.fendator.capacitor.plugin.Passcode

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode : Plugin()
