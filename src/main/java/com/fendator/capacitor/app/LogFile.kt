/*
 * An immutable record of a log file's path, text content and creation date.
 */
package com.fendator.capacitor.app

import java.util.Date

data class LogFile(val path: String, val content: String, val creationDate: Date) {}
