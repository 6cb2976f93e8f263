package parts.collection

import android.app.DatePickerDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionFragment
import app.collection2.MovieGroup
import app.database.ItemDatabase
import app.favorites.FavoritesSync
import app.filter.FilterManager
import app.itemdetails.ItemDetailsFragment
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.PersonalData
import details.CollectionNumberInfo
import details.PersonalDataEditorAdapter
import details.PersonalDataEditorFragment
import groups.GroupsFragment
import standin.WebServiceStandIn
import app.database.ListState
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.detailedlist.CollectionDetailedListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.flow.CollectionFlowView
import dk.alvelor.mymoviesforandroidcore.ui.collection.list.CollectionListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.split.CollectionSplitView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import settings.SettingKey
import app.movies.ListVisibility

/** Through the main activity: the collection screen's views, kinds, search, sort, saved filters and favorites. */
@RunWith(RobolectricTestRunner::class)
class CollectionScreenTest {
    private lateinit var host: ScreenHost
    private val titles = listOf("Alien", "Brazil", "Casablanca")
    private val zone = java.util.TimeZone.getDefault()
    private val psychoNotes = "A secretary on the run with stolen money stops for the night at a lonely motel, whose shy young keeper lives with his mother in the old house on the hill above it; her sister and her lover come looking for her when she is not heard from again"

