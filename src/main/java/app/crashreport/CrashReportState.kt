/*
 * Holds crash-report context that CrashReporter copies into every report: one flag and three
 * strings. It also finds and deletes the crash.stacktrace file that CrashReporter writes under the
 * database root folder. It sends one-time user-event registrations to the API as well. Each
 * register method reads a preference flag and posts its event asynchronously only when the flag is
 * unset, then sets the flag in the callback. Because the flag is set only in that callback,
 * repeated clicks before the call finishes can send the same event again.
 */
package app.crashreport

import android.os.Build
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.DataFolders
import java.io.File
import java.util.Locale
import settings.AppSettings
import settings.SettingKey

object CrashReportState {

    val instance: CrashReportState get() = this

    /**
     * These context fields are plain mutable values with no synchronization, so the crash handler
     * reads whatever was last assigned, possibly from another thread.
     */
    var isAaEnabled = false

    var sInfo = ""

    var cInfo = ""

    var iInfo = ""

    fun hasCrashFile(): Boolean {
        val folder = DataFolders.getDatabaseRootFolder()
        // The folder and file name match what CrashReporter writes, so this detects the report it
        // left.
        val file = File(folder + File.separator + "crash.stacktrace")
        return file.exists()
    }

    fun deleteCrashFile() {
        val folder = DataFolders.getDatabaseRootFolder()
        val file = File(folder + File.separator + "crash.stacktrace")
        file.delete()
    }

    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // This avoids repeating the maker, and the check is case-sensitive. For example, "Google"
        // with model "Google Pixel" gives "GOOGLE PIXEL", while "samsung" with "SM-G991B" gives
        // "samsung SM-G991B".
        return if (model.contains(manufacturer)) {
            model.uppercase(Locale.getDefault()) ?: return "<Unknown Device Model>"
        } else {
            "$manufacturer $model"
        }
    }

    fun clearServerSyncDate() {
        // commit() writes synchronously, so the new value is stored when this returns. If
        // preferences are unavailable, nothing happens.
        AppSettings.preferences()?.edit()?.putString(SettingKey.ServerSynchronizedDate.name, "bad")?.commit()
    }

    fun registerAddClick() {
        val preferences = AppSettings.preferences()
        val registered =
            preferences?.getBoolean(SettingKey.UserEventRegistered_AddClicked.name, false) != false
        if (!registered) {
            val call = ApiCall(ApiEndpoint.RegisterUserEvent)
            call.addParam("event", "AddClicked")
            call.executeAsync(object : ApiCall.Callback {
                override fun onFinished(call: ApiCall) {
                    AppSettings.preferences()?.edit()
                        ?.putBoolean(SettingKey.UserEventRegistered_AddClicked.name, true)
                        ?.apply()
                }
            })
        }
    }

    fun registerBarcodeClick() {
        val preferences = AppSettings.preferences()
        val registered =
            preferences?.getBoolean(SettingKey.UserEventRegistered_AddByBarcodeClicked.name, false) != false
        if (!registered) {
            val call = ApiCall(ApiEndpoint.RegisterUserEvent)
            call.addParam("event", "AddByBarcodeClicked")
            call.executeAsync(object : ApiCall.Callback {
                override fun onFinished(call: ApiCall) {
                    AppSettings.preferences()?.edit()
                        ?.putBoolean(SettingKey.UserEventRegistered_AddByBarcodeClicked.name, true)
                        ?.apply()
                }
            })
        }
    }

    fun registerTitleClick() {
        val preferences = AppSettings.preferences()
        val registered =
            preferences?.getBoolean(SettingKey.UserEventRegistered_AddByTitleClicked.name, false) != false
        if (!registered) {
            val call = ApiCall(ApiEndpoint.RegisterUserEvent)
            call.addParam("event", "AddByTitleClicked")
            call.executeAsync(object : ApiCall.Callback {
                override fun onFinished(call: ApiCall) {
                    AppSettings.preferences()?.edit()
                        ?.putBoolean(SettingKey.UserEventRegistered_AddByTitleClicked.name, true)
                        ?.apply()
                }
            })
        }
    }

    fun logAitEvent(type: String) {
        val call = ApiCall(ApiEndpoint.RegisterUserEvent)
        call.addParam("event", "AITLOG: $type")
        // Unlike the register methods, execute() runs synchronously and blocks the caller until
        // the call returns, and no result is checked.
        call.execute()
    }
}
