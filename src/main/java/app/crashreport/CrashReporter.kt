/*
 * Turns an uncaught exception into a text report and saves it as crash.stacktrace in the database
 * root folder, where CrashReportState can later detect and delete it. The report holds the stack
 * trace, the subscription tier, the app version, a timestamp, the OS level, the device and the
 * context last set on CrashReportState. After saving, it passes the exception on to the handler
 * that was the default when this object was created.
 */
package app.crashreport

import android.os.Build
import app.database.DataFolders
import app.subscription.SubscriptionManager
import app.util.AppUtils
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.PrintWriter
import java.io.StringWriter

class CrashReporter : Thread.UncaughtExceptionHandler {

    private val defaultHandler: Thread.UncaughtExceptionHandler?

    init {
        // The previous handler is captured at construction, so this object must be built before it
        // is installed as the default.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    override fun uncaughtException(thread: Thread, exception: Throwable)
    {
        // capture the stack trace
        val stringWriter = StringWriter()
        val writer = PrintWriter(stringWriter)
        exception.printStackTrace(writer)

        val stacktrace = stringWriter.toString()

        writer.close()

        // build the message
        val reportUserTier = SubscriptionManager.getUserTier().innerName
        val reportVersion = MyMoviesApp.versionName
        val reportTime = AppUtils.currentTimestamp()
        val reportAndroid = Build.VERSION.SDK_INT
        val reportDevice = "${Build.MANUFACTURER} ${Build.MODEL}"

        // The first line joins tier and version with a dot, so tier T and version 1.2 give
        // "T.1.2". The trace then follows the timestamp.
        val stringBuilder = "$reportUserTier.$reportVersion\n" +
                "$reportTime: $stacktrace" +
                "\nSYSTEM INFO: Android OS ${reportAndroid}, Device ${reportDevice}" +
                "\nADDITIONAL INFO: " +
                "S: ${CrashReportState.sInfo}, " +
                "AA: ${CrashReportState.isAaEnabled}, " +
                "C: ${CrashReportState.cInfo}, " +
                "I: ${CrashReportState.iInfo}"

        // save to file
        CrashReportState.deleteCrashFile()
        // The old file is deleted first so that only the latest crash is kept.
        DataFolders.writeTextFile(stringBuilder + "\n\n\n",
            DataFolders.getDatabaseRootFolder(), "crash.stacktrace")

        // If there was another handler (previous exception handler) call that one
        if (defaultHandler != null) {
            // Chaining lets the earlier handler's normal crash handling run after the report is
            // saved.
            defaultHandler.uncaughtException(thread, exception)
        }
    }
}