    @Before
    fun setUp() {
        TestDatabase.open("screen")
        // the favorites lists held in memory follow the fresh database
        FavoritesSync.reloadLists()
        val movies = listOf(Triple("m1", "Brazil", 1985), Triple("m2", "Alien", 1979), Triple("m3", "Casablanca", 1942), Triple("m4", "Psycho", 1960))
        for ((id, title, year) in movies) {
            val movie = Movie(id)
            movie.title = title
            movie.sortTitle = title
            movie.productionYear = year
            if (id == "m1") movie.crew.loan.lentTo = "Bob"
            // Casablanca comes out in five and a half days
            if (id == "m3") movie.countryReleaseDate = System.currentTimeMillis() + 132L * 3600 * 1000
            // Psycho came out on June 16, 1960: before 1970, a time under 0
            if (id == "m4") movie.countryReleaseDate = -301190400000L
            if (id == "m4") movie.crew.notes = psychoNotes
            assertNull(movie.saveToDatabase())
        }
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        // the wall's own setting: titles under the covers
        AppSettings.setShowTitles(true)
        host = ScreenHost().prepare("ann")
        // the rows' upper halves chosen in Settings: the year and the notes
        AppSettings.getPreferences().edit().putString(settings.BoxSetsPreferenceKey.MovieItemUpperRow1.name, "productionYear").putString(settings.BoxSetsPreferenceKey.MovieItemUpperRow2.name, "notes").commit()
        host.launch()
        // the online collection holds the same titles
        for ((id, title, year) in movies) {
            host.server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title, "ProductionYear" to "$year"), "")
            val personalData = PersonalData()
            if (id == "m1") personalData.loan.lentTo = "Bob"
            val add = ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", id)
            add.executeWithBody(personalData.toXml(id, ItemType.MOVIE))
            assertTrue(add.error, add.isSuccessful())
        }
    }

    @After
    fun tearDown() {
        // the app-wide filter and session flags outlive the test's activity
        FilterManager.resetCurrentFilter()
        AppSettings.shouldReloadOnFavoritesChange()
        host.stop()
        java.util.TimeZone.setDefault(zone)
    }

    private fun laidOut(root: View): View {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return root
    }

    private fun shownTexts(root: View): List<String> =
        host.views(laidOut(root), TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    private fun collectionView(): View =
        (host.shown() as CollectionFragment).requireView().findViewById<ViewGroup>(R.id.collection_view_container).getChildAt(0)

    /** The stored titles shown in the rows of the collection view, in their order. */
    private fun shownTitles(): List<String> = shownTexts(collectionView()).filter { it in titles }

    /** The titles bound to the view's rows, also where covers stand in for them. */
    private fun boundTitles(): Set<String> = host.views(laidOut(collectionView()), TextView::class.java).map { it.text.toString() }.toSet()

    /** Waits for the condition; a time-out names the shown screen and what describe() gives. */
    private fun waitFor(describe: () -> Any?, condition: () -> Boolean) = try {
        host.waitFor(condition = condition)
    } catch (e: IllegalStateException) {
        throw AssertionError("${host.shown()?.javaClass?.simpleName}: ${describe()}")
    }

    private fun tap(view: View) {
        var clickable: View = view
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()
        host.idle()
    }

    private fun tapText(root: View, text: String) = tap(host.views(laidOut(root), TextView::class.java).first { it.text.toString() == text })

    /** Taps the row of a list whose texts include the text (rows are bound off screen too). */
    private fun tapRow(list: ListView, text: String) {
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            host.views(row, TextView::class.java).firstOrNull { it.text.toString() == text }?.let { tap(it); return }
        }
        throw AssertionError("no row $text")
    }

    private fun toolbarItem(id: Int) {
        val menu = host.activity.findViewById<Toolbar>(R.id.toolbar).menu
        // the screen's menu is built when the activity asks for it again
        if (menu.findItem(id) == null) host.activity.invalidateOptionsMenu()
        waitFor({ (0 until menu.size()).map { menu.getItem(it).title } }) { menu.findItem(id) != null }
        menu.performIdentifierAction(id, 0)
        host.idle()
    }

    /** Opens the screen's overflow popup and taps one of its entries. */
    private fun overflow(id: Int) {
        toolbarItem(R.id.action_bar_btn_overflow_menu)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
        host.idle()
    }

    private fun openCollection() {
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        waitFor({ shownTexts(collectionView()) }) { shownTitles() == titles }
    }

    private fun waitForView(type: Class<out View>, shown: Set<String>) =
        waitFor({ "${collectionView().javaClass.simpleName} ${boundTitles()}" }) { type.isInstance(collectionView()) && boundTitles().containsAll(shown) }

    /** Long-clicks the row of the title, as the user selects it. */
    private fun select(title: String) {
        var row: View = host.views(laidOut(collectionView()), TextView::class.java).first { it.text.toString() == title }
        while (row.parent !is RecyclerView) row = row.parent as View
        // rows take clicks once their item is loaded
        waitFor({ row.tag }) { row.tag is app.movies.MediaItem }
        row.performLongClick()
        host.idle()
    }

    /** Taps the group's row on the groups screen. */
    private fun pickGroup(group: MovieGroup) {
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown() is GroupsFragment }
        val list = laidOut(host.shown()!!.requireView())
        host.views(list, View::class.java).first { it.tag == group }.performClick()
        host.idle()
    }

    /** The lent Brazil's row says Lent and Casablanca's the days to its release; the others show neither. Casablanca's release date, its separator and Unrated read on one line; Psycho's row shows its release date. */
    private fun waitForLabelsOnRows() {
        val labels = { title: String -> host.views(host.row(collectionView(), title)!!, TextView::class.java).filter { it.isShown }.map { it.text.toString() } }
        val lent = host.activity.getString(R.string.lent)
        waitFor({ titles.map { labels(it) } }) { labels("Brazil").contains(lent) && labels("Casablanca").contains("6") && titles.flatMap { labels(it) }.count { it == lent || it == "6" } == 2 }
        val (date, rating) = listOf(R.id.lower_row_1, R.id.lower_row_2).map { host.row(collectionView(), "Casablanca")!!.findViewById<TextView>(it) }
        val (at1, at2) = listOf(date, rating).map { IntArray(2).also { at -> it.getLocationInWindow(at) } }
        assertTrue("${date.text}|${rating.text} at ${at1.toList()} ${at2.toList()}", date.text.endsWith(", ") && rating.text.toString() == "Unrated" && date.lineCount == 1 && at2[1] == at1[1] && at2[0] >= at1[0] + date.width)
        waitFor({ labels("Psycho") }) { labels("Psycho").any { it.startsWith("June 16, 1960") } }
        // a long second half (Psycho's notes) leaves its first (the year) whole beside it
        val (year, notes) = listOf(R.id.upper_row_1, R.id.upper_row_2).map { host.row(collectionView(), "Psycho")!!.findViewById<TextView>(it) }
        assertTrue("${year.text}|${notes.text} ${year.width}", year.text.startsWith("1960") && notes.text.toString() == psychoNotes && year.lineCount == 1 && year.width >= year.paint.measureText(year.text.toString()))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the rows' halves measured as drawn
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp") // a phone showing every row
    fun eachViewModeChosenOnTheScreenShowsTheStoredTitles() {
        // Psycho's day read on a device in Copenhagen
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Copenhagen"))
        openCollection()
        // the loaded rows' other texts: no release date (but Casablanca's and Psycho's) nor parental rating stored
        waitFor({ shownTexts(collectionView()) }) { shownTexts(collectionView()).count { it == "Unrated" } == 4 }
        val rowTexts = shownTexts(collectionView())
        assertTrue(rowTexts.toString(), rowTexts.contains("1942") && rowTexts.none { it.contains("1969") || it.contains("parentalRatingValue") })
        waitForLabelsOnRows()

        // phone: the overflow's change view toggles list and wall; turning the phone shows the titles flow
        overflow(R.id.menu_item_change_view)
        waitForView(CollectionWallView::class.java, titles.toSet())
        host.turn("+land")
        waitForView(CollectionFlowView::class.java, titles.toSet())

        // tablet: the action bar's change view steps through list, big list, split screen and wall
        host.turn("sw600dp-w800dp-h1280dp-port")
        waitForView(CollectionWallView::class.java, titles.toSet())
        for ((mode, view) in listOf(AppSettings.ListViewMode.LIST to CollectionListView::class.java,
                AppSettings.ListViewMode.TABLET_BIG_LIST to CollectionListView::class.java,
                AppSettings.ListViewMode.TABLET_SPLIT_SCREEN to CollectionSplitView::class.java)) {
            // the view changes once no load is pending
            waitFor({ ItemDatabase.hasDataSource() }) { !ItemDatabase.hasDataSource() }
            toolbarItem(R.id.action_bar_btn_change_view)
            assertEquals(mode, AppSettings.getViewMode(ListState.CollectionKind.REGULAR_COLLECTION))
            // the split screen shows covers only: one per stored title
            if (mode == AppSettings.ListViewMode.TABLET_SPLIT_SCREEN) waitFor({ collectionView() }) {
                collectionView() is CollectionSplitView && host.views(collectionView(), RecyclerView::class.java).any { it.adapter?.itemCount == titles.size + 1 }
            } else {
                waitForView(view, titles.toSet())
                waitForLabelsOnRows()
            }
        }
    }

    /** Contrast ratio of the text's colour to the nearest opaque colour drawn behind it (the window's at the latest). */
    private fun contrast(text: TextView): Double {
        var view: View? = text
        var behind: Int? = null
        while (behind == null && view != null) {
            behind = (view.background as? android.graphics.drawable.ColorDrawable)?.color?.takeIf { android.graphics.Color.alpha(it) == 255 }
            view = view.parent as? View
        }
        return host.contrast(text.currentTextColor, behind!!)
    }

    /** The shown texts below root that read at less than 3:1. */
    private fun faint(root: View) = host.views(laidOut(root), TextView::class.java).filter { it.isShown && it.text.isNotEmpty() && contrast(it) < 3 }.map { it.text }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the highlighted row measured as drawn
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's bar
    fun rowsAndSideMenuTextsStandOutFromTheirBackgroundInBothThemes() {
        for (theme in listOf(AppSettings.ThemeMode.BLACK, AppSettings.ThemeMode.WHITE)) {
            AppSettings.setThemeMode(theme)
            host.restart()
            openCollection()
            // the red Out on the search hit of the lent Brazil reads at 4.5:1
            host.fingerOn(host.activity.getString(R.string.menu_Search), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
            host.searchInToolbar("bra")
            val results = (host.shown() as CollectionFragment).requireView().findViewById<RecyclerView>(R.id.search_result_recycler_view)
            val out = { host.views(laidOut(results), TextView::class.java).singleOrNull { it.isShown && it.text.toString() == host.activity.getString(R.string.out) } }
            waitFor({ shownTexts(results) }) { results.isShown && out() != null }
            assertTrue("$theme ${host.contrastOnControl(out()!!)}", host.contrastOnControl(out()!!) >= 4.5)
            host.restart()
            openCollection()
            // so does Lent on the lent Brazil's row, on the window's background
            waitForLabelsOnRows()
            val lent = host.views(host.row(collectionView(), "Brazil")!!, TextView::class.java).single { it.isShown && it.text.toString() == host.activity.getString(R.string.lent) }
            assertTrue("$theme Lent ${host.contrastOnControl(lent)}", host.contrastOnControl(lent) >= 4.5)
            openSideMenu()
            val faint = faint(collectionView()) + faint(host.activity.findViewById(R.id.drawer))
            assertTrue(faint.toString(), faint.isEmpty())
            // so does the count on the side menu's highlighted row
            val count = host.activity.findViewById<TextView>(R.id.drawer_item_collection_counter)
            assertTrue("$theme ${host.contrastOnControl(count)}", (count.parent as View).isSelected && count.text.isNotEmpty() && host.contrastOnControl(count) >= 4.5)
            // the avatar stands out from the side menu's header
            assertEquals(emptyList<String>(), host.faintOnToolbar(host.activity.findViewById(R.id.edit_profile_button)))
        }
    }

    /** Opens the overflow: its words read on the popup, and the entries given, and no others, show their active state apart from the plain ones. */
    private fun assertOverflowReadsWithActive(vararg active: Int) {
        toolbarItem(R.id.action_bar_btn_overflow_menu)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals(emptyList<CharSequence>(), faint(popup.contentView))
        val plain = popup.contentView.findViewById<TextView>(R.id.menu_item_sort).currentTextColor
        val marked = host.views(popup.contentView, TextView::class.java).filter { it.isShown && it.currentTextColor != plain }
        assertEquals(active.map { host.activity.resources.getResourceEntryName(it) }, marked.map { host.activity.resources.getResourceEntryName(it.id) })
        popup.dismiss()
    }

    /** Opens the groups screen from the overflow: its rows read, the group shown among them, and the group is picked. */
    private fun pickGroupReadably(group: MovieGroup) {
        overflow(R.id.menu_item_groups)
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown() is GroupsFragment }
        assertEquals(emptyList<CharSequence>(), faint(host.shown()!!.requireView()))
        pickGroup(group)
        waitFor({ host.shown() }) { host.shown() is CollectionFragment }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the toolbar measured as drawn
    fun overflowEntriesInTheirActiveStateStandOutAndReadInBothThemes() {
        openCollection()
        // the toolbar's title, icons and their words read on the bar
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        // at the start every group shows: "All groups" is active
        assertOverflowReadsWithActive(R.id.menu_item_groups)
        pickGroupReadably(MovieGroup.WISHED)
        assertOverflowReadsWithActive(R.id.menu_item_groups)
        overflow(R.id.menu_item_favorites)
        assertOverflowReadsWithActive(R.id.menu_item_groups, R.id.menu_item_favorites)
        // a quick filter of the lent titles
        overflow(R.id.menu_item_filters)
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_list), host.activity.getString(R.string.quick_filter))
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown()?.javaClass?.simpleName == "EditCollectionFilterFragment" }
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_property_list), host.activity.getString(R.string.filter_loaned_out))
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown()?.javaClass?.simpleName == "CollectionFilterPropertyFragment" }
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_properties_list), host.activity.getString(R.string.yes))
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown()?.javaClass?.simpleName == "EditCollectionFilterFragment" }
        toolbarItem(R.id.action_bar_btn_done)
        waitFor({ host.shown() }) { host.shown() is CollectionFragment }
        assertOverflowReadsWithActive(R.id.menu_item_groups, R.id.menu_item_favorites, R.id.menu_item_filters)

        // the same in the White theme
        AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE)
        host.restart()
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        assertOverflowReadsWithActive(R.id.menu_item_groups, R.id.menu_item_favorites, R.id.menu_item_filters)
        pickGroupReadably(MovieGroup.DUMMY_ALL)
        assertOverflowReadsWithActive(R.id.menu_item_groups, R.id.menu_item_favorites, R.id.menu_item_filters)
    }

    @Test
    fun theToolbarsSideMenuButtonOpensTheSideMenuAfterBackFromAddByTitle() {
        assertNull(ItemDatabase.enqueueItems(listOf(Movie("m9").apply { title = "Heat" }), null, null, null))
        openCollection()
        // Add by title locks the side menu on its screen; Back to the collection frees it again
        addThen(R.id.left_floating_button, "SearchItemFragment")
        openSideMenu()
        tap(host.activity.findViewById(R.id.drawer_item_title_add_queue))
        waitFor({ host.shown() }) { host.shown()?.javaClass?.simpleName == "AddingQueueFragment" }
    }

    /** The side menu opened with the toolbar's button; the slide goes on as the screen's frames are drawn. */
    private fun openSideMenu(): DrawerLayout {
        val toolbar = host.activity.findViewById<Toolbar>(R.id.toolbar)
        host.touch(host.views(toolbar, ImageButton::class.java).first { it.drawable === toolbar.navigationIcon })
        val drawer = host.activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        waitFor({ drawer.getDrawerLockMode(GravityCompat.START) }) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        return drawer
    }

    /** The side menu opened and closed again with Back. */
    private fun openAndCloseSideMenu() {
        val drawer = openSideMenu()
        host.activity.onBackPressed()
        waitFor({ drawer.isDrawerOpen(GravityCompat.START) }) { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
    }

    /** Add tapped, then the button it brings out, each at its centre: a button hidden or lying under Add is missed. */
    private fun addThen(button: Int, screen: String) {
        host.touch(host.activity.findViewById(R.id.main_floating_button))
        host.touch(host.activity.findViewById(button))
        waitFor({ host.shown() }) { host.shown()?.javaClass?.simpleName == screen }
        host.activity.onBackPressed()
        waitFor({ host.shown() }) { host.shown() is CollectionFragment }
    }

    @Test
    fun addBringsOutSearchAndScanAfterASyncTheSideMenuAndBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        host.sync()
        openCollection()
        addThen(R.id.top_floating_button, "BarcodeScannerFragment")
        addThen(R.id.left_floating_button, "SearchItemFragment")
        openAndCloseSideMenu()
        // a second tap on Add folds them
        val buttons = listOf(R.id.left_floating_button, R.id.top_floating_button).map { host.activity.findViewById<View>(it) }
        host.touch(host.activity.findViewById(R.id.main_floating_button))
        assertTrue(buttons.all { it.isShown })
        // the side menu, opened over them, folds them as it closes
        openAndCloseSideMenu()
        waitFor({ buttons.map { it.isShown } }) { buttons.none { it.isShown } }
        host.touch(host.activity.findViewById(R.id.main_floating_button))
        assertTrue(buttons.all { it.isShown })
        host.touch(host.activity.findViewById(R.id.main_floating_button))
        assertTrue(buttons.none { it.isShown })
        addThen(R.id.left_floating_button, "SearchItemFragment")
        // on Lists, Search finds lists and the other button creates one
        tap(host.activity.findViewById(R.id.drawer_item_lists))
        openAndCloseSideMenu()
        addThen(R.id.left_floating_button, "SearchListFragment")
        addThen(R.id.top_floating_button, "CreateListFragment")
    }

    @Test
    fun movieCollectionsAndListsOpenedFromTheDrawerShowTheirItems() {
        assertNull(MovieCollectionItem("c1").apply { title = "Alien Quadrilogy"; sortTitle = title; childMovies.add(Movie("m2")) }.saveToDatabase())
        assertNull(TitleListItem("l1").apply { title = "Noir nights"; sortTitle = title; childMovies.add(Movie("m3")) }.saveToDatabase())
        // the kinds are loaded again, as after the sync that brings the titles
        ListState.load(false, ListState.CollectionKind.MOVIE_COLLECTIONS)
        ListState.load(false, ListState.CollectionKind.LISTS)
        openCollection()
        tap(host.activity.findViewById(R.id.drawer_item_movie_collections))
        waitForView(View::class.java, setOf("Alien Quadrilogy"))

        tap(host.activity.findViewById(R.id.drawer_item_lists))
        waitForView(CollectionDetailedListView::class.java, emptySet())
        // the lists kind starts on the discover lists; the user picks all of their own lists
        tap(collectionView().findViewById(R.id.lists_collection_button))
        tap(collectionView().findViewById(R.id.all_lists_button))
        waitFor({ shownTexts(collectionView()) }) { shownTexts(collectionView()).contains("Noir nights") }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the toolbar measured as drawn
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's bar
    fun searchInTheToolbarNarrowsTheRows() {
        AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE)
        host.restart()
        openCollection()
        val searchView = host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bar_btn_search).actionView as SearchView
        // the folded search says its word, readable on the bar, and a finger on the word opens the field
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        host.fingerOn(host.activity.getString(R.string.menu_Search), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        assertEquals(false, searchView.isIconified)
        // the field's hint, whole beside Close and Settings, then the typed query, read on the bar of the White theme
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        val hint = host.views(host.activity.findViewById(R.id.toolbar), android.widget.EditText::class.java).first().currentHintTextColor
        assertTrue(host.contrast(hint, app.ui.ThemeUtils.getThemeColor(host.activity, R.attr.toolbarColor)) >= 4.5)
        host.searchInToolbar("ali")
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        val results = (host.shown() as CollectionFragment).requireView().findViewById<RecyclerView>(R.id.search_result_recycler_view)
        waitFor({ shownTexts(results) }) { results.isShown && shownTexts(results).any { it == "Alien" } }
        assertEquals(listOf("Alien"), shownTexts(results).filter { it in titles })
        // the field's placeholder close button says its word, and a finger on the word empties the field
        host.fingerOn(host.activity.getString(R.string.close), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        assertEquals("", searchView.query.toString())
        // a result opens its own details, also when it is not the collection's first title
        host.searchInToolbar("casa")
        waitFor({ shownTexts(results) }) { shownTexts(results).filter { it in titles } == listOf("Casablanca") }
        assertEquals("Casablanca", openedTitle(host.row(results, "Casablanca")!!))
    }

    /** Taps the view, as the user taps a title, and gives the title of the details page it opens. */
    private fun openedTitle(view: View): String? {
        view.performClick()
        host.idle()
        val details = host.shown() as ItemDetailsFragment
        waitFor({ details.currentItem }) { details.currentItem != null }
        return details.currentItem!!.title
    }

    /** Opens a title and goes Back, drags the fresh covers on two screens, holds still, drags back and at once, before its cover loads, taps a tile new to the drag that now shows another title: that title and the one the details page opens. */
    private fun coverTappedRightAfterADrag(): Pair<String, String?> {
        val covers = { collectionView().findViewById<RecyclerView>(R.id.recycler_view) }
        val shown = { (0 until covers().childCount).map { covers().getChildAt(it) }.filter { it.findViewById<View>(R.id.title) != null }.associateWith { it.findViewById<TextView>(R.id.title).text.toString() } }
        waitFor({ shown().keys.map { it.tag } }) { shown().keys.all { it.tag is MediaItem } }
        openedTitle(shown().keys.first())
        host.activity.onBackPressed()
        host.idle()
        waitFor({ shown().keys.map { it.tag } }) { shown().keys.all { it.tag is MediaItem } }
        val before = shown()
        repeat(8) { covers().scrollBy(covers().width / 4, covers().height / 4) }
        // the covers dragged in render while the finger holds still, and a drag back hands their tiles on before those renders reach the screen
        val dragged = shown()
        val reboundAgain = { shown().entries.firstOrNull { (view, title) -> view !in before && dragged[view].let { it != null && it != title } } }
        Thread.sleep(1000)
        var rendered = false
        android.os.Handler(android.os.Looper.getMainLooper()).post { rendered = true }
        for (step in 1..40) if (reboundAgain() == null) covers().scrollBy(-covers().width / 4, -covers().height / 4)
        while (!rendered) shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        val (cover, title) = reboundAgain()!!
        return title to openedTitle(cover)
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone-sized screen
    fun aCoverTappedRightAfterADragInTheWallAndTheLandscapeTitlesFlowOpensItsOwnTitle() {
        // A collection long enough that a drag hands covers over to titles further on
        for ((i, title) in listOf("Amadeus", "Chinatown", "Dune", "Eraserhead", "Fargo", "Gandhi", "Heat", "Ikiru", "Jaws", "Kes", "Laura",
                "Network", "Oldboy", "Patton", "Rope", "Solaris", "Tootsie", "Vertigo", "Witness", "Yojimbo", "Zelig").withIndex()) {
            host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "d$i", mapOf("Title" to title, "SortTitle" to title), "")
            val add = ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "d$i")
            add.executeWithBody(PersonalData().toXml("d$i", ItemType.MOVIE))
            assertTrue(add.error, add.isSuccessful())
        }
        host.sync()
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.WALL)
        openCollection()
        coverTappedRightAfterADrag().let { (title, opened) -> assertEquals(title, opened) }
        host.activity.onBackPressed()
        host.idle()
        host.turn("+land")
        waitForView(CollectionFlowView::class.java, titles.toSet())
        coverTappedRightAfterADrag().let { (title, opened) -> assertEquals(title, opened) }
    }

    @Test
    fun aCoverTappedInTheTabletSplitViewShowsItsDetailsBeside() {
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.TABLET_SPLIT_SCREEN)
        host.turn("sw600dp-w800dp-h1280dp-port")
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        // the second cover: the pane starts on the first title
        val cover = { host.views(laidOut(collectionView()), View::class.java).firstOrNull { (it.tag as? MediaItem.ItemKey)?.idOnServer == "m1" } }
        waitFor({ collectionView() }) { collectionView() is CollectionSplitView && cover() != null }
        cover()!!.performClick()
        host.idle()
        val pane = collectionView().findViewById<ViewGroup>(R.id.item_details_container)
        waitFor({ shownTexts(pane) }) { pane.childCount == 1 && pane.getChildAt(0).tag == "m1" && "Brazil" in shownTexts(pane) }
    }

    @Test
    fun sortChosenFromTheSortMenuReordersTheRows() {
        openCollection()
        overflow(R.id.menu_item_sort)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        tapRow(host.views(dialog.window!!.decorView, ListView::class.java).first(), host.activity.getString(R.string.sort_by_production_year))
        // production year sorts newest first
        host.waitFor { shownTitles() == listOf("Brazil", "Alien", "Casablanca") }
    }

    /** Filters > Create filter, the criterion's row, then its Yes: the edit screen again. */
    private fun createFilterWithYes(criterion: Int) {
        overflow(R.id.menu_item_filters)
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_list), host.activity.getString(R.string.create_filter))
        waitFor({ shownTexts(host.shown()!!.requireView()) }) { host.shown()?.javaClass?.simpleName == "EditCollectionFilterFragment" }
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_property_list), host.activity.getString(criterion))
        waitFor({ shownTexts(host.shown()!!.requireView()) }) { host.shown()?.javaClass?.simpleName == "CollectionFilterPropertyFragment" }
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_properties_list), host.activity.getString(R.string.yes))
        waitFor({ shownTexts(host.shown()!!.requireView()) }) { host.shown()?.javaClass?.simpleName == "EditCollectionFilterFragment" }
    }

    @Test
    fun savedFilterMadeOnTheFilterScreensLimitsTheRows() {
        // collection changes go on while the app's copy is current
        host.sync()
        openCollection()
        createFilterWithYes(R.string.filter_loaned_out)
        // offered in the side menu too
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_property_list), host.activity.getString(R.string.make_available_in_menu))
        toolbarItem(R.id.action_bar_btn_done)
        // the saved filter is the current one: only the lent title is shown
        waitFor({ host.shown()?.view?.let { shownTexts(it) } }) { host.shown() is CollectionFragment && shownTitles() == listOf("Brazil") }
        // the side menu, opened next, offers its row with no restart
        val drawerRows = { host.views(host.activity.findViewById(R.id.drawer_layout), View::class.java).filter { it.id == R.id.drawer_item_collection } }
        openSideMenu()
        assertEquals(1, drawerRows().count { it.tag != null })

        // the next start: the side menu's "My collection" shows every title, its filter shortcut the lent one again
        host.restart()
        tap(drawerRows().first { it.tag == null })
        waitFor({ shownTitles() }) { shownTitles() == titles }
        tap(drawerRows().first { it.tag != null })
        waitFor({ shownTitles() }) { shownTitles() == listOf("Brazil") }
        assertEquals(1, FilterManager.getEnabledFilters().size)

        // the filter list offers Delete on the saved filter alone, once Edit is tapped, and it deletes it
        overflow(R.id.menu_item_filters)
        val deletes = { host.views(laidOut(host.shown()!!.requireView()), TextView::class.java).filter { it.isShown && it.id == R.id.delete_button } }
        assertEquals(0, deletes().size)
        toolbarItem(R.id.action_bar_btn_edit)
        waitFor({ shownTexts(host.shown()!!.requireView()) }) { deletes().isNotEmpty() }
        tap(deletes().single { (it.parent as View).findViewById<TextView>(R.id.title).text == "Loaned out: Yes" })
        // it asks about deleting the filter, by its name
        assertEquals(listOf("Delete", "Loaned out: Yes?"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).let { listOf(it.title.toString(), it.message.toString()) })
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(0, FilterManager.getEnabledFilters().size)
        // back on the collection, the side menu has no row for it
        host.waitFor { if (host.shown() !is CollectionFragment) host.activity.onBackPressed(); host.shown() is CollectionFragment }
        openSideMenu()
        assertEquals(0, drawerRows().count { it.tag != null })
    }

    @Test
    fun savedFilterEditedFromTheFilterListStaysApplied() {
        host.sync()
        openCollection()
        createFilterWithYes(R.string.filter_loaned_out)
        toolbarItem(R.id.action_bar_btn_done)
        waitFor({ host.shown()?.view?.let { shownTexts(it) } }) { host.shown() is CollectionFragment && shownTitles() == listOf("Brazil") }
        // Filters, Edit, the filter's row, then Done on its edit screen: back on the filter list
        overflow(R.id.menu_item_filters)
        toolbarItem(R.id.action_bar_btn_edit)
        val row = { host.views(laidOut(host.shown()!!.requireView()), TextView::class.java).firstOrNull { it.isShown && it.id == R.id.title && it.text.toString() == "Loaned out: Yes" } }
        waitFor({ shownTexts(host.shown()!!.requireView()) }) { host.views(laidOut(host.shown()!!.requireView()), View::class.java).any { it.isShown && it.id == R.id.delete_button } && row() != null }
        tap(row()!!)
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown()?.javaClass?.simpleName == "EditCollectionFilterFragment" }
        toolbarItem(R.id.action_bar_btn_done)
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown()?.javaClass?.simpleName == "CollectionFilterListFragment" }
        // back on the collection, the filter still limits the rows
        host.waitFor { if (host.shown() !is CollectionFragment) host.activity.onBackPressed(); host.shown() is CollectionFragment }
        waitFor({ shownTitles() }) { shownTitles() == listOf("Brazil") }
    }

    @Test
    fun filterThatLeavesNoTitleSaysSoAndResets() {
        host.sync()
        openCollection()
        createFilterWithYes(R.string.is_3D)
        toolbarItem(R.id.action_bar_btn_done)
        // no movie is 3D: the screen tells of the filter, not of an empty collection, and offers to reset it
        val reset = { laidOut(collectionView()).findViewById<TextView>(R.id.reset_filter_button) }
        waitFor({ shownTexts(collectionView()) }) { host.shown() is CollectionFragment && shownTitles().isEmpty() && reset().isShown && reset().height > 0 }
        assertFalse(shownTexts(collectionView()).contains(host.activity.getString(R.string.no_titles_loaded_on_device)))
        // the side menu counts the whole collection, then in brackets the titles the filter shows; so does every count a sync shows
        val counter = host.activity.findViewById<TextView>(R.id.drawer_item_collection_counter)
        openSideMenu()
        val shown = mutableSetOf(counter.text.toString())
        counter.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { shown.add(s.toString()) }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        host.sync()
        assertEquals(setOf("4 (0)"), shown)
        tap(reset())
        waitFor({ shownTitles() }) { shownTitles() == titles }
    }

    @Test
    fun notesFilterReopenedAndDoneAgainKeepsItsText() {
        openCollection()
        overflow(R.id.menu_item_filters)
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_list), host.activity.getString(R.string.quick_filter))
        val notes = {
            tapRow(host.shown()!!.requireView().findViewById(R.id.filter_property_list), host.activity.getString(R.string.notes))
            waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown()?.javaClass?.simpleName == "CollectionFilterPropertyFragment" }
            host.shown()!!.requireView().findViewById<TextView>(R.id.edit_text_property)
        }
        notes().text = "motel"
        toolbarItem(R.id.action_bar_btn_done)
        // opened again, the notes show the text, and Done keeps it
        assertEquals("motel", notes().text.toString())
        toolbarItem(R.id.action_bar_btn_done)
        toolbarItem(R.id.action_bar_btn_done)
        waitFor({ shownTexts(collectionView()) }) { host.shown() is CollectionFragment && "Psycho" in shownTexts(collectionView()) && shownTitles().isEmpty() }
    }

    @Test
    fun releaseDatePickedAsFromAndToKeepsTheTitleOfThatDayWestOfUtc() {
        // Psycho's release date, June 16, 1960, is kept as its UTC midnight; the phone is in New York
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
        openCollection()
        overflow(R.id.menu_item_filters)
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_list), host.activity.getString(R.string.quick_filter))
        tapRow(host.shown()!!.requireView().findViewById(R.id.filter_property_list), host.activity.getString(R.string.details_release_date))
        for (bound in listOf(R.string.start_date, R.string.end_date)) {
            tapRow(host.shown()!!.requireView().findViewById(R.id.filter_properties_list), host.activity.getString(bound))
            (ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog).apply { datePicker.updateDate(1960, 5, 16); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        }
        toolbarItem(R.id.action_bar_btn_done)
        toolbarItem(R.id.action_bar_btn_done)
        waitFor({ shownTexts(collectionView()) }) { host.shown() is CollectionFragment && "Psycho" in shownTexts(collectionView()) && shownTitles().isEmpty() }
    }

    @Test
    fun selectedTitlesShownAloneUntilBackIsPressed() {
        openCollection()
        select("Alien")
        select("Casablanca")
        // the arrow that ends the choice says its word
        assertEquals(host.activity.getString(R.string.close), host.activity.findViewById<Toolbar>(R.id.toolbar).navigationContentDescription)
        // The chosen rows show their mark, drawn on the row, and the other row none
        val marked = { titles.filter { host.row(collectionView(), it)!!.findViewById<android.widget.ImageView>(R.id.selection_mark).run { isShown && width > 0 && drawable != null } } }
        waitFor(marked) { marked() == listOf("Alien", "Casablanca") }
        overflow(R.id.menu_item_show_selected_only)
        waitFor({ shownTitles() }) { shownTitles() == listOf("Alien", "Casablanca") }
        // back ends the selection, and the app stays open
        host.activity.onBackPressed()
        host.idle()
        assertTrue(!host.activity.isFinishing && ItemDatabase.getCollectionSettings()!!.getSelectedCount() == 0)
        waitFor({ shownTitles() }) { shownTitles() == titles }
        waitFor(marked) { marked().isEmpty() }
    }

    @Test
    fun showCollectionAfterShowSelectedOnlyShowsEveryTitleAgain() {
        openCollection()
        select("Alien")
        select("Casablanca")
        overflow(R.id.menu_item_show_selected_only)
        waitFor({ shownTitles() }) { shownTitles() == listOf("Alien", "Casablanca") }
        overflow(R.id.menu_item_show_collection)
        waitFor({ shownTitles() }) { shownTitles() == titles }
        assertEquals(host.activity.getString(R.string.tab_collection), host.activity.supportActionBar!!.title)
    }

    @Test
    fun listsInTheListViewModeShowTheUsersLists() {
        assertNull(TitleListItem("l1").apply { title = "Noir nights"; sortTitle = title; likes = 2; childMovies.add(Movie("m3")) }.saveToDatabase())
        // the user's earlier choices: the list view, and all of their own lists
        AppSettings.setViewMode(ListState.CollectionKind.LISTS, AppSettings.ListViewMode.LIST)
        AppSettings.getPreferences().edit().putString(SettingKey.DisplayedTitleListType.name, ListVisibility.ALL.name).commit()
        openCollection()
        tap(host.activity.findViewById(R.id.drawer_item_lists))
        waitForView(CollectionListView::class.java, setOf("Noir nights"))
        // The row counts the list's likes in words
        waitFor({ shownTexts(collectionView()) }) { "2 likes" in shownTexts(collectionView()) }
        // a list found by the toolbar's search says how many movies it holds
        host.fingerOn(host.activity.getString(R.string.menu_Search), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        host.searchInToolbar("noir")
        val results = (host.shown() as CollectionFragment).requireView().findViewById<RecyclerView>(R.id.search_result_recycler_view)
        waitFor({ shownTexts(results) }) { results.isShown && "One movie" in shownTexts(results) }
        // The count stands apart from the owner's name before it
        val (owner, count) = listOf(R.id.owner_username, R.id.info1).map { host.row(results, "Noir nights")!!.findViewById<TextView>(it) }
        assertTrue(count.left + count.totalPaddingLeft > owner.right)
    }

    @Test
    fun discsSeriesAndListsOfTheOnlineCollectionShowTheirTitles() {
        // another device adds titles whose sort titles differ from their titles
        val added = listOf(Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", WebServiceStandIn.TITLE),
            Triple(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended, "seriesid", WebServiceStandIn.SERIE),
            Triple(ApiEndpoint.PostAddListToUserCollectionExtended, "listid", WebServiceStandIn.LIST))
        for ((endpoint, param, kind) in added) {
            host.server.addCatalogueItem(kind, "${kind}1", mapOf("Title" to "The $kind", "SortTitle" to "$kind, The", "MovieIDs" to "m1", "CreatorId" to "ann"), "")
            val add = ApiCall(endpoint).addParam(param, "${kind}1")
            add.executeWithBody("<PersonalData/>")
            assertTrue(add.error, add.isSuccessful())
        }
        host.sync()
        openCollection()
        waitFor({ boundTitles() }) { boundTitles().containsAll(setOf("The ${WebServiceStandIn.TITLE}", "The ${WebServiceStandIn.SERIE}")) }
        for ((table, kind) in listOf("disc_items" to WebServiceStandIn.TITLE, "serie_items" to WebServiceStandIn.SERIE, "list_items" to WebServiceStandIn.LIST)) {
            ItemDatabase.database!!.rawQuery("SELECT title, sort_title FROM $table", null).use {
                assertTrue(table, it.moveToFirst())
                assertEquals(listOf("The $kind", "$kind, The"), listOf(it.getString(0), it.getString(1)))
            }
        }
    }

    @Test
    fun titleAddedToFavoritesShowsAloneInFavoritesMode() {
        openCollection()
        select("Alien")
        overflow(R.id.menu_item_add_to_favorites)
        overflow(R.id.menu_item_favorites)
        waitFor({ "${shownTitles()} ${AppSettings.isFavoritesOnly}" }) { shownTitles() == listOf("Alien") }
        // pressing it again shows the whole collection
        overflow(R.id.menu_item_favorites)
        waitFor({ shownTitles() }) { shownTitles() == titles }
    }

    @Test
    fun titleMovedToAGroupOnThePersonalDataEditorShowsUnderThatGroup() {
        host.sync()
        openCollection()
        select("Casablanca")
        assertEquals("1 selected", host.activity.supportActionBar!!.title)
        overflow(R.id.menu_item_edit_personal_data)
        val list = { host.shown()!!.requireView().findViewById<RecyclerView>(R.id.personal_data_recycler_view) }
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown() is PersonalDataEditorFragment && list().adapter is PersonalDataEditorAdapter }
        val groupRow = (list().adapter as PersonalDataEditorAdapter).getRowFields().indexOf(CollectionNumberInfo.PersonalDataField.GROUP)
        list().scrollToPosition(groupRow)
        laidOut(list())
        list().findViewHolderForAdapterPosition(groupRow)!!.itemView.performClick()
        host.idle()
        pickGroup(MovieGroup.WISHED)
        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown() is PersonalDataEditorFragment }
        host.activity.invalidateOptionsMenu()
        host.idle()
        toolbarItem(R.id.action_bar_btn_done)
        waitFor({ ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, "m3"))?.crew?.group }) {
            ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, "m3"))?.crew?.group == MovieGroup.WISHED
        }
        // the pushed personal data holds no "null" text for the fields never set
        val pushed = host.server.getPersonalData("ann", WebServiceStandIn.MOVIE, "m3")!!
        assertTrue(pushed, pushed.contains(MovieGroup.WISHED.label) && !pushed.contains(">null<"))

        waitFor({ host.shown()?.javaClass?.simpleName }) { host.shown() is CollectionFragment }
        // the groups picked on the collection the app starts on (the side menu's My collection) go back to it
        tap(host.activity.findViewById(R.id.drawer_item_collection))
        overflow(R.id.menu_item_groups)
        pickGroup(MovieGroup.WISHED)
        waitFor({ host.shown() }) { host.shown() is CollectionFragment && !host.activity.isFinishing }
        assertEquals(listOf(MovieGroup.WISHED), AppSettings.getSelectedGroups(ListState.CollectionKind.REGULAR_COLLECTION))
        waitFor({ shownTitles() }) { shownTitles() == listOf("Casablanca") }
    }

    /** The rating dialog of the personal-data editor: Cancel leaves the rating set with OK. */
    @Test
    fun ratingDialogCancelledKeepsTheRating() {
        host.sync()
        openCollection()
        select("Casablanca")
        overflow(R.id.menu_item_edit_personal_data)
        val list = { host.shown()!!.requireView().findViewById<RecyclerView>(R.id.personal_data_recycler_view) }
        waitFor({ host.shown() }) { list()?.adapter is PersonalDataEditorAdapter }
        val row = (list().adapter as PersonalDataEditorAdapter).getRowFields().indexOf(CollectionNumberInfo.PersonalDataField.RATING)
        val rated = { list().scrollToPosition(row); laidOut(list()); list().findViewHolderForAdapterPosition(row)!!.itemView }
        for ((stars, button) in listOf(3f to android.app.AlertDialog.BUTTON_POSITIVE, 1f to android.app.AlertDialog.BUTTON_NEGATIVE)) {
            rated().performClick()
            host.idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            host.views(dialog.window!!.decorView, android.widget.RatingBar::class.java).single().rating = stars
            dialog.getButton(button).performClick()
            host.idle()
        }
        assertEquals(3f, rated().findViewById<android.widget.RatingBar>(R.id.rating_bar).rating, 0f)
        assertEquals(View.VISIBLE, rated().findViewById<View>(R.id.rating_value_container).visibility)
    }
}
