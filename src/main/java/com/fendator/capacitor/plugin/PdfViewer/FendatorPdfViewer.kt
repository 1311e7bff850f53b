/*
 * Registers a Capacitor plugin under its annotated name, with an empty body.
 */
package com.fendator.capacitor.plugin.PdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin()
