package whs

import android.app.Activity
import app.discovery.ServerTracker

/** Tells the side menu whether a My Movies home server was found on the local network. */
class WhsManager private constructor() {

    /** A data server announced on the LAN is listed by the discovery with the WMC servers. */
    fun isServerAvailable(activity: Activity?): Boolean =
        activity != null && ServerTracker.getInstance().wmcServers.isNotEmpty()

    companion object {
        private val instance = WhsManager()

        @JvmStatic
        fun getInstance(): WhsManager = instance
    }
}
