package parts.homeserver

import android.view.View
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import app.discovery.ServerTracker
import app.movies.SearchFilter2
import app.settings.RemoteControlFragment
import app.ui.NavigationHelper.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.discover.ScreenHost
import settings.AppSettings
import servicediscovery.ServiceDiscovery
import servicediscovery.ServiceEvent
import servicediscovery.ServiceInfo
import servicediscovery.ServiceListener
import standin.LanHostStandIn
import app.movies.MediaSource
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteConnection
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.net.InetAddress
import javax.jmdns.JmDNS

/** The player tracker is started by the screens that use it: stored players come back after a restart, discovered players reach the remote, and the remote can be switched on. */
@RunWith(RobolectricTestRunner::class)
class PlayerTrackerTest {
    private val host = ScreenHost()

    @Before
    fun setUp() {
        host.start("anna")
    }

    @After
    fun tearDown() {
        eventThread.shutdownNow()
        host.stop()
    }

    @Test
    fun playerStoredInOneRunIsOnTheRemoteAfterARestart() {
        AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).commit()
        host.open<Fragment>(Screen.REMOTE_SETTINGS)
        ServerTracker.getInstance().addDunePlayer(SearchFilter2().apply { name = "Hall"; title = "127.0.0.1"; detailLevel = ServerTracker.DunePlayerType.SIMPLE.type })

