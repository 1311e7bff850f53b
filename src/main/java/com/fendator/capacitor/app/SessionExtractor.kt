/*
 * Looks once through the app's WebView data for a login session: allow-listed cookies first, then
 * a sessionID in Local Storage. start() returns early if either marker file exists. Otherwise it
 * reads the SQLite Cookies database and scans LevelDB .log files only when no sid_ cookie was
 * found. Results are left in the public fields for the caller. writeMigrationDoneMarker records
 * completion so later start() calls skip all work, and it uploads the optional RemoteLogger. Every
 * debug message is also copied to that RemoteLogger.
 */
package com.fendator.capacitor.app

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.getcapacitor.Logger
import java.io.File
import java.util.Date
import java.util.regex.Pattern

class SessionExtractor(val dataDirPath: String, val filesDir: File, val userAgent: String, val migrationRemoteLogger: RemoteLogger?) {
    /**
     * A cookie is kept when its name starts with any of these prefixes; the loop breaks on the
     * first match, so each cookie is added once.
     */
    private val cookieNamePrefixAllowList = listOf("sid_", "sb_media_token_")

    /**
     * True only when a kept cookie name starts with sid_. A lone sb_media_token_ cookie leaves it
     * false, and start() then searches Local Storage.
     */
    var sessionCookieIsFound = false
    /**
     * Set only by the Local Storage search; stays null when a sid_ cookie ended start() or no file
     * matched.
     */
    var sessionId: String? = null
    /**
     * Starts true so an early return on a marker file reports the migration as done; start() sets
     * it false only when the search runs.
     */
    var isAlreadyMigrated = true
    var cookiesFound: MutableList<CapacitorCookie> = mutableListOf()

    private fun getMigrationMarkerFile(): File {
        return File(this.filesDir.absolutePath + "/capacitor_session_migration_done")
    }

    /**
     * Legacy marker in the data directory root; when it is found, start() writes the new marker
     * and stops.
     */
    private fun getOldMigrationMarkerFile(): File {
        return File("$dataDirPath/sb_storagemigration_capacitor")
    }

    private val appWebViewDataDir: File
        get() = File("$dataDirPath/app_webview")

    fun start() {
        debug("dataDir path: $dataDirPath")
        debug("filesDir path: ${filesDir.absolutePath}")
        debug("userAgent is: $userAgent")

        // The new marker is checked first, so the legacy path writes its marker and uploads logs
        // at most once.
        if (this.getMigrationMarkerFile().exists()) {
            debug("Migration is already done. Skipping.")
            return
        }
        if (this.getOldMigrationMarkerFile().exists()) {
            debug("Migration is already done with the old file. Skipping.")
            writeMigrationDoneMarker()
            return
        }

        // Cleared before the search so the caller can tell a fresh run from a skipped one.
        this.isAlreadyMigrated = false

        this.parseAllExistingCookies()
        if (this.sessionCookieIsFound) {
            return
        }
        this.lookForSessionIdInLocalStorage()
    }

    /**
     * start() checks only that the file exists; the timestamp text is informational. Each call
     * uploads the collected logs again.
     */
    fun writeMigrationDoneMarker() {
        this.getMigrationMarkerFile().writeText(Date().toString())
        this.isAlreadyMigrated = true
        this.migrationRemoteLogger?.uploadLogs()
    }

    private fun parseAllExistingCookies() {
        debug("Looking for sessionId in cookies.")

        // Takes the first file named Cookies in bottom-up traversal order. Where several exist,
        // that order decides which one is read.
        val cookiesFile = this.appWebViewDataDir.walkBottomUp()
                .filter { f -> f.exists() && f.isFile && f.name == "Cookies" }
                .firstOrNull()

        if (cookiesFile == null) {
            debug("Cookie file not found.")
            return
        }

        debug("Cookie file found at $cookiesFile")

        try {
            val sqliteFile = cookiesFile.absolutePath
            // Opened read-only so the WebView's own database is left unchanged.
            val db = SQLiteDatabase.openDatabase(sqliteFile, null, SQLiteDatabase.OPEN_READONLY)
            val sqliteCursor = db.rawQuery("SELECT host_key, name, value FROM cookies", null)
            // An empty table leaves cookiesFound empty and sessionCookieIsFound false.
            if (!sqliteCursor.moveToFirst()) {
                debug("There are no cookies to be migrated.")
                sqliteCursor.close()
                db.close()
                return
            }
            while (!sqliteCursor.isAfterLast) {
                val hostKeyIndex = sqliteCursor.getColumnIndex("host_key")
                val nameIndex = sqliteCursor.getColumnIndex("name")
                val valueIndex = sqliteCursor.getColumnIndex("value")
                // getColumnIndex gives -1 for a missing column; such rows are skipped.
                if (hostKeyIndex >= 0 && nameIndex >= 0 && valueIndex >= 0) {
                    val hostKey = sqliteCursor.getString(hostKeyIndex)
                    val name = sqliteCursor.getString(nameIndex)
                    val value = sqliteCursor.getString(valueIndex)
                    if (hostKey.isNullOrEmpty() || name.isNullOrEmpty() || value.isNullOrEmpty()) {
                        // The cursor must advance before continue, or the loop would read the same
                        // row forever.
                        sqliteCursor.moveToNext()
                        continue
                    }

                    for (allowedPrefix in this.cookieNamePrefixAllowList) {
                        if (name.startsWith(allowedPrefix)) {

                            this.cookiesFound.add(CapacitorCookie(hostKey, name, value))
                            break
                        }
                    }
                }
                sqliteCursor.moveToNext()
            }

            this.sessionCookieIsFound = this.cookiesFound.any { c -> c.name.startsWith("sid_") }

            if (this.cookiesFound.size > 0) {
                debug("Found these cookies: $cookiesFound")
            } else {
                debug("No cookies found.")
            }
            sqliteCursor.close()
            db.close()
        } catch (e: SQLiteException) {
            // An open or query failure leaves sessionCookieIsFound false, so start() goes on to
            // Local Storage.
            debug("Exception during opening of cookies database: ${e.localizedMessage}")
        }
    }

