package parts.addtitles

import android.os.Looper
import android.view.View
import android.widget.Button
import app.api.SyncManager
import app.batchscan.BatchScanResultsFragment
import app.itemdetails.ItemDetailsFragment
import app.ui.NavigationHelper.Screen
import com.scandit.barcodepicker.BarcodePicker
import com.scandit.recognition.Barcode
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parts.discover.ScreenHost
import personalization.PersonalizationMode
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** J68/J69: codes the camera sees are looked up in the catalogue; single scan opens the title, multi scan adds the batch. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {

    private val host = ScreenHost()
    private val server get() = host.server
    private var listener: SyncManager.SyncListener? = null

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
        AppSettings.instance.preferences.edit().putBoolean(SettingKey.BARCODE_SCANNER_INTRODUCE_MESSAGE_WAS_SHOWN.name, true).commit()
        AppSettings.personalizationMode = PersonalizationMode.DISABLED
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t1", mapOf("Title" to "Alien", "SortTitle" to "Alien", "Barcode" to "5039036012348", "MediaType" to "DVD"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t2", mapOf("Title" to "Heat", "SortTitle" to "Heat", "Barcode" to "4010232012340", "MediaType" to "Blu-ray"), "")
        host.launch()
    }

    @After
    fun tearDown() {
        listener?.let { SyncManager.removeListener(it) }
        host.stop()
    }

    private fun current(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The camera sees the code; the looper runs until the scanner's lookup has answered. */
    private fun scan(activity: MainActivity, code: String, answered: () -> Boolean) {
        assertTrue("the scanner is not scanning", BarcodePicker.simulateScan(Barcode.SYMBOLOGY_EAN13, code))
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answered()) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun singleScanOpensTheFoundTitle() {
        val activity = host.activity
        activity.openFragment(Screen.BARCODE_SCANNER)
        shadowOf(Looper.getMainLooper()).idle()

        scan(activity, "4010232012340") { current(activity) is ItemDetailsFragment }
        val details = current(activity) as ItemDetailsFragment
        assertEquals("t2", details.requireArguments().getString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name))
    }

    @Test
    fun multiScanCollectsTheCodesAndTheResultsScreenAddsThem() {
        val activity = host.activity
        activity.openFragment(Screen.BARCODE_SCANNER)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.button_scan_mode).performClick()
        val summary = activity.findViewById<android.widget.ListView>(R.id.multiscan_summary)

        scan(activity, "5039036012348") { summary.adapter.count == 1 }
        scan(activity, "4010232012340") { summary.adapter.count == 2 }
        assertEquals(2, summary.adapter.count)
        activity.findViewById<View>(R.id.done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current(activity) is BatchScanResultsFragment)

        val added = CountDownLatch(1)
        listener = object : SyncManager.SyncListener {
            override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) = added.countDown()
        }.also { SyncManager.addListener(it) }
        val add = activity.findViewById<Button>(R.id.add)
        assertEquals("Add (2)", add.text.toString())
        add.performClick()
        assertTrue("adding did not end", added.await(30, TimeUnit.SECONDS))
        assertNotNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "t1"))
        assertNotNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "t2"))
    }
}
