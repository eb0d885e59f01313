package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.UUID

/**
 * Crash and error reporting of the library, in its smallest form: errors go to the log and to
 * [RichieErrorReporting]; an uncaught exception is written to a crash report file in the app's
 * files directory before the process dies, and the report left by the previous run is logged at
 * the next start.
 */
object Librarian {
    private const val CRASH_REPORT_FILE = "crash-report.txt"
    private const val AUTHORIZATION_IDENTIFIER_KEY = "fi.selbenix.maggio.library.Librarian.AUTHORIZATION_IDENTIFIER"

    @Volatile
    private var remoteReporting: Collection<RemoteReporting> = emptyList()

    private var isSetUp = false

    @JvmStatic
    @JvmOverloads
    fun setUpCrashReportSystem(application: Application, storageOption: StorageOption = StorageOption.INTERNAL) {
        if (isSetUp) {
            return
        }
        isSetUp = true
        Log.debug { "Crash reporting set up, storage: $storageOption" }
        val reportFile = File(application.filesDir, CRASH_REPORT_FILE)
        if (reportFile.exists()) {
            Log.error { "The previous run crashed:\n${reportFile.readText()}" }
            reportFile.delete()
        }
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                reportFile.writeText("${Date()} in thread ${thread.name}\n${stackTrace(throwable)}")
            } catch (e: Exception) {
                Log.error("Could not write the crash report", e)
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    @JvmStatic
    fun reportError(errorMessage: String, throwable: Throwable?) {
        if (throwable != null) {
            RichieErrorReporting.sendErrorReport(errorMessage, "Error", mapOf("Throwable" to stackTrace(throwable)))
        } else {
            RichieErrorReporting.sendErrorReport(errorMessage, "Error", emptyMap())
        }
    }

    @JvmStatic
    fun reportException(message: String, throwable: Throwable?) = reportError(message, throwable)

    /** The remote reporting entries of the app config, replaced after each appconfig sync. */
    @JvmStatic
    fun setRemoteReportingConfig(remoteReporting: Collection<RemoteReporting>) {
        this.remoteReporting = remoteReporting
    }

    /** An identifier of this installation, made once and kept in the default preferences. */
    @JvmStatic
    fun getAuthorizationIdentifier(context: Context): String? {
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        synchronized(this) {
            preferences.getString(AUTHORIZATION_IDENTIFIER_KEY, null)?.let { return it }
            val identifier = UUID.randomUUID().toString()
            preferences.edit().putString(AUTHORIZATION_IDENTIFIER_KEY, identifier).apply()
            return identifier
        }
    }

    private fun stackTrace(throwable: Throwable): String {
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
