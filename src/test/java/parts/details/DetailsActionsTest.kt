/*
 * Checks two actions of an item's details for a movie that is saved locally and listed in the
 * service's catalogue. A ScreenHost started for a user drives the screens. openDetails saves the
 * movie, opens the details with its id, its type and the database as data source, and waits for
 * the item to load; both tests start from it. One test adds a list that holds the movie and waits
 * for the connected-lists screen to show that list. The other starts an incorrect-data report and
 * waits for the language and country warning.
 */
package parts.details

import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ListState
import app.itemdetails.ItemDetailsFragment
import app.lists2.ConnectedListsFragment
import app.movies.ConnectionType
import app.movies.ItemType
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import standin.WebServiceStandIn

/** The item details open the lists that hold the item and report incorrect data of it. */
@RunWith(RobolectricTestRunner::class)
class DetailsActionsTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.start("anna")
        // The catalogue entry lets the details' online checks find m1.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Heat"), "")
    }

    @After
    fun stop() = host.stop()

    private fun openDetails(): ItemDetailsFragment {
        // The movie is saved before opening, because the details read from the database.
        assertNull(Movie("m1").apply { title = "Heat"; sortTitle = "Heat" }.saveToDatabase())
        val details = host.open<ItemDetailsFragment>(Screen.COLLECTION_ITEM_DETAILS, Bundle().apply {
            putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, "m1")
            putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE)
            putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        })
        host.waitFor { details.currentItem != null }
        return details
    }

    @Test
    fun connectedListsOfAnItemShow() {
        // MovieIDs contains m1, so this list is one that holds the item.
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Heist films", "SortTitle" to "Heist films", "MovieIDs" to "m2,m1"), "")
        val details = openDetails()
        // the collection the details were opened from is loaded (the lists page through its state)
        ListState.load(false, ListState.CollectionKind.REGULAR_COLLECTION)
        details.showConnectedLists(details.currentItem!!)
        host.idle()
        // The cast fails if some other screen is shown.
        val lists = (host.shown() as ConnectedListsFragment).requireView().findViewById<RecyclerView>(R.id.connected_lists_list)
        host.waitFor { host.views(lists, TextView::class.java).any { it.text.toString() == "Heist films" } }
    }

    @Test
    fun reportingIncorrectDataChecksTheTitleFirst() {
        val details = openDetails()
        details.onReportIncorrectData(details.currentItem!!)
        // the title's dates are checked online; unchanged, the report asks about the data's language first
        val warning = host.activity.getString(R.string.report_incorrect_data_language_and_country_warning)
        // The nullable cast lets the wait pass over the moment before any dialog exists.
        host.waitFor { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() } == warning }
    }
}
