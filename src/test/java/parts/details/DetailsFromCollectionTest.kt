package parts.details

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionFragment
import app.database.DataFolders
import app.discovery.ServerTracker
import app.database.ItemDatabase
import app.database.ListState
import app.itemdetails.ItemDetailsFragment
import app.movies.CoverImage
import app.movies.ItemType
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteConnection.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import standin.LanHostStandIn
import standin.WebServiceStandIn
import java.io.File
import java.io.FileOutputStream
import java.util.Collections

/** A disc, a movie, a TV series and a movie collection of the synced collection, tapped on the collection screen or swiped to on the details, show their details. */
@RunWith(RobolectricTestRunner::class)
class DetailsFromCollectionTest {

    private lateinit var host: ScreenHost
    private val lan = LanHostStandIn("4.0.5.107", "My Movies for Windows")

    @Before
    fun setUp() {
        TestDatabase.open("fromcollection")
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        AppSettings.setViewMode(ListState.CollectionKind.MOVIE_COLLECTIONS, AppSettings.ListViewMode.LIST)
        host = ScreenHost().start("anna")
        val server = host.server
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien", "Description" to "A crew meets a creature.", "ImdbId" to "tt0078748"),
            "<Backdrop Id=\"b1\" Director=\"${server.getBaseUrl()}files/alien-backdrop.jpg\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t1", mapOf("Title" to "Alien DVD", "SortTitle" to "Alien DVD", "MovieID" to "m1"), "")
        server.addCatalogueItem(WebServiceStandIn.SERIE, "s1", mapOf("Title" to "Twin Peaks", "SortTitle" to "Twin Peaks"), "")
        // a disc of the series, and a box set with its title
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t2", mapOf("Title" to "Twin Peaks on video", "SortTitle" to "Twin Peaks on video", "TVSeriesID" to "s1", "EpisodeIDs" to "e1,e2"), "")
        for (n in 1..3) server.addCatalogueItem(WebServiceStandIn.EPISODE, "e$n", mapOf("Title" to "Part $n", "SortTitle" to "Part $n", "SeriesID" to "s1", "SeasonNumber" to "1", "EpisodeNumber" to "$n"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "b2", mapOf("Title" to "Zorro 1", "SortTitle" to "Zorro 1"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "b1", mapOf("Title" to "Zorro box", "SortTitle" to "Zorro box"), "<Title ID=\"b2\" Title=\"Zorro 1\"/>")
        server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "c1", mapOf("Title" to "Alien saga", "SortTitle" to "Alien saga", "MovieIDs" to "m1"), "")
        for ((endpoint, param, id) in listOf(Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", "t1"),
                Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", "t2"), Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", "b1"),
                Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", "b2"),
                Triple(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended, "seriesid", "s1"),
                Triple(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended, "moviecollectionid", "c1"),
                Triple(ApiEndpoint.AddTVEpisodeToUserCollection, "episodeid", "e1"), Triple(ApiEndpoint.AddTVEpisodeToUserCollection, "episodeid", "e2"),
                Triple(ApiEndpoint.AddTVEpisodeToUserCollection, "episodeid", "e3"))) {
            val add = ApiCall(endpoint).addParam(param, id)
            add.executeWithBody("<PersonalData/>")
            assertTrue(add.error, add.isSuccessful())
        }
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.sync(60)
    }

    @After
    fun tearDown() {
        ServerTracker.getInstance().reset()
        lan.stop()
        host.stop()
        TestDatabase.close()
    }

    private fun laidOut(root: View): View {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        return root
    }

    /** Taps the row that shows the title (or the row of the item with the id), once its item is loaded, and waits for its details. */
    private fun tapRow(title: String, id: String? = null): ItemDetailsFragment {
        fun row(): View? = (host.shown() as CollectionFragment).view?.let { root -> host.row(root, title).takeIf { id == null }
            ?: host.views(root, View::class.java).firstOrNull { it.parent is RecyclerView && (it.tag as? app.movies.MediaItem)?.idOnServer == id } }
        host.waitFor { row()?.tag is app.movies.MediaItem }
        row()!!.performClick()
        host.idle()
        val details = host.shown() as ItemDetailsFragment
        host.waitFor { details.currentItem != null }
        return details
    }

    @Test
    fun eachKindOfTitleTappedOrSwipedToShowsItsDetails() {
        // the collection the app starts on, at the root of the back stack (side menu's My collection)
        host.activity.findViewById<View>(R.id.drawer_item_collection).performClick()
        host.idle()
        // the toolbar's back arrow returns from the title to the collection
        tapRow("Alien")
        val toolbar = host.activity.findViewById<Toolbar>(R.id.toolbar)
        host.touch(host.views(toolbar, ImageButton::class.java).first { it.drawable === toolbar.navigationIcon })
        assertTrue("${host.shown()}", host.shown() is CollectionFragment && !host.activity.isFinishing)
        val details = tapRow("Alien")
        assertEquals(ItemType.MOVIE, details.currentItem!!.itemType)
        host.waitFor { host.views(laidOut(details.requireView()), TextView::class.java).any { it.isShown && it.text.toString() == "A crew meets a creature." } }
        // swiping on through the collection (sorted by title) reaches titles of other kinds
        val pager = details.requireView().findViewById<ViewPager>(R.id.item_details_pager)
        for ((title, type) in listOf("Alien DVD" to ItemType.DISC, "Twin Peaks" to ItemType.TV_SERIES)) {
            pager.currentItem = pager.currentItem + 1
            host.waitFor { details.currentItem?.title == title }
            assertEquals(type, details.currentItem!!.itemType)
        }
        // and so does Back
        host.activity.onBackPressed()
        host.idle()
        assertTrue("${host.shown()}", host.shown() is CollectionFragment && !host.activity.isFinishing)
        // the movie collections, from the side menu
        host.activity.findViewById<View>(R.id.drawer_item_movie_collections).performClick()
        host.idle()
        val collectionDetails = tapRow("Alien saga")
        assertEquals(ItemType.MOVIE_COLLECTION, collectionDetails.currentItem!!.itemType)
        assertEquals(ItemType.MOVIE_COLLECTION, ItemDatabase.getItemType("c1").value)
        // its Movies section shows its movie by its title, as the device stores it, and the movie tapped opens its details
        fun movie(): View? = host.views(laidOut(collectionDetails.requireView()), RecyclerView::class.java).firstOrNull { it.id == R.id.covers_flow_recycler_view && it.adapter?.itemCount == 1 }
            ?.let { flow -> host.views(flow, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == "Alien" } }
        host.waitFor { movie() != null }
        assertEquals("c1", ItemDatabase.findMovieCollectionItem("m1")?.idOnServer)
        (movie()!!.parent as View).performClick()
        host.idle()
        val movieDetails = host.shown() as ItemDetailsFragment
        host.waitFor { movieDetails.currentItem?.idOnServer == "m1" && movieDetails.currentItem?.title == "Alien" }
    }

    @Test
    fun moviesAndMovieCollectionsShowTheirTitlesNotTheirSortTitles() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "The Sacrifice", "SortTitle" to "Sacrifice"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "c2", mapOf("Title" to "The Tarkovsky Set", "SortTitle" to "Tarkovsky Set", "MovieIDs" to "m2"), "")
        for ((endpoint, param, id) in listOf(Triple(ApiEndpoint.PostAddMovieToUserCollectionExtended, "movieid", "m2"),
                Triple(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended, "moviecollectionid", "c2"))) {
            assertTrue(ApiCall(endpoint).addParam(param, id).apply { executeWithBody("<PersonalData/>") }.isSuccessful())
        }
        host.sync(60)
        // the row and the details header show the title
        fun header(details: ItemDetailsFragment) = host.views(laidOut(details.requireView()), TextView::class.java).filter { it.id == R.id.title && it.isShown }.map { it.text.toString() }
        val movie = tapRow("The Sacrifice")
        host.waitFor { "The Sacrifice" in header(movie) }
        host.activity.onBackPressed()
        host.idle()
        host.activity.findViewById<View>(R.id.drawer_item_movie_collections).performClick()
        host.idle()
        val collection = tapRow("The Tarkovsky Set")
        host.waitFor { "The Tarkovsky Set" in header(collection) }
        // the sort title stays the one to sort by
        ItemDatabase.database!!.rawQuery("SELECT title, sort_title FROM movie_items WHERE id_on_server = ?", arrayOf("m2")).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("The Sacrifice", "Sacrifice"), listOf(it.getString(0), it.getString(1)))
        }
    }

    /** The details' page of the title shown, laid out. */
    private fun page(details: ItemDetailsFragment) = host.views(laidOut(details.requireView()), View::class.java).first { (it.tag as? app.movies.MediaItem.ItemKey)?.idOnServer == details.currentItem!!.idOnServer }

    /** Only a movie with a trailer shows the Trailer button on its details, and a finger on it plays the trailer; with the remote on, the button reads Play and opens the remote on the player; with the remote off and a home server set, it leaves for the root collection. */
    @Test
    fun trailerButtonPlaysTheTrailerOrOnThePlayer() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Aliens", "SortTitle" to "Aliens", "YoutubeTrailer" to "oHg5SJYRHA0"), "")
        assertTrue(ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m2").apply { executeWithBody("<PersonalData/>") }.isSuccessful())
        host.sync(60)
        fun trailer(details: ItemDetailsFragment): Button? = host.views(page(details), Button::class.java).firstOrNull { it.id == R.id.trailer && it.isShown }
        val alien = tapRow("Alien")
        host.waitFor { host.views(page(alien), TextView::class.java).any { it.isShown && it.text.toString() == "A crew meets a creature." } }
        assertNull(trailer(alien))
        host.activity.onBackPressed()
        host.idle()
        val aliens = tapRow("Aliens")
        host.waitFor { trailer(aliens)?.text == host.activity.getString(R.string.trailer) }
        host.touch(trailer(aliens)!!)
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(YoutubeTrailerPlayerActivity::class.java.name, started?.component?.className)
        assertEquals("oHg5SJYRHA0", started.getStringExtra("YoutubeVideoId"))
        // a Dune player stored as the remote settings store one, and the remote on: a title without a trailer reads Play
        lan.start()
        lan.listenOn(80)
        AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).putString("key_dune_players", "HalliNnEr${LanHostStandIn.HOST}iNnErFull").commit()
        host.activity.onBackPressed()
        host.idle()
        val play = tapRow("Alien")
        host.waitFor { trailer(play)?.text == host.activity.getString(R.string.dune_play) }
        host.touch(trailer(play)!!)
        assertEquals(Screen.REMOTE, (host.shown() as app.ui.Screen).getScreen())
        host.waitFor { ServerTracker.getInstance().getRemote(ServerTracker.getInstance().dunePlayers.single()).state == ConnectionState.CONNECTED_AND_ENABLED }
        host.idle()
        host.fingerOn("Up", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        host.waitFor { lan.keysReceived.isNotEmpty() }
        assertEquals(listOf("EA15BF00"), lan.keysReceived)
        // the remote off, with a home server set: Play still reads so, and its remote leaves for the root collection, which Back leaves
        AppSettings.getPreferences().edit().putBoolean("key_remote_enable", false).putString("whs_host", "localhost").commit()
        host.activity.onBackPressed()
        host.idle()
        host.waitFor { play.currentItem != null && trailer(play)?.text == host.activity.getString(R.string.dune_play) }
        host.touch(trailer(play)!!)
        assertTrue("${host.shown()}", host.shown() is CollectionFragment && host.activity.supportFragmentManager.backStackEntryCount == 0)
        host.activity.onBackPressed()
        assertTrue(host.activity.isFinishing)
    }

    /** A synced movie's and disc's ratings stay their own once their details are opened: their stars read them, the device keeps them, and so does Sort by rating. */
    @Test
    fun openedTitlesKeepTheirRatingAndTheirPlaceSortedByRating() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Harbour", "SortTitle" to "Harbour", "Price" to "8.1"), "")
        host.server.addCatalogueItem(WebServiceStandIn.TITLE, "t3", mapOf("Title" to "Quay", "SortTitle" to "Quay", "Price" to "9.2"), "")
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Docks", "SortTitle" to "Docks", "MovieIDs" to "m2"), "")
        assertTrue(ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m2").apply { executeWithBody("<PersonalData/>") }.isSuccessful())
        assertTrue(ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended).addParam("titleid", "t3").apply { executeWithBody("<PersonalData/>") }.isSuccessful())
        host.sync(60)
        // Overflow > Sort by > Rating: highest first
        val menu = host.activity.findViewById<Toolbar>(R.id.toolbar).menu
        host.waitFor { menu.findItem(R.id.action_bar_btn_overflow_menu) != null }
        menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_sort).performClick()
        host.idle()
        val sorts = host.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, android.widget.ListView::class.java).first()
        var rating: View = host.views(sorts, TextView::class.java).first { it.text.toString() == host.activity.getString(R.string.sort_by_rating) }
        while (!rating.hasOnClickListeners()) rating = rating.parent as View
        host.tap(rating)
        fun order() = host.views(laidOut((host.shown() as CollectionFragment).requireView()), TextView::class.java).map { it.text.toString() }.filter { it == "Quay" || it == "Harbour" }
        host.waitFor { order() == listOf("Quay", "Harbour") }
        for ((title, stars) in listOf("Quay" to "9.2", "Harbour" to "8.1")) {
            val details = tapRow(title)
            fun shown(id: Int) = page(details).findViewById<TextView>(id)
            // the lists count, which the details load with the rating, then the stars' rating
            if (title == "Harbour") host.waitFor { shown(R.id.lists_count)?.text.toString() == String.format(host.activity.getString(R.string.in_X_lists), 1) }
            host.waitFor { shown(R.id.rating_text)?.text.toString() == stars }
            host.activity.onBackPressed()
            host.idle()
            host.waitFor { order() == listOf("Quay", "Harbour") }
        }
        assertEquals(9.2, app.movies.Disc2("t3").apply { loadFieldValues(arrayListOf(app.movies.ItemField.RATING)) }.price, 0.0)
        assertEquals(8.1, app.movies.Movie("m2").apply { loadFieldValues(arrayListOf(app.movies.ItemField.RATING)) }.price, 0.0)
    }

    /** The shown texts of the details' page in order, read as a finger scrolls it from its top. */
    private fun pageTexts(details: ItemDetailsFragment): List<String> {
        val list = page(details).findViewById<RecyclerView>(R.id.item_details_recycler_view)
        val rows = sortedMapOf<Int, List<String>>()
        list.scrollToPosition(0)
        host.idle()
        while (true) {
            for (child in (0 until list.childCount).map(list::getChildAt)) rows[list.getChildAdapterPosition(child)] = host.views(child, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
            if (!list.canScrollVertically(1)) return rows.values.flatten()
            list.scrollBy(0, 400)
            host.idle()
        }
    }

    /** The disc's Count as row reads its count, not its adult parental rating; its extra features read under Extra features, and its media type on its row. */
    @Test
    fun discsCountAsAndExtraFeaturesReadOnTheirRows() {
        host.server.addCatalogueItem(WebServiceStandIn.TITLE, "t3", mapOf("Title" to "Quay", "SortTitle" to "Quay", "CountAs" to "2", "AdultParentalRating" to "5",
            "MediaType" to "Movie", "ExtraFeatures" to "Director's commentary"), "")
        assertTrue(ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended).addParam("titleid", "t3").apply { executeWithBody("<PersonalData/>") }.isSuccessful())
        host.sync(60)
        val details = tapRow("Quay")
        host.waitFor { "Extra features" in pageTexts(details) }
        val texts = pageTexts(details)
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, listOf("Count as", "2")) >= 0)
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, listOf("Extra features", "Director's commentary")) >= 0)
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, listOf("Media type", "Movie")) >= 0)
    }

    /** A long description shows Read more, readable, under its first lines, and a finger on it shows the whole text; a short one shows none. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun longDescriptionShowsWholeOnReadMore() {
        val long = (1..30).joinToString(" ") { "The crew wakes to signal $it." }
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Aliens", "SortTitle" to "Aliens", "Description" to long), "")
        assertTrue(ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m2").apply { executeWithBody("<PersonalData/>") }.isSuccessful())
        host.sync(60)
        // the text's row on the page shown, scrolled to as a finger does on the phone, and the word of the row
        fun scrolledTo(details: ItemDetailsFragment, text: String): TextView? {
            val page = host.views(details.requireView(), View::class.java).first { (it.tag as? app.movies.MediaItem.ItemKey)?.idOnServer == details.currentItem!!.idOnServer }
            val list = page.findViewById<RecyclerView>(R.id.item_details_recycler_view)
            while (true) {
                host.views(list, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == text && (it.parent as View).bottom <= list.height }?.let { return it }
                if (!list.canScrollVertically(1)) return null
                list.scrollBy(0, 400)
                host.idle()
            }
        }
        fun more(text: TextView) = (text.parent as View).findViewById<TextView>(R.id.show_more_button).takeIf { it.isShown && it.text.toString() == host.activity.getString(R.string.read_more) }
        val alien = tapRow("Alien")
        host.waitFor { scrolledTo(alien, "A crew meets a creature.") != null }
        assertNull(more(scrolledTo(alien, "A crew meets a creature.")!!))
        host.activity.onBackPressed()
        host.idle()
        val aliens = tapRow("Aliens")
        host.waitFor { scrolledTo(aliens, long)?.let { more(it) } != null }
        val text = scrolledTo(aliens, long)!!
        val more = more(text)!!
        assertTrue("${more.height}", host.contrastOnControl(more) >= 4.5 && more.height >= 48 * 3)
        host.touch(more)
        assertTrue(text.lineCount > 5 && text.height >= text.layout.height && more(text) == null)
    }

    /** A list's movie with no stored cover, on the list opened from the side menu's Lists, shows its title readably on its placeholder. */
    @Test
    fun listsMovieWithoutACoverShowsItsTitleReadably() {
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Rainy days", "SortTitle" to "Rainy days", "MovieIDs" to "m1"), "")
        host.activity.findViewById<View>(R.id.drawer_item_lists).performClick()
        host.idle()
        val details = tapRow("Rainy days")
        fun title(): TextView? = host.views(laidOut(details.requireView()), TextView::class.java).firstOrNull { it.id == R.id.no_cover_placeholder_title && it.isShown && it.text.toString() == "Alien" }
        host.waitFor { title() != null }
        val contrast = host.contrast(title()!!.currentTextColor, ((title()!!.parent as View).background as android.graphics.drawable.ColorDrawable).color)
        assertTrue("$contrast", contrast >= 3)
    }

    /** Taps the details' row that shows the label and waits until the connected items screen lists the title. */
    private fun connectedItems(details: ItemDetailsFragment, label: String, title: String): RecyclerView {
        fun row(): View? {
            val page = host.views(laidOut(details.requireView()), View::class.java).first { (it.tag as? app.movies.MediaItem.ItemKey)?.idOnServer == details.currentItem!!.idOnServer }
            var view: View = host.views(page, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == label } ?: return null
            while (!view.hasOnClickListeners()) view = view.parent as View
            return view
        }
        host.waitFor { row() != null }
        row()!!.performClick()
        host.idle()
        val connected = host.shown()!!
        assertEquals(Screen.CONNECTED_ITEMS, (connected as app.ui.Screen).getScreen())
        val list = connected.requireView().findViewById<RecyclerView>(R.id.connected_discs_list)
        host.waitFor { list.adapter?.itemCount == 1 && host.views(laidOut(list), TextView::class.java).any { it.text.toString() == title } }
        return list
    }

    @Test
    fun connectedItemsRowOfADiscListsItsMovie() {
        connectedItems(tapRow("Alien DVD"), "1 " + host.activity.getString(R.string.movie), "Alien")
    }

    /** A series disc's TV series, a series' discs and a box set's titles are listed on their rows and open. */
    @Test
    fun connectedItemsRowsOfASeriesItsDiscAndABoxSetListAndOpenThem() {
        // the series' row shows the title of its disc too (the collection's TVSeriesOnDisc setting): the disc's own row is tapped
        val disc = tapRow("Twin Peaks on video", "t2")
        val series = connectedItems(disc, host.activity.getString(R.string.tv_series), "Twin Peaks")
        series.getChildAt(0).performClick()
        host.idle()
        val seriesDetails = host.shown() as ItemDetailsFragment
        host.waitFor { seriesDetails.currentItem?.idOnServer == "s1" }
        connectedItems(seriesDetails, String.format(host.activity.getString(R.string.counted_disc_title), "1"), "Twin Peaks on video")
        repeat(4) { host.activity.onBackPressed(); host.idle() }
        val boxSet = tapRow("Zorro box")
        connectedItems(boxSet, String.format(host.activity.getString(R.string.counted_disc_title), "1"), "Zorro 1").getChildAt(0).performClick()
        host.idle()
        host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem?.idOnServer == "b2" }
    }

    /** A series disc's seasons list the episodes that the disc holds, each with its Disc word. */
    @Test
    fun seasonsOfASeriesDiscListTheEpisodesOnTheDisc() {
        val details = tapRow("Twin Peaks on video", "t2")
        val page = host.views(laidOut(details.requireView()), View::class.java).first { (it.tag as? app.movies.MediaItem.ItemKey)?.idOnServer == "t2" }
        var row: View = host.views(page, TextView::class.java).first { it.isShown && it.text.toString() == "Seasons: 1, episodes: 2" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        host.idle()
        assertEquals(Screen.SEASONS_AND_EPISODES_LIST, (host.shown() as app.ui.Screen).getScreen())
        fun shown(word: String) = host.views(laidOut(host.shown()!!.requireView()), TextView::class.java).filter { it.isShown && it.text.toString() == word }
        host.waitFor { shown("1. Part 1").isNotEmpty() }
        assertEquals("Episodes", host.activity.supportActionBar!!.title)
        assertEquals(listOf(1, 1, 0, 2), listOf("1. Part 1", "2. Part 2", "3. Part 3", host.activity.getString(R.string.disc)).map { shown(it).size })
        assertEquals(mapOf(1 to listOf(1, 2)), app.movies.Disc2("t2").apply { loadFromDatabase() }.episodes.mapValues { it.value.sorted() })
    }

    @Test
    fun collectionNumberSetOnTheDetailsIsPushedStoredAndShown() {
        val details = tapRow("Alien DVD")
        val label = "Collection number"
        // the row of the number on the disc's page (the pager holds its neighbours' pages too)
        fun row(): View? {
            val page = host.views(laidOut(details.requireView()), View::class.java).first { (it.tag as? app.movies.MediaItem.ItemKey)?.idOnServer == "t1" }
            var view: View = host.views(page, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == label } ?: return null
            while (!view.hasOnClickListeners()) view = view.parent as View
            return view
        }
        host.waitFor { row() != null }
        row()!!.performClick()
        host.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.value).setText("7")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor { row()?.let { host.views(it, TextView::class.java).any { text -> text.text.toString() == "7" } } == true }
        assertEquals(7, ItemDatabase.getDiscByRowId(ItemDatabase.findItemRowId(ItemType.DISC, "t1"))!!.crew.collectionNumber)
        assertTrue(host.server.getPersonalData("anna", WebServiceStandIn.TITLE, "t1").contains("<CollectionNumber>7</CollectionNumber>"))
    }

    /** The backdrop that the service finds by the movie's IMDb id shows behind the header. */
    @Test
    fun backdropOfAMovieFoundByItsImdbIdShowsOnItsDetails() {
        ApiCall(ApiEndpoint.UploadFileV2).addParam("filename", "alien-backdrop.jpg").executeWithBody("backdrop")
        assertEquals("tt0078748", app.movies.Movie("m1").apply { loadFieldValues(arrayListOf(app.movies.ItemField.DUMMY_FIELD_REMOTEIDS)) }.remoteIds["IMDB"])
        val details = tapRow("Alien")
        val backdrop = details.requireView().findViewById<ImageView>(R.id.backdrop)
        host.waitFor { backdrop.drawable != null && details.requireView().findViewById<View>(R.id.backdrop_container).visibility == View.VISIBLE }
    }

    @Test
    fun coverTappedOnTheDetailsShowsInTheViewerFromTheStoredMediumSizeFile() {
        val path = DataFolders.getCoverPath("m1", CoverImage.CoverSize.MEDIUM, CoverImage.CoverSide.FRONT)
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val details = tapRow("Alien")
        val cover = host.views(details.requireView(), View::class.java).first { it.id == R.id.front_cover }
        cover.performClick()
        host.idle()
        val viewer = host.shown()!!
        assertEquals(Screen.COVER_VIEWER, (viewer as app.ui.Screen).getScreen())
        val image = viewer.requireView().findViewById<ImageView>(R.id.cover_image_view)
        host.waitFor { image.visibility == View.VISIBLE && image.drawable != null }
        assertEquals(View.GONE, viewer.requireView().findViewById<View>(R.id.loading_placeholder).visibility)
    }
}
