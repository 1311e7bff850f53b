/*
 * Registers a Capacitor plugin under its annotated name, with an empty body.
 */
package com.fendator.capacitor.plugin.Tabs

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorTabs")
class FendatorTabs : Plugin()
