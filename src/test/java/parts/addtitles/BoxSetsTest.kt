package parts.addtitles

import android.os.Looper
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
import task.collections.RenumberCollectionsTask
import java.lang.ref.WeakReference

/** J72: box-set maintenance numbers the titles of box sets and clears their numbers again. */
@RunWith(RobolectricTestRunner::class)
class BoxSetsTest : BoxSetTitlesTask.BoxSetTitlesListener, RenumberCollectionsTask.RenumberListener, ClearCollectionNumbersTask.ClearCollectionNumbersListener {

    private val host = ScreenHost()
    private val server get() = host.server
    private val errors = ArrayList<String?>()

    private var missing: HashMap<String?, ArrayList<String?>>? = null

    override fun onIxraBexLoaded(error: String?, discsById: HashMap<String?, Disc2?>?, missingTitlesByBoxSet: HashMap<String?, ArrayList<String?>>?) {
        errors.add(error)
        missing = missingTitlesByBoxSet
    }
    override fun onBoxSetProgress(current: Int, total: Int) {}
    override fun onRenumberProgress(current: Int, total: Int) {}
    override fun onRenumberError(error: String?) { errors.add(error) }
    override fun onResetProgress(current: Int, total: Int) {}
    override fun onResetError(error: String?) { errors.add(error) }

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
    }

    @After
    fun tearDown() = host.stop()

    private fun number(id: String): Int = Disc2(id).also { it.loadField(ItemField.COLLECTION_NUMBER) }.crew.collectionNumber

    @Test
    fun boxSetTitlesGetNumbersAndLoseThemOnServerAndDevice() {
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child1", mapOf("Title" to "Alien"), "")
        val add = ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended).apply { addParam("titleid", "child1") }
        add.executeWithBody("<PersonalData/>")
        assertTrue(add.getError(), add.isSuccessful())
        val loose = Disc2("child2").apply { title = "Loose disc" }
        val child = Disc2("child1").apply { title = "Alien"; boxSetInfo.title = "box1" }
        assertNull(loose.saveToDatabase())
        assertNull(child.saveToDatabase())
        assertEquals(listOf("child1"), ItemDatabase.getItemIdsNotInCollection().map { it.idOnServer })

        RenumberCollectionsTask(WeakReference(this)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>(null), errors)
        assertEquals(1, number("child1"))
        assertEquals(-1, number("child2"))
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child1").contains("<CollectionNumber>1</CollectionNumber>"))

        ClearCollectionNumbersTask(WeakReference(this)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>(null, null), errors)
        assertEquals(-1, number("child1"))
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child1").contains("<CollectionNumber>-1</CollectionNumber>"))
    }

    @Test
    fun theBoxSetCheckFindsTheTitlesOfOwnedBoxSetsThatAreNotInTheCollection() {
        server.addCatalogueItem(WebServiceStandIn.TITLE, "box1", mapOf("Title" to "Alien Quadrilogy"),
                "<Title ID=\"child1\" Title=\"Alien\"/><Title ID=\"child3\" Title=\"Aliens\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child1", mapOf("Title" to "Alien"), "")
        assertNull(Disc2("box1").apply { title = "Alien Quadrilogy"; boxSetInfo.isBoxSet = true }.saveToDatabase())
        assertNull(Disc2("child1").apply { title = "Alien"; boxSetInfo.title = "box1" }.saveToDatabase())

        BoxSetTitlesTask(WeakReference(this)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>(null), errors)
        assertEquals(mapOf<String?, List<String?>>("box1" to listOf("child3")), missing)
    }
}