        // a new process: the tracker holds no players until it is started again
        ServerTracker.getInstance().reset()
        host.restart()
        val remote = host.open<Fragment>(Screen.REMOTE)
        assertEquals("Hall", ServerTracker.getInstance().dunePlayers.single().name)
        assertEquals(View.GONE, remote.requireView().findViewById<View>(android.R.id.empty).visibility)
    }

    /** jmDNS hands every event over on one thread of its own, in order. */
    private val eventThread = Executors.newSingleThreadExecutor()

    /** A service event as jmDNS hands it over, on its event thread, for the service at the address; a resolve first waits for the answers. */
    private fun discovery(report: (ServerTracker, ServiceEvent) -> Unit, name: String, port: Int, answers: () -> Unit = {}): Future<*> {
        val manager = object : ServiceDiscovery() {
            override fun addServiceListener(type: String, listener: ServiceListener) {}
            override fun removeServiceListener(type: String, listener: ServiceListener) {}
            override fun stop() {}
            override fun close() {}
            override fun getServiceInfo(type: String, name: String) = object : ServiceInfo() {
                override fun getPort() = port
                override fun getInet4Addresses() = arrayOf(java.net.InetAddress.getByName(LanHostStandIn.HOST) as java.net.Inet4Address)
            }.also { answers() }
        }
        val event = object : ServiceEvent(manager) {
            override fun getManager() = manager
            override fun getInfo() = manager.getServiceInfo("_xbmc-jsonrpc-h._tcp.local.", name)
            override fun getName() = name
            override fun getType() = "_xbmc-jsonrpc-h._tcp.local."
        }
        // the tracker jmDNS reports to was made on the main thread (its handler posts there)
        val tracker = ServerTracker.getInstance()
        return eventThread.submit { report(tracker, event) }
    }

    @Test
    fun discoveredXbmcPlayerIsOfferedToTheRemoteOnceUntilItIsWithdrawn() {
        val lan = LanHostStandIn("4.0.5.107", "My Movies for Windows")
        lan.start()
        try {
            AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).commit()
            host.restart()
            // each update of the service resolves it again, and its entry replaces the one before
            repeat(3) {
                val before = ServerTracker.getInstance().allPlayers.firstOrNull()
                discovery(ServerTracker::serviceResolved, "Kodi", lan.port).get()
                // the lists the screens read change on the main thread only
                assertTrue(ServerTracker.getInstance().discoveredXbmcPlayers.firstOrNull() === before)
                host.waitFor { ServerTracker.getInstance().allPlayers.let { it.size == 1 && it[0] !== before } }
            }
            val kodi = ServerTracker.getInstance().allPlayers.single() as MediaSource
            assertEquals("Kodi" to lan.address, kodi.name to (kodi as SearchFilter2).url)

            host.activity.findViewById<View>(R.id.drawer_item_remote).performClick()
            host.waitFor { ServerTracker.getInstance().getRemote(kodi).state == RemoteConnection.ConnectionState.CONNECTED_AND_ENABLED }

            discovery(ServerTracker::serviceRemoved, "Kodi", lan.port).get()
            host.idle()
            assertTrue(ServerTracker.getInstance().allPlayers.isEmpty())
        } finally {
            ServerTracker.getInstance().stop()
            lan.stop()
        }
    }

    @Test
    fun playerWithdrawnWhileDiscoveryResolvesItAgainLeavesTheRemote() {
        val lan = LanHostStandIn("4.0.5.107", "My Movies for Windows")
        lan.start()
        val answered = CountDownLatch(1)
        val resolving = CompletableFuture<Thread>()
        try {
            AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).commit()
            host.restart()
            discovery(ServerTracker::serviceResolved, "Kodi", lan.port)
            host.waitFor { ServerTracker.getInstance().allPlayers.isNotEmpty() }
            host.activity.findViewById<View>(R.id.drawer_item_remote).performClick()
            // an update: the new resolve waits for answers that the withdrawn player no longer gives
            discovery(ServerTracker::serviceResolved, "Kodi", lan.port) { resolving.complete(Thread.currentThread()); answered.await() }
            discovery(ServerTracker::serviceRemoved, "Kodi", lan.port)
            host.waitFor { ServerTracker.getInstance().allPlayers.isEmpty() }
            // the resolve that ends after the withdrawal brings nothing back
            answered.countDown()
            resolving.get(10, TimeUnit.SECONDS).join(10000)
            host.idle()
            assertTrue(ServerTracker.getInstance().allPlayers.isEmpty())
        } finally {
            answered.countDown()
            ServerTracker.getInstance().stop()
            lan.stop()
        }
    }

    /** Real mDNS on the loopback: Kodi announces itself while a second listener on the network asks for what it sees. */
    @Test
    fun withASecondListenerOnTheNetworkAPlayerIsOfferedWithoutErrorsAndLeavesWhenWithdrawn() {
        val uncaught = AtomicInteger()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> uncaught.incrementAndGet() }
        val loopback = InetAddress.getByName("127.0.0.1")
        val kodi = JmDNS.create(loopback, "kodi")
        val other = JmDNS.create(loopback, "other")
        val type = "_xbmc-jsonrpc-h._tcp.local."
        val service = javax.jmdns.ServiceInfo.create(type, "Kodi", 8080, "txtvers=1")
        try {
            AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).putBoolean("key_automatically_detect_players", true).commit()
            host.restart()
            host.open<Fragment>(Screen.REMOTE_SETTINGS)
            other.addServiceListener(type, object : javax.jmdns.ServiceListener {
                override fun serviceAdded(event: javax.jmdns.ServiceEvent) = other.requestServiceInfo(event.type, event.name)
                override fun serviceRemoved(event: javax.jmdns.ServiceEvent) {}
                override fun serviceResolved(event: javax.jmdns.ServiceEvent) {}
            })
            kodi.registerService(service)
            host.waitFor(20) { ServerTracker.getInstance().allPlayers.isNotEmpty() }
            assertEquals(listOf("Kodi"), ServerTracker.getInstance().allPlayers.map { (it as MediaSource).name })

            kodi.unregisterService(service)
            host.waitFor(20) { ServerTracker.getInstance().allPlayers.isEmpty() }
            // the withdrawn service leaves discovery's records at their next sweep (every 10 s); resolves after it answer null
            val swept = System.currentTimeMillis() + 11000
            host.waitFor(15) { uncaught.get() > 0 || System.currentTimeMillis() > swept }
            host.activity.findViewById<View>(R.id.drawer_item_remote).performClick()
            host.idle()
            assertEquals(View.VISIBLE, host.activity.findViewById<View>(android.R.id.empty).visibility)
            assertEquals(0, uncaught.get())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            ServerTracker.getInstance().stop()
            kodi.close()
            other.close()
        }
    }

    /** Real mDNS on the loopback: two Kodi players stay announced while the phone turns and the user turns detection off and on again. */
    @Test
    fun playersStillAnnouncedAreOfferedAgainAfterDetectionIsTurnedOffAndOn() {
        val kodi = JmDNS.create(InetAddress.getByName("127.0.0.1"), "kodi")
        val type = "_xbmc-jsonrpc-h._tcp.local."
        // this run's own players: test runs of other builds on the machine announce theirs on the same loopback
        val run = java.util.UUID.randomUUID().toString().take(8)
        val (attic, den, hall, kodiName) = listOf("Attic", "Den", "Hall", "Kodi").map { "$it $run" }
        val answered = CountDownLatch(1)
        val resolving = CompletableFuture<Thread>()
        try {
            AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).putBoolean("key_automatically_detect_players", true).commit()
            host.restart()
            host.open<RemoteControlFragment>(Screen.REMOTE_SETTINGS)
            for (name in listOf(kodiName, den)) kodi.registerService(javax.jmdns.ServiceInfo.create(type, name, 8080, "txtvers=1"))
            val offered = { ServerTracker.getInstance().allPlayers.map { (it as MediaSource).name }.filter { it.endsWith(run) }.sorted() }
            host.waitFor(20) { offered() == listOf(den, kodiName) }
            // the phone turned: the screen starts the tracker again (a second discovery would report the players anew)
            val shown = ServerTracker.getInstance().allPlayers.toList()
            host.turn("+land")
            val settled = System.currentTimeMillis() + 6000
            host.waitFor { System.currentTimeMillis() > settled || ServerTracker.getInstance().allPlayers.none { it in shown } }

            // a player still being resolved when detection is turned off is not offered once its resolve ends
            discovery(ServerTracker::serviceAdded, attic, 8080).get()
            discovery(ServerTracker::serviceResolved, attic, 8080) { resolving.complete(Thread.currentThread()); answered.await() }
            resolving.get(10, TimeUnit.SECONDS)
            val detect = (host.shown() as RemoteControlFragment).findPreference<CheckBoxPreference>("key_automatically_detect_players")!!
            detect.performClick()
            host.idle()
            answered.countDown()
            resolving.get().join(10000)
            host.idle()
            assertEquals(emptyList<String>(), offered())
            // nor is one announced while detection is off
            kodi.registerService(javax.jmdns.ServiceInfo.create(type, hall, 8080, "txtvers=1"))
            val heard = System.currentTimeMillis() + 3000
            host.waitFor { System.currentTimeMillis() > heard || offered().isNotEmpty() }
            assertEquals(emptyList<String>(), offered())
            detect.performClick()
            host.waitFor(20) { offered() == listOf(den, hall, kodiName) }
        } finally {
            answered.countDown()
            ServerTracker.getInstance().stop()
            kodi.close()
        }
    }

    @Test
    fun switchingTheRemoteOnStartsLookingForPlayers() {
        val settings = host.open<RemoteControlFragment>(Screen.REMOTE_SETTINGS)
        settings.findPreference<CheckBoxPreference>("key_remote_enable")!!.performClick()
        host.idle()
        assertTrue(settings.findPreference<CheckBoxPreference>("key_automatically_detect_players")!!.isChecked)
        assertTrue(settings.preferenceScreen.findPreference<PreferenceCategory>("key_remote_root") != null)
    }
}
