package parts.details

import android.graphics.Bitmap
import android.content.DialogInterface
import android.widget.RatingBar
import app.collection.CollectionFragment
import app.database.ListState
import app.movies.MediaItem
import app.movies.CoverImage
import dk.alvelor.mymoviesforandroidcore.ui.common.views.HorizontalListView
import org.robolectric.shadows.ShadowAlertDialog
import settings.AppSettings
import ui.posters.SelectPosterListAdapter
import android.os.Bundle
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.CheckBox
import app.fragments.AddMissingDataFieldFragment
import org.robolectric.fakes.RoboCursor
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import app.friends.FriendsManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsField
import app.itemdetails.ItemDetailsFragment
import app.movies.ConnectionType
import app.movies.ContributionField
import app.movies.ItemType
import app.movies.Language
import app.movies.Movie
import app.movies.TitleListItem
import app.movies.TvSeriesEpisode
import app.movies.ItemField
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parts.discover.ScreenHost
import parts.model.TestDatabase
import standin.WebServiceStandIn
import java.io.File
import java.io.FileOutputStream

/** Jobs of a stored item's details screen: its language, its toolbar (delete), friends owning it, its backdrop, reaching and contributing its poster and backdrop, liking a list (its collection number: DetailsFromCollectionTest). */
@RunWith(RobolectricTestRunner::class)
class MoreDetailsJobsTest {

    /**
     * One host per test instance; every helper below drives this same host, so they share its
     * signed-in user, activity and server.
     */
    private val host = ScreenHost()

    @Before
    fun start() {
        // Opened before the host starts, so the screens it opens find the database ready.
        TestDatabase.open("details")
        host.start("anna", "bob")
    }

    @After
    fun stop() {
        // Teardown runs in reverse order: the host stops before its database closes.
        host.stop()
        TestDatabase.close()
    }

    /** The movie in the catalogue, in the signed-in user's online collection and stored on the device. */
    private fun storeMovie(id: String, title: String): Movie {
        // The same id is used in all three places, so the catalogue entry, the collection entry
        // and the local row describe one movie.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title), "")
        // Adds the movie to the signed-in user's online collection with empty personal data.
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", id).executeWithBody("<PersonalData/>")
        val movie = Movie(id)
        movie.title = title
        movie.sortTitle = title
        // saveToDatabase returns null on success.
        assertNull(movie.saveToDatabase())
        return movie
    }

