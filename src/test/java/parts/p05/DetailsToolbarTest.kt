package parts.p05

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionFragment
import app.database.ItemDatabase
import app.database.ListState
import app.itemdetails.ItemDetailsFragment
import app.loan.LoanInfoEditorFragment
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.PersonalData
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import standin.WebServiceStandIn

/** J53, J75-J79, J84, J86, J87, J116: the actions of the details toolbar, from the user's tap on a title of the collection. */
@RunWith(RobolectricTestRunner::class)
class DetailsToolbarTest {

    private lateinit var host: ScreenHost

    @Before
    fun setUp() {
        TestDatabase.open("toolbar")
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host = ScreenHost().start("ann")
    }

    @After
    fun tearDown() {
        host.stop()
        TestDatabase.close()
    }

    /** The title in ann's online collection, synced and tapped on the collection screen; private ones were made on this device. */
    private fun openDetails(kind: String, id: String, title: String, private: Boolean = false, children: String = ""): ItemDetailsFragment {
        host.server.addCatalogueItem(kind, id, mapOf("Title" to title, "SortTitle" to title), children)
        val (command, param, type) = when (kind) {
            WebServiceStandIn.TITLE -> Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", ItemType.DISC)
            WebServiceStandIn.SERIE -> Triple(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended, "seriesid", ItemType.TV_SERIES)
            WebServiceStandIn.MOVIE_COLLECTION -> Triple(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended, "moviecollectionid", ItemType.MOVIE_COLLECTION)
            else -> Triple(ApiEndpoint.PostAddMovieToUserCollectionExtended, "movieid", ItemType.MOVIE)
        }
        val add = ApiCall(command).addParam(param, id)
        add.executeWithBody(PersonalData().toXml(id, type))
        assertTrue(add.error, add.isSuccessful())
        val collection = host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.sync(60)
        if (private) {
            val item = ItemDatabase.lookupItem(id).value as MediaItem
            item.loadFromDatabase()
            item.isPrivate = true
            item.saveToDatabase()
        }
        host.waitFor { row(collection, title)?.tag is MediaItem }
        row(collection, title)!!.performClick()
        host.idle()
        val details = host.shown() as ItemDetailsFragment
        host.waitFor { details.currentItem != null }
        return details
    }

    /** The row of the collection list that shows the title, laid out as on a phone screen. */
    private fun row(fragment: CollectionFragment, title: String): View? {
        val root = fragment.view ?: return null
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        var view: View = host.views(root, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == title } ?: return null
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun toolbar(id: Int) {
        host.activity.invalidateOptionsMenu()
        host.idle()
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        host.idle()
    }

    /** Opens the details' overflow popup and taps its entry. */
    private fun overflow(entry: Int) {
        toolbar(R.id.action_bar_btn_overflow_menu)
        Shadow.extract<ShadowWindowManagerImpl>(host.activity.windowManager).views.firstNotNullOf { it.findViewById<View>(entry) }.performClick()
        host.idle()
    }

    private fun onServer(kind: String, id: String) = host.server.getPersonalData("ann", kind, id)!!

    @Test
    fun lendingFromTheDetailsStoresTheBorrowerOnline() {
        openDetails(WebServiceStandIn.MOVIE, "m1", "Alien")
        overflow(R.id.menu_item_loan_to)
        host.waitFor { host.shown() is LoanInfoEditorFragment }
        host.activity.findViewById<EditText>(R.id.person).setText("Bob")
        toolbar(R.id.action_bar_btn_done)
        host.waitFor { onServer(WebServiceStandIn.MOVIE, "m1").contains("<LentTo>Bob</LentTo>") }
        host.waitFor { ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, "m1"))!!.crew.loan.lentTo == "Bob" }
    }
}
