package whs

import android.app.Activity

/**
 * Tells the side menu whether a My Movies home server was found on the local network. The LAN
 * discovery (ServerTracker) reports each data server it verifies.
 */
class WhsManager private constructor() {

    @Volatile
    private var serverFound = false

    fun isServerAvailable(activity: Activity?): Boolean = activity != null && serverFound

    fun setServerAvailable(available: Boolean) {
        serverFound = available
    }

    companion object {
        private val instance = WhsManager()

        @JvmStatic
        fun getInstance(): WhsManager = instance
    }
}
