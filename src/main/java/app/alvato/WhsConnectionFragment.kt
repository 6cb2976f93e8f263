/*
 * Lets the user enter a local and a remote server host, tests them with a ServerCommandClient, and
 * stores the accepted pair in shared preferences under "whs_local_host" and "whs_host". The fields
 * are filled from those preferences when the view is built. The Done menu item starts a connect,
 * and its callback checks the reported version and product. It then decides what to save from
 * which of the hosts answered, and asks first when an existing setting would be replaced. After a
 * local connection is saved, a bridge-device scan on port 51414 of the local host can register
 * players with ServerTracker, while Disconnect clears both preferences.
 */
package app.alvato

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.discovery.ServerTracker
import app.movies.SearchFilter2
import app.params.RemoteCommandClient
import app.params.ServerCommandClient
import settings.AppSettings
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R

/**
 * Screen for entering and connecting to the local and remote server host names.
 */
class WhsConnectionFragment : ScreenFragment() {

    /**
     * The view references stay null until onCreateView calls bindViews, so every use goes through
     * a safe call.
     */
    private var localHostInput: EditText? = null
    private var remoteHostInput: EditText? = null
    private var disconnectButton: Button? = null

    override fun getTitleResId(): Int = R.string.connect_to_my_movies_server
    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.WHS_CONNECTION
    /**
     * The screen takes no parameters, so a fresh empty bundle is returned each time.
     */
    override fun getArgumentsBundle(): Bundle = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onPrepareOptionsMenu is never invoked and the Done item never appears.
        setHasOptionsMenu(true)
        (activity as? MainBaseActivity)?.startServerTracker()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.whs_connection_fragment, container, false)
        bindViews(v)
        return v
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) return
        // The menu is cleared before adding the item so that repeated prepare passes do not stack
        // duplicate Done items.
        menu.clear()
        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
            .setOnMenuItemClickListener { onConnectMenuItemClick() }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun bindViews(v: View) {
        // If the preferences are unavailable both fields start empty, the same as when nothing was
        // saved.
        val prefs = AppSettings.instance.sharedPreferences()
        val hostLocal = prefs?.getString("whs_local_host", "") ?: ""
        localHostInput = v.findViewById(R.id.local_host_name)
        localHostInput?.setText(hostLocal)
        val hostRemote = prefs?.getString("whs_host", "") ?: ""
        remoteHostInput = v.findViewById(R.id.remote_host_name)
        remoteHostInput?.setText(hostRemote)
        disconnectButton = v.findViewById(R.id.disconnect_button)
        disconnectButton?.setOnClickListener { onDisconnectClick() }
        // This runs last so that the button reflects the stored hosts, not the text just placed in
        // the fields.
        updateDisconnectVisibility()
    }

    private fun onConnectMenuItemClick(): Boolean {
        (activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.connecting_to_whs))
        // The hosts are read once, when Done is tapped, and captured by the callback, so a later
        // dialog saves these values even if the fields were edited meanwhile.
        val remoteHost = remoteHostInput?.text?.toString() ?: ""
        val localHost = localHostInput?.text?.toString() ?: ""
        ServerCommandClient(object : ServerCommandClient.CommandListener {
            override fun onCommandResult(
                command: ServerCommandClient.ServerCommand,
                commandResults: ArrayList<*>?,
                connectionState: ServerCommandClient.ConnectionState,
                errorDetails: String?,
            ) {
                // When isUnavailable() is true the result is dropped, so no dialog or string
                // lookup is attempted.
                if (isUnavailable()) return
                if (connectionState == ServerCommandClient.ConnectionState.NOT_CONNECTED) {
                    // A blank error detail is replaced by the generic failure prompt before being
                    // placed into the "failed with details" format.
                    val msg = if (TextUtils.isEmpty(errorDetails)) getString(R.string.error_connection_whs_failed_prompt_2) else errorDetails
                    (activity as? MainBaseActivity)?.dismissProgressDialog()
                    (activity as? MainBaseActivity)?.showErrorMessage(String.format(getString(R.string.connecting_to_whs_failed_with_details), msg))
                    return
                }
                // Version check
                @Suppress("UNCHECKED_CAST")
                val versionResult = commandResults?.get(0) as HashMap<String, String>?
                versionResult?.get("version")?.let {
                    if (!RemoteCommandClient.isVersionAtLeast(it, "2.1.1.0")) {
                        (activity as? MainBaseActivity)?.dismissProgressDialog()
                        (activity as? MainBaseActivity)?.showErrorMessage(String.format(getString(R.string.connecting_to_whs_failed_with_details), getString(R.string.ask_upgrade_whs_text)))
                        return
                    }
                }
                // Product check
                @Suppress("UNCHECKED_CAST")
                val productResult = commandResults?.get(0) as HashMap<String, String>?
                productResult?.get("product")?.let { p ->
                    if (p != "My Movies for Windows" && p != "My Movies for Windows Home Server 2011" && p != "My Movies Home and Essentials Server Solution") {
                        (activity as? MainBaseActivity)?.dismissProgressDialog()
                        (activity as? MainBaseActivity)?.showErrorMessage(String.format(getString(R.string.connecting_to_whs_failed_with_details), getString(R.string.whs_invalid_product)))
                        return
                    }
                }
                val settings = AppSettings.instance
                // The old values are read before any write, so the branches can tell whether a
                // host was already stored and scanRemoteBridges can unregister the bridge of the
                // previous local host.
                val oldHostRemote = settings.sharedPreferences()?.getString("whs_host", "") ?: ""
                val oldHostLocal = settings.sharedPreferences()?.getString("whs_local_host", "") ?: ""
                when (connectionState) {
                    ServerCommandClient.ConnectionState.CONNECTED -> {
                        // Both hosts answered, so both are saved without asking and a bridge scan
                        // follows.
                        settings.sharedPreferences()?.edit()?.putString("whs_host", remoteHost)?.putString("whs_local_host", localHost)?.commit()
                        scanRemoteBridges(localHost, oldHostLocal)
                    }
                    // Only the local host answered. If no remote host was typed, both are saved
                    // silently; if one was typed but none was stored, the user confirms saving it
                    // anyway; otherwise the user confirms keeping the stored remote host.
                    ServerCommandClient.ConnectionState.LOCAL_ONLY -> {
                        if (TextUtils.isEmpty(remoteHost)) {
                            settings.sharedPreferences()?.edit()?.putString("whs_local_host", localHost)?.putString("whs_host", remoteHost)?.commit()
                            scanRemoteBridges(localHost, oldHostLocal)
                        } else if (TextUtils.isEmpty(oldHostRemote)) {
                            (activity as? MainBaseActivity)?.dismissProgressDialog()
                            // The dialog cannot be cancelled; choosing No leaves the preferences
                            // unchanged, and the progress dialog has already been dismissed.
                            AlertDialog.Builder(activity).setMessage(R.string.internal_only_confirmation).setCancelable(false)
                                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                    settings.sharedPreferences()?.edit()?.putString("whs_local_host", localHost)?.putString("whs_host", remoteHost)?.commit()
                                    scanRemoteBridges(localHost, oldHostLocal)
                                }.setNegativeButton(getString(R.string.no), null).create().show()
                        } else {
                            (activity as? MainBaseActivity)?.dismissProgressDialog()
                            // Only the local host is written here, so the previously stored remote
                            // host survives.
                            AlertDialog.Builder(activity).setMessage(R.string.internal_only_leave_external_confirmation).setCancelable(false)
                                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                    settings.sharedPreferences()?.edit()?.putString("whs_local_host", localHost)?.commit()
                                    scanRemoteBridges(localHost, oldHostLocal)
                                }.setNegativeButton(getString(R.string.no), null).create().show()
                        }
                    }
                    // Only the remote host answered; no bridge scan follows, because the scan
                    // targets the local host.
                    ServerCommandClient.ConnectionState.EXTERNAL_ONLY -> {
                        (activity as? MainBaseActivity)?.dismissProgressDialog()
                        if (TextUtils.isEmpty(localHost)) {
                            settings.sharedPreferences()?.edit()?.putString("whs_host", remoteHost)?.putString("whs_local_host", localHost)?.commit()
                            (activity as? MainBaseActivity)?.refreshDrawer()
                            (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
                        } else if (TextUtils.isEmpty(oldHostLocal)) {
                            // This confirms saving a local host that did not answer when none was
                            // stored before.
                            AlertDialog.Builder(activity).setMessage(R.string.external_only_confirmation).setCancelable(false)
                                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                    settings.sharedPreferences()?.edit()?.putString("whs_host", remoteHost)?.putString("whs_local_host", localHost)?.commit()
                                    (activity as? MainBaseActivity)?.refreshDrawer()
                                    (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
                                }.setNegativeButton(getString(R.string.no), null).create().show()
                        } else {
                            // Only the remote host is written, keeping the previously stored local
                            // host.
                            AlertDialog.Builder(activity).setMessage(R.string.external_only_leave_internal_confirmation).setCancelable(false)
                                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                    settings.sharedPreferences()?.edit()?.putString("whs_host", remoteHost)?.commit()
                                    (activity as? MainBaseActivity)?.refreshDrawer()
                                    (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
                                }.setNegativeButton(getString(R.string.no), null).create().show()
                        }
                    }
                    else -> (activity as? MainBaseActivity)?.dismissProgressDialog()
                }
            }

            fun onConnectionError(errorMessage: String) {
                // When called, it reports the failure in the same "failed with details" format as
                // the command callback, after the same availability guard.
                if (isUnavailable()) return
                (activity as? MainBaseActivity)?.dismissProgressDialog()
                (activity as? MainBaseActivity)?.showErrorMessage(String.format(getString(R.string.connecting_to_whs_failed_with_details), errorMessage))
            }
        }).connect(localHost, remoteHost)
        // Returning true marks the menu click as handled.
        return true
    }

    private fun onDisconnectClick() {
        val settings = AppSettings.instance
        val oldHostLocal = settings.sharedPreferences()?.getString("whs_local_host", "") ?: ""
        if (!TextUtils.isEmpty(oldHostLocal)) {
            ServerTracker.getInstance().removeDuneBridgeByAddress("${oldHostLocal.substringBefore(':')}:51414")
            AlertDialog.Builder(context)
                .setMessage(R.string.remove_bridge_whs)
                .setTitle(R.string.remove_bridge)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null)
                .create().show()
        }
        // Both keys are set to empty strings rather than removed; these read back the same as the
        // "" defaults used elsewhere.
        settings.sharedPreferences()?.edit()?.putString("whs_host", "")?.putString("whs_local_host", "")?.commit()
        updateDisconnectVisibility()
        (activity as? MainBaseActivity)?.refreshDrawer()
        (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
    }

    private fun updateDisconnectVisibility() {
        val prefs = AppSettings.instance.sharedPreferences()
        val hostRemote = prefs?.getString("whs_host", "") ?: ""
        val hostLocal = prefs?.getString("whs_local_host", "") ?: ""
        // The button stays visible while either host is stored, and is hidden only when both are
        // empty.
        disconnectButton?.visibility = if (TextUtils.isEmpty(hostLocal) && TextUtils.isEmpty(hostRemote)) View.GONE else View.VISIBLE
    }

    private fun scanRemoteBridges(localHost: String, oldLocalHost: String) {
        // the bridge answers on its own port of the server's machine, whatever port was typed
        val ip = localHost.substringBefore(':')
        (activity as? MainBaseActivity)?.showProgressDialog(context?.getString(R.string.scanning_remote_bridge_devices))
        // The old bridge is unregistered before the scan so that a changed local host does not
        // leave a stale player behind; an empty old host yields ":51414".
        ServerTracker.getInstance().removeDuneBridgeByAddress("${oldLocalHost.substringBefore(':')}:51414")
        // The request asks the bridge service on the new local host for its device list.
        val params = HashMap<String, String>().apply {
            put("command", "listremotebridgedevices")
            put("ip", ip)
            put("port", "51414")
        }
        RemoteCommandClient(object : RemoteCommandClient.ResponseListener {
            override fun onResults(bridgeDevices: ArrayList<*>?) {
                if (isUnavailable()) return
                (activity as? MainBaseActivity)?.dismissProgressDialog()
                // A null or empty list takes the "no devices found" path.
                if (bridgeDevices != null && bridgeDevices.size > 0) {
                    // The message depends on whether remote control is already enabled; Yes turns
                    // it on and registers every returned device.
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.add_bridge)
                        .setMessage(if (AppSettings.instance.sharedPreferences()?.getBoolean("key_remote_enable", false) == true) R.string.add_bridge_whs else R.string.enable_remote_add_bridge_whs)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes)) { _, _ ->
                            AppSettings.instance.sharedPreferences()?.edit()?.putBoolean("key_remote_enable", true)?.commit()
                            for (deviceObj in bridgeDevices) {
                                @Suppress("UNCHECKED_CAST")
                                val settings = deviceObj as HashMap<String, String>
                                val sf = SearchFilter2()
                                sf.setTitle("$ip:51414")
                                sf.setName(settings["Name"])
                                sf.setDetailLevel(settings["Type"])
                                ServerTracker.getInstance().addDuneBridgePlayer(sf)
                            }
                        }
                        .setNegativeButton(getString(R.string.no), null)
                        .setOnDismissListener {
                            (activity as? MainBaseActivity)?.refreshDrawer()
                            (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
                        }
                        .create().show()
                } else {
                    // Both result dialogs refresh the drawer and re-show this fragment only on
                    // dismissal, after the user has answered.
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.add_bridge)
                        .setMessage(R.string.no_remote_bridge_devices_found)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setOnDismissListener {
                            (activity as? MainBaseActivity)?.refreshDrawer()
                            (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
                        }
                        .create().show()
                }
            }

            override fun onError(errorStr: String, command: String) {
                // The hosts were already saved before the scan started, so the drawer is still
                // refreshed after the error is shown.
                if (isUnavailable()) return
                (activity as? MainBaseActivity)?.dismissProgressDialog()
                (activity as? MainBaseActivity)?.showErrorMessage(String.format(getString(R.string.scanning_remote_bridge_devices_failed_with_details), errorStr))
                (activity as? MainBaseActivity)?.refreshDrawer()
                (activity as? MainBaseActivity)?.onFragmentShown(this@WhsConnectionFragment)
            }
        }).sendAsync(params)
    }
}