    private fun lookForSessionIdInLocalStorage() {
        val foundSessionIds: MutableList<Pair<String, Long>> = mutableListOf()

        try {
            // An exception ends the scan, but ids already collected are kept and still take part
            // in the selection below.
            this.findLevelDBLogFiles().forEach { f ->
                val foundSessionId = this.extractSessionIdFromFile(f)
                if (foundSessionId != null) {
                    foundSessionIds.add(Pair(foundSessionId, f.lastModified()))
                }
            }

            debug("Found these sessionIds: $foundSessionIds")
        } catch (e: Exception) {
            debug("Exception happened while looking for the session Id. ${e.localizedMessage}")
            e.printStackTrace()
        }

        // we want the log file which was modified last and contains the session
        val sessionCandidate = foundSessionIds.maxByOrNull { o -> o.second }
        // Example: ("a", 100) and ("b", 200) select "b"; an empty list gives null.
        this.sessionId = sessionCandidate?.first
        debug("Selected this sessionId: ${this.sessionId}")
    }

    private fun findLevelDBLogFiles(): Array<File> {
        // Collects every directory named Local Storage at any depth, in top-down order.
        val allLocalStoragePathsFound = this.appWebViewDataDir
                .walkTopDown()
                .filter { file -> file.exists() && file.isDirectory && file.name == "Local Storage" }
                .map { file -> file.absolutePath }
                .toList()

        debug("allLocalStoragePathsFound: $allLocalStoragePathsFound")

        if (allLocalStoragePathsFound.isEmpty()) {
            debug("Unable to locate `Local Storage` folder")
            return arrayOf()
        }

        // This loop only logs, and hands every .log file in every leveldb folder to the
        // RemoteLogger; the search itself uses only the first folder.
        for (i in allLocalStoragePathsFound) {
            debug("Looking at LocalStorage at: $i")

            val leveldbFolder = File("$i/leveldb")

            // listFiles returns null when leveldb is absent or unreadable, which gives an empty
            // array here.
            val filesInLdbFolder = leveldbFolder.listFiles() ?: arrayOf()

            debug("Files in leveldb: ${filesInLdbFolder.map { f -> f.name }}")

            val logFilesInLdbFolder = leveldbFolder.listFiles { f -> f.name.endsWith(".log") } ?: arrayOf()

            for (f in logFilesInLdbFolder) {
                this.migrationRemoteLogger?.logFile(f)
            }

            debug("Files with log extension: ${logFilesInLdbFolder.map { f -> f.name }}")

            debug("Found ${logFilesInLdbFolder.size} levelDB log files: ${logFilesInLdbFolder.contentToString()}")
        }

        try {
            // we always take the first leveldb folder we found, no matter how many we found.
            val firstPath = allLocalStoragePathsFound.first()
            return File("$firstPath/leveldb").listFiles { f -> f.name.endsWith(".log") } ?: arrayOf()
        } catch (e: Exception) {
            debug("Unable to locate levelDB log file in '${allLocalStoragePathsFound.first()}': $e")
            return arrayOf()
        }
    }

    private fun extractSessionIdFromFile(file: File): String? {
        val log = file.readText()
        // Requires "hasUser":true directly after the id. For example,
        // sessionID":"abc","hasUser":true yields abc. Only the first match in the file is
        // returned.
        val fullMatcher = Pattern.compile("sessionID\":\"([^\"]*)\",\"hasUser\":true").matcher(log)
        if (!fullMatcher.find()) {
            debug("No sessionId found in: ${file.absolutePath}")

            // The looser pattern is used only for diagnostics; its result is logged and then
            // discarded.
            val matcher = Pattern.compile("sessionID\":\"([^\"]*)\"").matcher(log)

            if (matcher.find()) {
                debug("Partial matcher found ${matcher.group(1)}")
            } else {
                debug("Partial matcher did not find anything.")
            }

            return null
        }

        val parsedSessionID = fullMatcher.group(1)
        debug("Found sessionId: '${parsedSessionID}'")

        return parsedSessionID
    }

    /**
     * Sends each message to both Logcat and the optional RemoteLogger, so uploaded reports mirror
     * the local log.
     */
    private fun debug(message: String) {
        Logger.debug(message)
        this.migrationRemoteLogger?.logMessage(message)
    }
}
