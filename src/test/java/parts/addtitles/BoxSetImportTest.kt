package parts.addtitles

import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.ItemDatabase
import app.movies.Disc2
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import ixrabex.ui.IxraBexImportFragment
import ixrabex.ui.IxraBexSettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import personalization.PersonalizationMode
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import task.collections.BoxSetTitlesTask
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** J73: the box-set check of the box-set settings opens the import of the missing children, which adds them. */
@RunWith(RobolectricTestRunner::class)
class BoxSetImportTest {

    private lateinit var server: WebServiceStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private var listener: SyncManager.SyncListener? = null

    @Before
    fun setUp() {
        ItemDatabase.close()
        ItemDatabase.databaseFile = File.createTempFile("items", ".db").also { it.delete() }
        server = WebServiceStandIn()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        AppSettings.personalizationMode = PersonalizationMode.DISABLED
        ApiCall(ApiEndpoint.CreateUser).apply { addParam("username", "anna").addParam("password", "secret"); execute() }
        AppSettings.saveCredentials("anna", "secret")
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
    }

    @After
    fun tearDown() {
        listener?.let { SyncManager.removeListener(it) }
        controller.pause().stop().destroy()
        server.stop()
        ItemDatabase.close()
    }

    @Test
    fun theMissingChildrenOfAnOwnedBoxSetAreImportedIntoTheCollection() {
        server.addCatalogueItem(WebServiceStandIn.TITLE, "box1", mapOf("Title" to "Alien Quadrilogy"),
                "<Title ID=\"child1\" Title=\"Alien\" SortTitle=\"Alien\"/><Title ID=\"child3\" Title=\"Aliens\" SortTitle=\"Aliens\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child3", mapOf("Title" to "Aliens", "SortTitle" to "Aliens"), "")
        assertNull(Disc2("box1").apply { title = "Alien Quadrilogy"; boxSetInfo.isBoxSet = true }.saveToDatabase())
        assertNull(Disc2("child1").apply { title = "Alien"; boxSetInfo.title = "box1" }.saveToDatabase())

        val activity = controller.get()
        activity.openFragment(Screen.BOX_SETS_SETTINGS)
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as IxraBexSettingsFragment
        // the check the settings start after their sync, reporting to the settings screen
        BoxSetTitlesTask(WeakReference(settings)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue("$shown", shown is IxraBexImportFragment)

        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        assertEquals(1, list.adapter!!.itemCount)
        val added = CountDownLatch(1)
        listener = object : SyncManager.SyncListener {
            override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) = added.countDown()
        }.also { SyncManager.addListener(it) }
        activity.findViewById<Button>(R.id.add).performClick()

        assertTrue("adding did not end", added.await(30, TimeUnit.SECONDS))
        assertNotNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child3"))
        assertNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child1"))
    }
}
