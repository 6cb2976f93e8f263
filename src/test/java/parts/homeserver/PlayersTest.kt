/*
 * Robolectric tests that add each kind of player through the remote settings screens and then
 * check that the remote reaches it over the loopback host `lan`. setUp starts `lan` and the screen
 * host and turns the remote on. tearDown resets the shared ServerTracker singleton, so players
 * added in one test do not carry over to the next. fillAddForm drives the add dialog and form, and
 * addPlayer also waits for the settings screen to return. openRemote waits until the connection is
 * live, and pressOnRemote then taps a key and returns what `lan` recorded. Kind indices 0 to 3
 * pick the dialog rows whose forms use the Wmc, Dune, Xbmc and Bridge field keys.
 */
package parts.homeserver

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.discovery.ServerTracker
import app.movies.MediaSource
import app.settings.RemoteControlFragment
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteConnection.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import settings.AppSettings
import standin.LanHostStandIn

/**
 * Players of each kind added through the remote settings, then driven by the remote;
 * The mouse remote. The players are the loopback LanHostStandIn, at the address typed into the form.
 */
@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    private val host = ScreenHost()
    /**
     * The version string given here is one the app accepts; olderMediaCenterIsNotAdded starts a
     * second host with lower versions to check that they are refused.
     */
    private val lan = LanHostStandIn("4.0.5.107", "My Movies for Windows")

    @Before
    fun setUp() {
        lan.start()
        host.start("anna")
        // commit() writes synchronously, so the remote flag is stored before any screen opened by
        // a test reads it.
        AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).commit()
    }

    @After
    fun tearDown() {
        // Clearing the tracker first drops every player and remote connection the test created, so
        // the next test starts with empty player lists.
        ServerTracker.getInstance().reset()
        host.stop()
        lan.stop()
    }

    /** Remote settings, "Add player", the kind's row; fills in the form and presses Add. */
    private fun fillAddForm(kind: Int, fields: Map<String, String>) {
        val settings = host.open<RemoteControlFragment>(Screen.REMOTE_SETTINGS)
        settings.findPreference<Preference>("key_add_player")!!.performClick()
        // The row is picked by its index in the dialog's list, which is why callers pass 0 to 3
        // rather than a name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind)
        // Runs the queued main-thread work so the add form is the shown fragment before it is cast
        // below.
        host.idle()
        val form = host.shown() as PreferenceFragmentCompat
        // Setting the text stores the value as if typed, without opening the preference's edit
        // dialog.
        for ((key, value) in fields) form.findPreference<EditTextPreference>(key)!!.text = value
        // Acts as a tap on the toolbar's done button; the player is checked and stored after this
        // returns, so callers must wait for the outcome.
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_done, 0)
    }

    /** Adds the player and waits until the remote settings took it in. */
    private fun addPlayer(kind: Int, fields: Map<String, String>) {
        fillAddForm(kind, fields)
        // The settings screen comes back only once the player is accepted, so this wait also marks
        // the point where ServerTracker holds it.
        host.waitFor { host.shown() is RemoteControlFragment }
    }

    private fun touch(view: View, vararg actionsAt: Triple<Int, Float, Float>) {
        val start = SystemClock.uptimeMillis()
        // Every event shares the same down time `start` and takes a fresh event time, so a
        // DOWN/MOVE/UP series reads as one gesture.
        for ((action, x, y) in actionsAt) view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /** Opens the remote on the player (picked from the list when there are several) and waits until it has reached it. */
    private fun openRemote(player: MediaSource) {
        host.open<androidx.fragment.app.Fragment>(Screen.REMOTE)
        // A dialog with a list offers the players to pick from; the row clicked is the player's
        // index in allPlayers, so the dialog's rows must follow that list's order.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it.listView != null }?.let { // the players to pick from, not the wait for Media Center
            shadowOf(it).clickOnItem(ServerTracker.getInstance().allPlayers.indexOf(player))
        }
        // A key pressed before this state is reached is not sent, so the wait must come before any
        // tap.
        host.waitFor { ServerTracker.getInstance().getRemote(player).state == ConnectionState.CONNECTED_AND_ENABLED }
        // Idles once more so the remote's views are laid out before a test touches them.
        host.idle()
    }

    /** Opens the remote on the player and taps the key; returns what the player received. */
    private fun pressOnRemote(player: MediaSource, key: (View) -> View, x: Float, y: Float): List<String> {
        openRemote(player)
        // DOWN then UP at the same point forms a tap on the view that `key` picks from the content
        // root.
        touch(key(host.activity.findViewById(android.R.id.content)), Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_UP, x, y))
        host.waitFor { lan.keysReceived.isNotEmpty() }
        // The wait above returns on the first key, so the list usually holds exactly the one key
        // the tap sent.
        return lan.keysReceived
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the Menu's window drawn around its entries
    fun mediaCenterPcIsAddedAndTakesKeys() {
        // Adding a WMC player contacts the host and checks its version, so the listeners must be
        // open before the form is sent.
        lan.listenOn(51408)
        lan.listenOn(51414)
        addPlayer(0, mapOf("WmcPlayerServerName" to "Den", "WmcPlayerServerIp" to LanHostStandIn.HOST))
        val pc = ServerTracker.getInstance().manualWmcServers.single()
        // The stored port is the first of the two listener ports, and the name is the one typed
        // into the form.
        assertEquals("Den" to 51408, pc.name to pc.port)
        assertEquals(listOf("Home"), pressOnRemote(pc, { it.findViewWithTag("Home") }, 5f, 5f))
        // its Menu says which PC the remote is connected to, and shows each entry whole
        host.fingerOn("Menu", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // Gathers every TextView in the popup that the Menu tap opened.
        val entries = host.views(shadowOf(host.activity.application).latestPopupWindow.contentView, android.widget.TextView::class.java)
        assertEquals(listOf("Connected to Den", "Keyboard"), entries.map { it.text.toString() })
        // An entry shorter than its text layout would clip its text; the message names the entry
        // and its height if one fails.
        for (entry in entries) assertTrue("${entry.text} ${entry.height}", entry.height >= entry.layout.height)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad drawn behind its words
    fun dunePlayerIsAddedAndTakesInfraredCodes() {
        lan.listenOn(80)
        addPlayer(1, mapOf("DunePlayerServerName" to "Hall", "DunePlayerServerIp" to LanHostStandIn.HOST))
        val dune = ServerTracker.getInstance().dunePlayers.single()
        // No detail level is typed into the form, so "Full" is the one stored when none is given.
        assertEquals("Full", dune.detailLevel)
        openRemote(dune)
        // the remote's toolbar: its Menu button says its word, and reads on the bar
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        // each side of the direction pad says its direction, readable on the pad; a finger on "Up" sends up
        for (word in listOf("Up", "Right", "Down", "Left")) assertTrue(word, host.contrastOnControl(host.fingerOn(word)) >= 4.5)
        host.fingerOn("Up", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        host.waitFor { lan.keysReceived.isNotEmpty() }
        // `lan` records the code the player received as a string, compared here as it stands.
        assertEquals(listOf("EA15BF00"), lan.keysReceived)
    }

    @Test
    fun remoteBackFromTheKeyboardStillTakesKeys() {
        lan.listenOn(51408)
        lan.listenOn(51414)
        addPlayer(0, mapOf("WmcPlayerServerName" to "Den", "WmcPlayerServerIp" to LanHostStandIn.HOST))
        openRemote(ServerTracker.getInstance().manualWmcServers.single())
        host.fingerOn("Menu", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // Opens the on-screen keyboard from the remote's menu; the back press then returns to the
        // remote, whose Home key must still reach `lan`.
        shadowOf(host.activity.application).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_show_keyboard).performClick()
        host.idle()
        host.activity.onBackPressed()
        host.idle()
        touch(host.activity.findViewById<View>(android.R.id.content).findViewWithTag("Home"), Triple(MotionEvent.ACTION_DOWN, 5f, 5f), Triple(MotionEvent.ACTION_UP, 5f, 5f))
        host.waitFor { lan.keysReceived.isNotEmpty() }
        assertEquals(listOf("Home"), lan.keysReceived)
    }

    @Test
    fun xbmcPlayerIsAddedAndTakesKeys() {
        // The port typed is `lan`'s own, so the stored url must equal `lan.address`.
        addPlayer(2, mapOf("XbmcPlayerServerName" to "Kodi", "XbmcPlayerServerIp" to LanHostStandIn.HOST, "XbmcPlayerServerPort" to lan.port.toString()))
        val xbmc = ServerTracker.getInstance().manualXbmcPlayers.single()
        assertEquals(lan.address, xbmc.url)
        assertEquals(listOf("Select"), pressOnRemote(xbmc, { it.findViewWithTag("Select") }, 5f, 5f))
    }

    @Test
    fun bridgeDevicesAreAddedAndTakeInfraredCodes() {
        // The bridge reports one device, so allPlayers ends up holding that device alone.
        lan.addBridgeDevice("Projector", "Dune")
        addPlayer(3, mapOf("BridgePlayerServerName" to "Bridge", "BridgePlayerServerIp" to LanHostStandIn.HOST, "BridgePlayerServerPort" to lan.port.toString()))
        // the bridge's devices are the players, the bridge itself is none
        val device = ServerTracker.getInstance().allPlayers.map { it as MediaSource }.single()
        assertEquals("Projector", device.name)
        // The tap at (100, 10) lands on one side of the direction pad; the entry `lan` records is
        // prefixed with the device's name and a slash.
        assertEquals(listOf("Projector/EA15BF00"), pressOnRemote(device, { it.findViewById(R.id.remote_directions_button) }, 100f, 10f))
    }

    @Test
    fun backFromAnEmptyAddFormAddsNoPlayer() {
        // Each of the four kinds is opened and left without filling in a field; back must return
        // to the settings screen every time.
        for (kind in 0..3) {
            host.open<RemoteControlFragment>(Screen.REMOTE_SETTINGS).findPreference<Preference>("key_add_player")!!.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind)
            host.idle()
            host.activity.onBackPressed()
            host.idle()
            assertTrue(host.shown() is RemoteControlFragment)
        }
        // None of the four empty forms may have stored a player.
        assertTrue(ServerTracker.getInstance().allPlayers.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the buttons drawn behind their words
    fun mouseRemoteSendsMovesAndClicks() {
        lan.listenOn(51414)
        // The IP in the arguments points the mouse remote at the loopback host.
        val mouse = Bundle().apply { putString("IP", LanHostStandIn.HOST) }
        host.open<androidx.fragment.app.Fragment>(Screen.REMOTE_MOUSE_AND_KEYBOARD, mouse)
        val content = host.activity.findViewById<View>(android.R.id.content)
        // The finger moves from x 10 to x 26, a 16 px move; 16 to the power 1.25 is 16 × 2, hence
        // 32.
        touch(content.findViewById(R.id.flTouchPad), Triple(MotionEvent.ACTION_DOWN, 10f, 10f), Triple(MotionEvent.ACTION_MOVE, 26f, 10f))
        host.waitFor { lan.mouseEvents.isNotEmpty() }
        // Only DOWN is sent, so the second event must be the left button's down click alone.
        host.fingerOn("Left", MotionEvent.ACTION_DOWN)
        host.waitFor { lan.mouseEvents.size == 2 }
        // a move of 16 px at the default sensitivity (exponent 1.25) goes as 32
        assertEquals(listOf("MouseMove 32 0", "MouseClick left down"), lan.mouseEvents)

        // each button says which it is, readable pressed or not, in both themes
        for (theme in AppSettings.ThemeMode.values()) {
            AppSettings.setThemeMode(theme)
            // The screen host is restarted so the newly set theme applies when the mouse remote
            // opens again.
            host.restart().open<androidx.fragment.app.Fragment>(Screen.REMOTE_MOUSE_AND_KEYBOARD, mouse)
            // its toolbar's settings button says its word, and reads on the bar
            assertEquals(emptyList<String>(), host.faintOnToolbar())
            for (word in listOf("Left", "Right")) {
                val unpressed = host.contrastOnControl(host.fingerOn(word))
                val pressed = host.contrastOnControl(host.fingerOn(word, MotionEvent.ACTION_DOWN))
                // Lifting the finger sends the button's up click; the last one, from the Right
                // button, is what the final wait looks for.
                host.fingerOn(word, MotionEvent.ACTION_UP)
                // 3 is the bar set for the buttons here, lower than the 4.5 used for the direction
                // pad's words; the message names theme, button and both ratios.
                assertTrue("$theme $word $unpressed $pressed", minOf(unpressed, pressed) >= 3)
            }
        }
        host.waitFor { "MouseClick right up" in lan.mouseEvents }
    }

    @Test
    fun tapOnThePadClicksOnceTapToClickIsSet() {
        lan.listenOn(51414)
        val keyboard = Bundle().apply { putString("IP", LanHostStandIn.HOST) }
        host.open<androidx.fragment.app.Fragment>(Screen.REMOTE_MOUSE_AND_KEYBOARD, keyboard)
        // The toolbar's settings button opens the mouse remote's settings, and clicking the
        // TapToClick row turns the option on, as the final assert shows.
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_settings, 0)
        host.idle()
        (host.shown() as PreferenceFragmentCompat).findPreference<Preference>("TapToClick")!!.performClick()
        // the mouse remote reads its settings when it opens
        host.open<androidx.fragment.app.Fragment>(Screen.REMOTE_MOUSE_AND_KEYBOARD, keyboard)
        // DOWN and UP at the same point with no move is a tap, which with tap-to-click on sends a
        // full left click.
        touch(host.activity.findViewById(R.id.flTouchPad), Triple(MotionEvent.ACTION_DOWN, 10f, 10f), Triple(MotionEvent.ACTION_UP, 10f, 10f))
        host.waitFor { lan.mouseEvents.size == 2 }
        assertEquals(listOf("MouseClick left down", "MouseClick left up"), lan.mouseEvents)
    }

    @Test
    fun xbmcPlayerThatAsksForAPasswordIsAddedWithTheOneTyped() {
        // `lan` now asks for these credentials, so the add form leads to a credentials dialog
        // instead of straight back to settings.
        lan.setXbmcCredentials("kodi", "secret")
        fillAddForm(2, mapOf("XbmcPlayerServerName" to "Kodi", "XbmcPlayerServerIp" to LanHostStandIn.HOST, "XbmcPlayerServerPort" to lan.port.toString()))
        // Waits for the dialog that has the username field, since the form is sent asynchronously.
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<android.widget.EditText>(R.id.username) != null }
        val credentials = ShadowAlertDialog.getLatestAlertDialog()
        credentials.findViewById<android.widget.EditText>(R.id.username).setText("kodi")
        credentials.findViewById<android.widget.EditText>(R.id.password).setText("secret")
        credentials.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor { host.shown() is RemoteControlFragment }
        val xbmc = ServerTracker.getInstance().manualXbmcPlayers.single()
        // The player is stored with the credentials typed into the dialog.
        assertEquals("kodi" to "secret", xbmc.username to xbmc.password)
    }

    @Test
    fun mediaCenterPcWithWakeOnLanIsAddedWithItsMacAddress() {
        lan.listenOn(51408)
        lan.listenOn(51414)
        val settings = host.open<RemoteControlFragment>(Screen.REMOTE_SETTINGS)
        settings.findPreference<Preference>("key_add_player")!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        host.idle()
        // Clicking this row turns on waking, which makes the MAC address field part of the form
        // before it is filled.
        host.rowWith("Wake the PC before connecting")!!.performClick()
        host.idle()
        val form = host.shown() as PreferenceFragmentCompat
        val fields = mapOf("WmcPlayerServerName" to "Den", "WmcPlayerServerIp" to LanHostStandIn.HOST, "WmcPlayerWakeOnLanMacAddress" to "01:23:45:67:89:ab")
        for ((key, value) in fields) form.findPreference<EditTextPreference>(key)!!.text = value
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        host.waitFor { host.shown() is RemoteControlFragment }
        val pc = ServerTracker.getInstance().manualWmcServers.single()
        // The MAC address typed ends up stored as the player's label.
        assertEquals("01:23:45:67:89:ab" to "120", pc.label to pc.description)
    }

    @Test
    fun mediaCenterWhoseOlderVersionHasFewerPartsIsNotAdded() = olderMediaCenterIsNotAdded("4.0")

    @Test
    fun mediaCenterOfAnOlderVersionIsNotAdded() = olderMediaCenterIsNotAdded("4.0.5.106")

    private fun olderMediaCenterIsNotAdded(version: String) {
        val old = LanHostStandIn(version, "My Movies for Windows")
        old.start()
        old.listenOn(51414)
        try {
            fillAddForm(0, mapOf("WmcPlayerServerName" to "Den", "WmcPlayerServerIp" to LanHostStandIn.HOST))
            val update = host.activity.getString(R.string.require_wmc_update)
            // The refusal shows as a dialog whose message is the require_wmc_update string; the
            // wait ends once that message is shown.
            host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == update }
            assertTrue(ServerTracker.getInstance().manualWmcServers.isEmpty())
        } finally {
            // Stops the second host even when an assert above fails.
            old.stop()
        }
    }

    @Test
    fun secondPlayerAtTheSameAddressIsRefusedWithoutAskingIt() {
        lan.listenOn(80)
        addPlayer(1, mapOf("DunePlayerServerName" to "Hall", "DunePlayerServerIp" to LanHostStandIn.HOST))
        // Same address as the first Dune player, under a different name.
        fillAddForm(1, mapOf("DunePlayerServerName" to "Hall 2", "DunePlayerServerIp" to LanHostStandIn.HOST))
        // Idling is enough here, with no wait, because the refusal dialog appears without any
        // reply from the host.
        host.idle()
        assertEquals(host.activity.getString(R.string.dune_already_have_player), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Only the first player is kept.
        assertEquals(listOf("Hall"), ServerTracker.getInstance().dunePlayers.map { it.name })
    }

    @Test
    fun deletedPlayerIsGoneFromTheRemoteAndTheStore() {
        lan.listenOn(80)
        addPlayer(1, mapOf("DunePlayerServerName" to "Hall", "DunePlayerServerIp" to LanHostStandIn.HOST))
        val settings = host.shown() as RemoteControlFragment
        val category = settings.findPreference<androidx.preference.PreferenceCategory>("key_remote_root")!!
        (0 until category.preferenceCount).map { category.getPreference(it) }.first { it.title == "Hall" }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(ServerTracker.getInstance().allPlayers.isEmpty())
        // The stored player list becomes an empty string rather than being removed, since a
        // removed key would return the null default.
        assertEquals("", AppSettings.getPreferences().getString("key_dune_players", null))
    }
}
