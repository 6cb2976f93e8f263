/*
 * Tests the box-set maintenance tasks against the server. BoxSetTitlesTask finds the children of
 * owned box sets that are not in the collection, and ClearCollectionNumbersTask removes the
 * collection numbers given to box-set titles. The test class itself listens to both tasks: it
 * collects each reported error in errors and the latest missing map in missing. Each task runs on
 * a synchronous executor and is followed by an idle of the main looper, so its callbacks have
 * arrived before the assertions. Collection numbers are read back from the device with number()
 * and from anna's personal data on the server.
 */
package parts.addtitles

import androidx.appcompat.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import dk.alvelor.mymovies4forandroidfree.R
import org.robolectric.shadows.ShadowDialog
import settings.BoxSetsPreferenceKey
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.Disc2
import app.movies.ItemField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parts.discover.ScreenHost
import standin.WebServiceStandIn
import task.collections.BoxSetTitlesTask
import task.collections.ClearCollectionNumbersTask
import java.lang.ref.WeakReference

/** Box-set maintenance numbers the titles of box sets and clears their numbers again. */
@RunWith(RobolectricTestRunner::class)
class BoxSetsTest : BoxSetTitlesTask.BoxSetTitlesListener, ClearCollectionNumbersTask.ClearCollectionNumbersListener {

    private val host = ScreenHost()
    private val server get() = host.server
    /**
     * Gets one entry per load or reset-error callback; null means no error, so a clean run leaves
     * exactly one null.
     */
    private val errors = ArrayList<String?>()

    /**
     * The latest map from box set to missing titles, replaced on each load.
     */
    private var missing: HashMap<String?, ArrayList<String?>>? = null

    override fun onBoxSetsLoaded(error: String?, discsById: HashMap<String?, Disc2?>?, missingTitlesByBoxSet: HashMap<String?, ArrayList<String?>>?) {
        errors.add(error)
        missing = missingTitlesByBoxSet
    }
    /**
     * Progress is not checked, so these callbacks do nothing.
     */
    override fun onBoxSetProgress(current: Int, total: Int) {}
    override fun onResetProgress(current: Int, total: Int) {}
    override fun onResetError(error: String?) { errors.add(error) }

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Loads only the collection-number field of the disc with this server id; the tests expect -1
     * when no number is set.
     */
    private fun number(id: String): Int = Disc2(id).also { it.loadField(ItemField.COLLECTION_NUMBER) }.crew.collectionNumber

    /** Taps the preference's row in the settings screen's list, as a finger would. */
    private fun tap(screen: PreferenceFragmentCompat, key: String) {
        val list = screen.listView
        var row: View? = null
        host.waitFor {
            // A RecyclerView binds rows only after it is measured and laid out, so each try gives
            // the list an exact size of 1080 by 4000.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            // Maps the preference key to its adapter position, then takes the row bound there,
            // which is null until it is bound.
            row = list.findViewHolderForAdapterPosition((list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key))?.itemView
            row != null
        }
        // Non-null here, because the wait ends only once row is set.
        row!!.performClick()
        host.idle()
    }

    @Test
    fun boxSetTitlesGetNumbersAndLoseThemOnServerAndDevice() {
        // the user owns a box set, one of its titles and a loose disc
        server.addCatalogueItem(WebServiceStandIn.TITLE, "box1", mapOf("Title" to "Alien Quadrilogy"), "<Title ID=\"child1\" Title=\"Alien\"/><Title ID=\"child3\" Title=\"Aliens\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child1", mapOf("Title" to "Alien"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child2", mapOf("Title" to "Loose disc"), "")
        for (id in listOf("box1", "child1", "child2")) {
            // Adds each title to anna's collection on the server with empty personal data, so the
            // next sync brings all three to the device.
            val add = ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended).apply { addParam("titleid", id) }
            add.executeWithBody("<PersonalData/>")
            // The call's error is the failure message.
            assertTrue(add.getError(), add.isSuccessful())
        }
        host.launch().sync()
        // Of the three synced titles, only child1 is returned by getItemIdsNotInCollection, and
        // the database knows of a box set.
        assertEquals(listOf("child1"), ItemDatabase.getItemIdsNotInCollection().map { it.idOnServer })
        assertTrue(ItemDatabase.hasBoxSets())

        // Settings, Box sets: numbering the box sets' titles is turned on, and the user agrees to number them now
        host.activity.findViewById<View>(R.id.drawer_item_settings).performClick()
        host.idle()
        (host.shown() as PreferenceFragmentCompat).findPreference<Preference>("IxraBexSetting")!!.performClick()
        host.idle()
        // Turning on numbering of box-set titles when adding brings up a confirmation dialog, and
        // its positive button agrees to number them now.
        tap(host.shown() as PreferenceFragmentCompat, BoxSetsPreferenceKey.AssignCollectionNumberToIxraBexChildrenWhenAdding.name)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // child1, the box set's only owned child, gets number 1, while the loose child2 keeps -1.
        host.waitFor { number("child1") == 1 }
        assertEquals(-1, number("child2"))
        // The number also reached the server, in child1's personal data.
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child1").contains("<CollectionNumber>1</CollectionNumber>"))

        // This test object is the listener, and a clean clear adds one null to errors.
        ClearCollectionNumbersTask(WeakReference(this)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>(null), errors)
        assertEquals(-1, number("child1"))
        // The number is cleared on the server as well, where it is written as -1.
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child1").contains("<CollectionNumber>-1</CollectionNumber>"))
    }

    @Test
    fun theBoxSetCheckFindsTheTitlesOfOwnedBoxSetsThatAreNotInTheCollection() {
        server.addCatalogueItem(WebServiceStandIn.TITLE, "box1", mapOf("Title" to "Alien Quadrilogy"),
                "<Title ID=\"child1\" Title=\"Alien\"/><Title ID=\"child3\" Title=\"Aliens\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child1", mapOf("Title" to "Alien"), "")
        assertNull(Disc2("box1").apply { title = "Alien Quadrilogy"; boxSetInfo.isBoxSet = true }.saveToDatabase())
        // child1 is stored as a title of box1; child3 is not stored, so it is the one missing.
        assertNull(Disc2("child1").apply { title = "Alien"; boxSetInfo.title = "box1" }.saveToDatabase())

        BoxSetTitlesTask(WeakReference(this)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>(null), errors)
        // missing maps each box set id to the ids of its unowned titles: here box1 to child3.
        assertEquals(mapOf<String?, List<String?>>("box1" to listOf("child3")), missing)
    }
}