    /**
     * The three arguments are keyed by the enum names. By default the item is a movie read from
     * the device database; it returns only after currentItem is set, so callers always act on a
     * loaded item.
     */
    private fun openDetails(id: String, type: ItemType = ItemType.MOVIE, source: ConnectionType = ConnectionType.DB): ItemDetailsFragment {
        val args = Bundle()
        args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, id)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, type)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, source)
        val details = host.open<ItemDetailsFragment>(Screen.COLLECTION_ITEM_DETAILS, args)
        host.waitFor { details.currentItem != null }
        return details
    }

    /**
     * findItem gives null when the menu has no such item yet, which is why callers test it with a
     * safe call.
     */
    private fun toolbarItem(id: Int) = host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** The title's row tapped on the collection screen after a sync, and its details once loaded. */
    private fun tapInCollection(title: String): ItemDetailsFragment {
        // List mode is set so the collection shows rows that host.row can find by title.
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        val collection = host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.sync()
        // Waits until the row's tag is a MediaItem, meaning the row is bound to a synced item and
        // a click will open it.
        host.waitFor { host.row(collection.requireView(), title)?.tag is MediaItem }
        // The row is looked up again rather than kept from the wait, since a rebind may have
        // replaced the view.
        host.row(collection.requireView(), title)!!.performClick()
        host.idle()
        val details = host.shown() as ItemDetailsFragment
        host.waitFor { details.currentItem != null }
        return details
    }

    /** The shown view of the details with the id, laid out as on a phone screen: on the pager's page in sight, not on a neighbour's. */
    private fun shownView(details: ItemDetailsFragment, id: Int): View? {
        val root = details.requireView()
        // Exact 1080 by 8000 specs give every view a size, including views that would otherwise be
        // below a real screen's fold.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        // The x position must fall in 0 until 1080. A pager neighbour laid out at x 1080 or beyond
        // is skipped even though it is shown, so only the page in sight counts; the first match
        // wins, or null if there is none.
        return host.views(root, View::class.java).firstOrNull { it.id == id && it.isShown && IntArray(2).also { at -> it.getLocationInWindow(at) }[0] in 0 until 1080 }
    }

    /** The user's rating chosen in the rating dialog (the stars count half). */
    private fun rateInDialog(stars: Float) {
        // Idling first lets the rating dialog appear before it is looked up as the latest dialog.
        host.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // single() fails unless the dialog holds exactly one RatingBar. Stars count half, so 3.5
        // stars is read back later as a rating of 7.
        host.views(dialog.window!!.decorView, RatingBar::class.java).single().rating = stars
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun befriend(a: String, b: String) {
        // Each side in turn signs in and adds the other, waiting until its request is no longer
        // pending before switching user. The last pass leaves b signed in.
        for ((from, to) in listOf(a to b, b to a)) {
            host.signIn(from)
            FriendsManager.getInstance().addFriend(listOf(to))
            host.waitFor { !FriendsManager.getInstance().isRequestPending(to) }
        }
    }

    @Test
    fun friendsOwningTheShownMovieAreListedFromItsToolbar() {
        // Bob's copy carries the Group Owned personal data, and bob is the only friend expected in
        // the list.
        befriend("anna", "bob")
        host.signIn("bob")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData><Group>Owned</Group></PersonalData>")
        host.signIn("anna")
        storeMovie("m1", "Alien")
        openDetails("m1")

        // The friends button becomes enabled only after the lookup finishes, so clicking it
        // earlier would not open the list.
        host.waitFor { toolbarItem(R.id.action_bar_btn_in_friends_collection)?.isEnabled == true }
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_in_friends_collection, 0)
        host.idle()
        // Compares against the Screen enum by the shown fragment's getScreen(), not by fragment
        // class.
        assertEquals(Screen.IN_FRIENDS_COLLECTIONS, (host.shown() as app.ui.Screen).getScreen())
        val list = host.activity.findViewById<ListView>(R.id.item_statuses_list)
        assertEquals(1, list.adapter.count)
        assertEquals("bob", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.username).text.toString())
    }

    /**
     * Looks up the row id by type and server id, then loads that row; the delete test waits for
     * this to give null.
     */
    private fun storedMovie(id: String): Movie? = ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, id))

    @Test
    fun deleteInTheOverflowRemovesTheMovieOnlineAndOnTheDevice() {
        storeMovie("m1", "Alien")
        openDetails("m1")
        // The overflow action opens a popup window, which the next line reaches through the
        // application's latest popup.
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_delete).performClick()
        // Deletion finishes asynchronously, so the local row is polled for before the online
        // record is checked.
        host.waitFor { storedMovie("m1") == null }
        assertNull(host.server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"))
    }

    /** A list opened from the service (as the connected lists open one) shows its movies. */
    @Test
    fun listLoadedFromTheServiceShowsItsMovies() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Rainy days", "MovieIDs" to "m1"), "")
        val root = openDetails("l1", ItemType.TITLE_LIST, ConnectionType.SERVER).requireView()
        host.waitFor {
            // Measuring and layout are redone on each poll, because the movie rows arrive after
            // the first layout and isShown needs laid-out views.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 8000)
            host.views(root, TextView::class.java).any { it.isShown && it.text.toString() == "Alien" }
        }
    }

    @Test
    fun likeOnAStoredListsDetailsIsSentAndShown() {
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Rainy days"), "")
        val list = TitleListItem("l1")
        list.title = "Rainy days"
        list.sortTitle = "Rainy days"
        // The list exists only on the device and in the catalogue; it is not added to any online
        // collection.
        assertNull(list.saveToDatabase())
        val details = openDetails("l1", ItemType.TITLE_LIST)
        // Polled because the like button appears in the toolbar only once the list's details are
        // loaded.
        host.waitFor { toolbarItem(R.id.action_bar_btn_like) != null }

        toolbarItem(R.id.action_bar_btn_like).actionView!!.findViewById<View>(R.id.button).performClick()
        host.waitFor { (details.currentItem as TitleListItem).excludedFromSync }
        assertEquals(setOf("anna"), host.server.getListLikers("l1"))
    }

    @Test
    fun languageChosenOnTheDetailsReloadsTheMovieInIt() {
        storeMovie("m1", "Alien")
        val details = openDetails("m1")
        // The language must first differ from German, or the change to German that is waited for
        // later would prove nothing.
        host.waitFor { (details.currentItem as Movie).language != Language.GERMAN }
        details.onFieldClick(details.currentItem!!, ItemDetailsField.SETTINGS_LANGUAGE)
        host.idle()
        val languages = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.languages_list)
        // The German entry is found by the adapter's item, not by position, so the language list's
        // order does not matter.
        val german = (0 until languages.adapter.count).first { languages.adapter.getItem(it) == Language.GERMAN }
        languages.adapter.getView(german, null, languages).performClick()
        host.waitFor { storedMovie("m1")?.language == Language.GERMAN }
        assertEquals("de", host.server.getCollectionLanguage("anna", WebServiceStandIn.MOVIE, "m1"))
    }

    @Test
    fun backdropChosenOnItsScreenIsSelectedOnline() {
        // The last argument is extra catalogue XML, here one backdrop with id b1.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"),
            "<Backdrop Id=\"b1\" Number=\"1\"/>")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        val args = Bundle()
        // The backdrop screen is opened directly, with the movie id under the MOVIE_ITEM_ID key.
        args.putString("MOVIE_ITEM_ID", "m1")
        val screen = host.open<Fragment>(Screen.SELECT_BACKDROP, args)
        val list = screen.requireView().findViewById<AdapterView<*>>(R.id.backdrops_list)
        host.waitFor { list.adapter?.count == 1 }

        list.adapter.getView(0, null, list).findViewById<View>(R.id.thumb).performClick()
        host.waitFor { host.server.getSelectedImage("anna", WebServiceStandIn.MOVIE, "m1", "Backdrop") != null }
        assertEquals("b1", host.server.getSelectedImage("anna", WebServiceStandIn.MOVIE, "m1", "Backdrop"))
    }

    @Test
    fun storedBackdropShowsBehindTheHeader() {
        assertNull(Movie("m1").apply { title = "Alien"; sortTitle = "Alien" }.saveToDatabase())
        // The backdrop is looked for in the backdrops folder, in a file named after the item id
        // with a .jpg ending.
        val path = DataFolders.getBackdropsFolder() + File.separator + "m1.jpg"
        // mkdirs because the folder may not exist yet in a fresh test environment.
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val details = openDetails("m1")
        val backdrop = details.requireView().findViewById<ImageView>(R.id.backdrop)
        // Both the drawable being set and the container turning visible are needed, since either
        // alone would not show the backdrop behind the header.
        host.waitFor { backdrop.drawable != null && details.requireView().findViewById<View>(R.id.backdrop_container).visibility == View.VISIBLE }
    }

    /** The Part of row shows a title's own lists and the saga it is part of; a saga without a cover opens from its placeholder. */
    @Test
    fun partOfRowShowsTheTitlesListsAndOpensItsSaga() {
        // Alien and Heat are each in exactly one of bob's lists, which is why each details screen
        // first shows In lists: 1.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Space horror", "MovieIDs" to "m1", "CreatorId" to "bob"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Heat", "SortTitle" to "Heat"), "")
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l2", mapOf("Title" to "Neo-noir", "MovieIDs" to "m2", "CreatorId" to "bob"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m2").executeWithBody("<PersonalData/>")
        val details = tapInCollection("Alien")
        host.waitFor { (shownView(details, R.id.lists_count) as TextView?)?.text == "In lists: 1" }
        // no collection: its blank thumb is not offered
        assertNull(shownView(details, R.id.thumb))
        shownView(details, R.id.lists_button)!!.performClick()
        host.idle()
        assertEquals(Screen.CONNECTED_LISTS, (host.shown() as app.ui.Screen).getScreen())
        host.waitFor { host.views(host.shown()!!.requireView(), TextView::class.java).any { it.text.toString() == "Space horror" } }
        // another title's part-of row then shows that title's own lists only
        repeat(2) { host.activity.onBackPressed(); host.idle() }
        val heat = tapInCollection("Heat")
        host.waitFor { (shownView(heat, R.id.lists_count) as TextView?)?.text == "In lists: 1" }
        shownView(heat, R.id.lists_button)!!.performClick()
        host.idle()
        // Re-read on every call, because the shown screen changes as the test navigates.
        fun shownLists() = host.shown()!!.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.connected_lists_list)
        val lists = shownLists()
        // Measures with unspecified specs and lays out at 1000 by 2000, so the RecyclerView binds
        // view holders whose tags can be read. A position with no holder gives null.
        fun rows() = shownLists().also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }.let { rv -> (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)?.itemView?.tag } }
        // Gives null until there is at least one row and every row is bound to a TitleListItem, so
        // waitFor keeps polling while rows are empty or still loading.
        fun titles() = rows().takeIf { it.isNotEmpty() && it.all { tag -> tag is TitleListItem } }?.map { (it as TitleListItem).title }
        host.waitFor { titles() != null }
        // Heat's lists show only Neo-noir, not Alien's Space horror that was seen before.
        assertEquals(listOf("Neo-noir"), titles())
        // its row says how many of the list's movies are in the collection
        host.waitFor { lists.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.info1).text.toString() == "The one movie is in your collection" }
        // A finger on the list's owner opens his profile, whose Lists hold one without Heat
        host.touch(lists.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.owner_avatar))
        // The profile's Lists button is waited for to be visible, because it shows only after the
        // profile loads.
        host.waitFor { host.shown() is app.profile.UserProfileFragment && host.activity.findViewById<View>(R.id.lists_button).visibility == View.VISIBLE }
        host.tap(host.activity.findViewById(R.id.lists_button))
        host.waitFor { titles() == listOf("Space horror", "Neo-noir") }
        // his Space horror > Alien > its lists, then Back thrice: his own lists again
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l3", mapOf("Title" to "Alien nights", "MovieIDs" to "m1", "CreatorId" to "anna"), "")
        host.tap(host.rowWith("Space horror")!!)
        host.waitFor { host.rowWith("Alien") != null }
        host.tap(host.rowWith("Alien")!!)
        val alien = host.shown() as ItemDetailsFragment
        // The fresh count of 2 shows the details reloaded Alien's lists instead of reusing the
        // earlier count of 1.
        host.waitFor { (shownView(alien, R.id.lists_count) as TextView?)?.text == "In lists: 2" }
        shownView(alien, R.id.lists_button)!!.performClick()
        host.idle()
        host.waitFor { titles() == listOf("Space horror", "Alien nights") }
        // Three Backs leave Alien's lists, Alien's details and the Space horror list, landing on
        // bob's profile lists.
        repeat(3) { host.activity.onBackPressed(); host.idle() }
        host.waitFor { titles() == listOf("Space horror", "Neo-noir") }
        // Back, Back: Heat's own lists again
        repeat(2) { host.activity.onBackPressed(); host.idle() }
        host.waitFor { titles() == listOf("Neo-noir") }
        // in a saga with no cover: a finger on the placeholder shown in its picture's place opens the saga
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "c2", mapOf("Title" to "Heat saga", "SortTitle" to "Heat saga", "MovieIDs" to "m2"), "")
        // One more Back returns to the collection, so Heat is opened anew and its details load the
        // saga.
        host.activity.onBackPressed()
        host.idle()
        val inSaga = tapInCollection("Heat")
        host.waitFor { (shownView(inSaga, R.id.no_cover_title) as TextView?)?.text == "Heat saga" }
        host.fingerOn("Heat saga", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // Passes once the shown details are those of the saga c2.
        host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem?.idOnServer == "c2" }
    }

    @Test
    fun posterRatedInThePickerOfTheDetailsIsStoredAndShown() {
        // One poster, p1, whose Language attribute is neu.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "<Poster ID=\"p1\" Language=\"neu\"/>")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        // A medium front cover is written at the path the details read covers from, so a
        // front_cover view appears to be long-clicked.
        val cover = DataFolders.getCoverPath("m1", CoverImage.CoverSize.MEDIUM, CoverImage.CoverSide.FRONT)
        File(cover).parentFile?.mkdirs()
        FileOutputStream(cover).use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val details = tapInCollection("Alien")
        host.waitFor { shownView(details, R.id.front_cover) != null }
        shownView(details, R.id.front_cover)!!.performLongClick()
        host.idle()
        val list = host.shown()!!.requireView().findViewById<HorizontalListView>(R.id.posters_list)
        // The picker lists its posters asynchronously; HorizontalListView's adapter may still be
        // null at first, hence the ?: 0.
        host.waitFor { (list.adapter?.count ?: 0) == 1 }
        host.fingerOn(host.activity.getString(R.string.your_rating), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        rateInDialog(3.5f)
        // 3.5 stars comes back as a poster rating of 7, twice the stars.
        host.waitFor { (list.adapter.getItem(0) as SelectPosterListAdapter.PosterItem).poster.userRating == 7 }
        assertEquals("7", host.server.getImageRating("anna", "Poster", "p1"))
        // the Filter's Languages entry names the filter and offers the languages
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_filter, 0)
        val filter = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // Until a language is chosen, the Languages entry's value reads as the default word.
        assertEquals(host.activity.getString(R.string.default_word), filter.findViewById<TextView>(R.id.menu_item_languages_value).text.toString())
        var entry: View = host.views(filter, TextView::class.java).single { it.text.toString() == host.activity.getString(R.string.languages) }
        // Climbs from the label to the first ancestor with a click listener, since the label
        // itself may not be the clickable view of the entry.
        while (!entry.hasOnClickListeners()) entry = entry.parent as View
        entry.performClick()
        assertEquals(host.activity.getString(R.string.languages), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun backdropRatedOnItsScreenIsStoredAndShown() {
        // The backdrop list is opened directly on the backdrop screen, not through the details
        // header.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "<Backdrop Id=\"b1\" Number=\"1\"/>")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        val list = host.open<Fragment>(Screen.SELECT_BACKDROP, Bundle().apply { putString("MOVIE_ITEM_ID", "m1") }).requireView().findViewById<AdapterView<*>>(R.id.backdrops_list)
        host.waitFor { list.adapter?.count == 1 }
        host.fingerOn(host.activity.getString(R.string.your_rating), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        rateInDialog(4f)
        host.waitFor { host.server.getImageRating("anna", "Backdrop", "b1") == "8" }
        // The row is rebuilt through getView on each poll, so the check sees the adapter's latest
        // data.
        host.waitFor { list.adapter.getView(0, null, list).findViewById<RatingBar>(R.id.your_rating).rating == 4f }
    }

    /** A reason written for a backdrop's Report incorrect data and sent reaches the service before the thanks show. */
    @Test
    fun backdropReportedOnItsScreenIsSent() {
        // Opens the backdrop picker through a hold on Alien's details header, expecting exactly
        // one backdrop.
        openBackdropsOfOwnedAlien("<Backdrop Id=\"b1\" Number=\"1\"/>", 1)
        host.fingerOn(host.activity.getString(R.string.report_incorrect_data), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        host.views(ask.window!!.decorView, android.widget.EditText::class.java).single().setText("Wrong film")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for a newer dialog that is not the please-wait one, meaning the report's result
        // has been shown.
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it !== ask && shadowOf(it).message != host.activity.getString(R.string.wait) } }
        assertEquals(listOf("b1" to "Wrong film"), host.server.getReports("ReportMovieElementIncorrectData").map { it["movieid"] to it["description"] })
    }

    /** The backdrop picker reached from the details ranks first the backdrop in the item's language (the device's, English). */
    @Test
    fun backdropInTheItemsLanguageLeadsThePicker() {
        // b1 is German and b2 English; b2 is given the higher number so that listing it first is
        // not just catalogue order.
        val list = openBackdropsOfOwnedAlien("<Backdrop Id=\"b1\" Number=\"1\" LanguageCode=\"de\"/><Backdrop Id=\"b2\" Number=\"2\" LanguageCode=\"en\"/>", 2)
        assertEquals("Backdrop #: 2", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.backdrop_number).text.toString())
    }

    /** An episode of the user's series opened from the seasons of its details stays in the collection, as does its neighbour on the pager. */
    @Test
    fun episodeOpenedFromTheSeasonsStaysInTheCollection() {
        host.server.addCatalogueItem(WebServiceStandIn.SERIE, "s1", mapOf("Title" to "Twin Peaks", "SortTitle" to "Twin Peaks"), "")
        // The series joins the online collection with empty personal data, and its three episodes
        // are added on the next lines.
        ApiCall(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended).addParam("seriesid", "s1").executeWithBody("<PersonalData/>")
        for (n in 1..3) {
            host.server.addCatalogueItem(WebServiceStandIn.EPISODE, "e$n", mapOf("Title" to "Part $n", "SortTitle" to "Part $n", "SeriesID" to "s1", "SeasonNumber" to "1", "EpisodeNumber" to "$n"), "")
            ApiCall(ApiEndpoint.AddTVEpisodeToUserCollection).addParam("episodeid", "e$n").execute()
        }
        tapInCollection("Twin Peaks")
        host.waitFor { host.rowWith(host.activity.getString(R.string.episodes)) != null }
        host.rowWith(host.activity.getString(R.string.episodes))!!.performClick()
        host.waitFor { host.rowWith("1. Part 1") != null }
        host.rowWith("1. Part 1")!!.performClick()
        // Builds a new episode and loads its two flags each time, so every poll reads the current
        // database values.
        fun stored(id: String) = TvSeriesEpisode(id).apply { loadFieldValues(arrayListOf(ItemField.IS_DATA_LOADED, ItemField.IS_IN_COLLECTION)) }
        // e2 is waited for as well because it is e1's neighbour on the pager. The limit of 30 is
        // passed to waitFor as it stands.
        host.waitFor(30) { stored("e1").isDataLoaded && stored("e2").isDataLoaded && (host.shown() as ItemDetailsFragment).currentItem?.idOnServer == "e1" }
        // its country's details are headed by the country they are shown in (the settings' one: it was opened with none)
        host.waitFor { host.views(shownView(host.shown() as ItemDetailsFragment, R.id.item_details_pager)!!, TextView::class.java).any { it.isShown && it.text.toString() == "Details (United States)" } }
        host.activity.onBackPressed()
        // Back returns to the season's list, and the third episode's row shows that the list is
        // drawn again.
        host.waitFor { host.rowWith("3. Part 3") != null }
        // All three episodes, including e3, which was never opened, must report isHidden as true.
        assertEquals(listOf(true, true, true), listOf("e1", "e2", "e3").map { stored(it).isHidden })
        assertNull(host.rowWith(host.activity.getString(R.string.add)))
    }

    /** A finger held on the view, laid out as on a phone screen (at x, when given), until it counts as a hold; then lifted on whatever shows. */
    private fun hold(view: View, x: Float? = null) {
        // The whole window is laid out at 1080 by 1920, so the view has a real position for the
        // touch to hit.
        val decor = host.activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        // Fails at once with the view's height if the view is not on screen, rather than sending a
        // touch that misses.
        check(view.isShown && view.height > 0) { "$view is ${view.height} px tall" }
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val y = at[1] + view.height / 2f
        // The touch lands at the view's vertical middle, and at its horizontal middle unless x is
        // given.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x ?: (at[0] + view.width / 2f), y, 0))
        // Advancing the main looper by one second lets the long-press timeout elapse while the
        // finger is down.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // CANCEL rather than UP ends the gesture without a tap landing on the screen the hold
        // opened.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, y, 0))
        host.idle()
    }

    /** A movie with no poster shows its cover slot by its word; a hold there opens the poster picker, whose Contribute sends a picked poster that the picker then lists by its number. */
    @Test
    fun posterOfAMovieWithoutOneIsContributedFromItsCoverSlot() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        // Granted up front, so picking a picture from the gallery is not stopped by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val details = tapInCollection("Alien")
        host.waitFor { shownView(details, R.id.front_cover_placeholder) != null }
        // The placeholder must hold exactly one TextView, and that text names the missing image.
        val slot = host.views(shownView(details, R.id.front_cover_placeholder)!!, TextView::class.java).single()
        assertEquals(host.activity.getString(R.string.poster), slot.text.toString())
        hold(slot)
        host.fingerOn(host.activity.getString(R.string.contribute), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        val editor = host.shown() as AddMissingDataFieldFragment
        host.touch(host.views(editor.requireView(), TextView::class.java).single { it.isShown && it.text.toString() == host.activity.getString(R.string.language) })
        val languages = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.languages_list)
        // The English entry is found by the adapter's item, not by position.
        languages.adapter.getView((0 until languages.adapter.count).first { languages.adapter.getItem(it) == Language.ENGLISH }, null, languages).performClick()
        host.touch(host.views(editor.requireView(), TextView::class.java).single { it.isShown && it.text.toString() == host.activity.getString(R.string.poster) })
        val picture = File.createTempFile("poster", ".jpg")
        picture.outputStream().use { Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val picked = Uri.parse("content://gallery/images/1")
        // The content uri resolves through the fake cursor to the real JPEG written above, through
        // its DATA column.
        shadowOf(host.activity.contentResolver).setCursor(picked, RoboCursor().apply { setColumnNames(listOf(MediaStore.Images.Media.DATA)); setResults(arrayOf(arrayOf<Any>(picture.path))) })
        // Answers the activity started by the Poster field with RESULT_OK and the picked uri, as a
        // gallery app would.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        host.idle()
        // The editor must hold exactly one CheckBox, which is tapped before Contribute.
        host.tap(host.views(editor.requireView(), CheckBox::class.java).single())
        host.fingerOn(host.activity.getString(R.string.contribute), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // no message with it: the picture is sent, and the thanks' OK goes back to the picker
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button declines adding a message, so the picture is sent without one.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Waits for a newer dialog that is not the please-wait one, which then must carry the
        // success message.
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it !== ask && shadowOf(it).message != host.activity.getString(R.string.wait) } }
        assertEquals(host.activity.getString(R.string.contribution_succeeded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        val list = host.shown()!!.requireView().findViewById<HorizontalListView>(R.id.posters_list)
        // After the thanks, the picker has reloaded and lists the contributed poster as number 1.
        host.waitFor { (list.adapter?.count ?: 0) == 1 }
        assertEquals("Poster #: 1", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.poster_number).text.toString())
    }

    /** A hold on the header of a movie with no backdrop opens the backdrop picker, whose Contribute opens the backdrop editor. */
    @Test
    fun backdropPickerAndItsEditorOpenByAHoldOnTheHeader() {
        // One backdrop, b1, so the picker lists exactly one row with number 1.
        val list = openBackdropsOfOwnedAlien("<Backdrop Id=\"b1\" Number=\"1\"/>", 1)
        assertEquals("Backdrop #: 1", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.backdrop_number).text.toString())
        host.fingerOn(host.activity.getString(R.string.contribute), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // The editor's MissingDataFieldType argument marks it as a movie backdrop contribution.
        assertEquals(ContributionField.MOVIEBACKDROP, (host.shown() as AddMissingDataFieldFragment).requireArguments().getSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name))
    }

    /** The user's movie Alien with these backdrops on the service: a hold on its details' header opens the picker, which lists them. */
    private fun openBackdropsOfOwnedAlien(backdrops: String, count: Int): AdapterView<*> {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), backdrops)
        // The movie joins the online collection so that tapInCollection finds its row after the
        // sync.
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        val details = tapInCollection("Alien")
        host.waitFor { shownView(details, R.id.title) != null }
        // on the title's line, away from the screen's edge, which opens the side menu
        hold(shownView(details, R.id.title)!!, 540f)
        val list = host.shown()!!.requireView().findViewById<AdapterView<*>>(R.id.backdrops_list)
        // The caller's count is awaited, so every backdrop passed in is listed before the list is
        // returned.
        host.waitFor { list.adapter?.count == count }
        return list
    }
}
