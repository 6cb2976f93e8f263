/*
 * Robolectric tests that open the main activity's release, trailer, person, statistics,
 * list-search and movie-collection screens through a ScreenHost. Each test seeds the host's
 * WebServiceStandIn catalogue, and sometimes the local database directly by SQL. It then navigates
 * by side-menu items, toolbar menus, floating buttons and synthetic touches, and polls until
 * asynchronous loads show. Assertions cover list contents, popup and dialog content, started
 * intents, rows stored locally and personal data recorded on the server. Several tests repeat
 * their checks in the BLACK and WHITE themes through host.restart(). The host and the saved
 * default time zone are per-instance state, and stop() restores the zone after the host stops.
 */
package parts.discover

import android.os.SystemClock
import android.view.MotionEvent
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.discover.DiscoverMovieCollectionsFragment
import app.releases.ReleaseListFragment
import app.ui.NavigationHelper.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import person.list.PersonDetails
import person.list.PersonListFragment
import standin.WebServiceStandIn
import trailers.TrailerSearchFragment
import trailers.TrailersListFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import androidx.recyclerview.widget.RecyclerView
import app.search2.SearchListAdapter
import app.search2.SearchListFragment
import dk.alvelor.mymovies4forandroidfree.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Releases, trailers, trailer search, persons, statistics, list search and movie collections, opened through the main activity. */
@RunWith(RobolectricTestRunner::class)
class DiscoverScreensTest {

    private val host = ScreenHost()
    /**
     * Captured when the test instance is built, before any test changes the default zone, so that
     * stop() can put it back.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun start() {
        host.start("anna")
    }

    @After
    fun stop() {
        host.stop()
        TimeZone.setDefault(zone)
    }

    /** The service's form of a catalogue date (the day's midnight), as the app reads it: the day the given days from today on the device. */
    private fun daysFromNow(days: Int) = LocalDate.now().plusDays(days.toLong()).format(DateTimeFormatter.ofPattern("M/d/yyyy '12:00:00 AM'", Locale.US))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // labels measured as drawn
    fun releasesScreenListsTheDiscsOfTheSelectedWeek() {
        // Fixes the device zone for this test only; the expected row date formatted below is read
        // in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // weeks start on today's weekday (the device's first day of the week), so the week of a New Year's
        // Day on another weekday starts in December: the next one's, or else the last one's
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + LocalDate.now().dayOfWeek.name.take(3).lowercase()))
        // Picks a New Year's Day that does not fall on today's weekday. Next year's is used unless
        // it lies a whole number of weeks away, because it would then start its own week; in that
        // case this year's is used. Example: if next 1 January is 203 days off, 203 % 7 == 0, so
        // this year's is used instead.
        val newYear = LocalDate.now().withDayOfYear(1).plusYears(1).let { if (ChronoUnit.DAYS.between(LocalDate.now(), it) % 7 == 0L) it.minusYears(1) else it }
        // Gives the week offset of that day from this week, where week k covers today+7k through
        // today+7k+6. floorDiv keeps past days in the week that starts on or before them: −160
        // days gives −23, covering −161..−155, where plain division would give −22.
        val newYearsWeek = Math.floorDiv(ChronoUnit.DAYS.between(LocalDate.now(), newYear), 7L).toInt()
        // one disc released every week, for a year and a half around today, and a German one today
        for (week in -40..40) {
            // Creates 81 discs, one per week offset from −40 to 40. Each is released on its week's
            // first day and titled by its offset, so a shown title tells which week is loaded.
            host.server.addCatalogueItem(WebServiceStandIn.TITLE, "t$week", mapOf("Title" to "Disc $week", "ReleaseDate" to daysFromNow(7 * week)), "")
        }
        // This disc is released on the first day of the New Year's week, which by the choice above
        // falls before 1 January.
        host.server.addCatalogueItem(WebServiceStandIn.TITLE, "ny", mapOf("Title" to "New year's week disc", "ReleaseDate" to daysFromNow(7 * newYearsWeek)), "")
        // Same day as Disc 0, but with ReleaseCountry Germany; the first assertion expects it to
        // be left out of the week's list.
        host.server.addCatalogueItem(WebServiceStandIn.TITLE, "de", mapOf("Title" to "German disc", "ReleaseDate" to daysFromNow(0), "ReleaseCountry" to "Germany"), "")
        host.activity.findViewById<android.view.View>(R.id.drawer_item_releases).performClick()
        host.idle()
        val screen = host.shown() as ReleaseListFragment
        val strip = screen.weekSelector!!
        // Returns nothing while the loading placeholder is visible, so a wait cannot pass on
        // releases still held from the previous week.
        val titles = { if (screen.loadingPlaceholder?.visibility == android.view.View.GONE) screen.releases.map { it.title } else emptyList() }
        // it opens on this week, with today's disc of the United States
        host.waitFor { titles().isNotEmpty() }
        assertTrue(titles().toString(), "Disc 0" in titles() && "German disc" !in titles())
        // its row reads the day it is released
        val today = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(Date())
        assertEquals(today, host.row(screen.releaseList!!, "Disc 0")!!.findViewById<android.widget.TextView>(R.id.date).text.toString())
        // Sends one gesture to the strip. Every event shares the first event's down time and event
        // i is stamped step·i ms later. The first event is DOWN, the last is UP and the rest are
        // MOVE, all at y 10, with idling after each. A step of 10 ms makes a fast fling, 100 ms a
        // slow drag, and two equal x values make a tap. Rising x drags towards earlier weeks.
        fun finger(step: Long, vararg xs: Float) {
            val down = SystemClock.uptimeMillis()
            for ((i, x) in xs.withIndex()) strip.dispatchTouchEvent(MotionEvent.obtain(down, down + step * i, if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, x, 10f, 0)).also { host.idle() }
        }
        // a drag to earlier weeks shows another week's disc; the other weeks read "Week 31" or "Week 31, 2027"
        finger(100, 100f, 300f, 500f, 700f, 700f)
        // The drag above moves 600 px right over 400 ms and rests on its last point. The wait
        // requires another week's disc to be loaded in place of Disc 0.
        host.waitFor { titles().isNotEmpty() && "Disc 0" !in titles() }
        val labels = host.views(strip, android.widget.TextView::class.java).map { it.text.toString() }
        // The regex accepts a label with or without a year, and no label may still contain a '%'.
        assertTrue(labels.toString(), labels.any { Regex("Week \\d+(, \\d{4})?").matches(it) } && labels.none { "%" in it })
        // a hard fling to later weeks stops at the end of the 20 weeks first loaded, or goes on; the next one goes on past it
        val week = { strip.getState().run { pointedWeekItemIndex - totalWeeks } }
        finger(10, 700f, 500f, 300f, 100f, 50f)
        // Runs thirty rounds of host.waitFor with a condition that already holds, so the first
        // fling can run on before the second starts.
        repeat(30) { host.waitFor { true } }
        finger(10, 700f, 500f, 300f, 100f, 50f)
        // Together, the two flings must carry the strip more than 25 weeks ahead, past the 20
        // weeks first loaded.
        host.waitFor { week() > 25 }
        // a tap on the strip brings this week back to its middle
        finger(100, 100f, 100f)
        // Finds the label whose bounds straddle the strip's horizontal middle; single() fails
        // unless exactly one does. The gesture above is DOWN then UP at one spot, which makes a
        // tap.
        val centred = { (0 until strip.childCount).map { strip.getChildAt(it) as android.widget.TextView }.single { it.left < strip.width / 2 && it.right > strip.width / 2 }.text.toString() }
        host.waitFor { "Disc 0" in titles() && centred() == "This week" }
        // a drag of two weeks' width, held there: once it settles, the centred week's label is the lit one
        val lit = { host.views(strip, android.widget.TextView::class.java).filter { it.currentTextColor == app.ui.ThemeUtils.getThemeColor(host.activity, R.attr.text_1Color) }.map { it.text.toString() } }
        val weekWidth = strip.getState().itemWidth
        // DOWN at x 1000, one move a week's width to the left, then four events held two widths
        // left, the last being UP. This drags two weeks later and rests there, so Disc 2 is
        // expected.
        finger(100, 1000f, 1000f - weekWidth, *FloatArray(4) { 1000f - 2 * weekWidth })
        host.waitFor { "Disc 2" in titles() }
        assertEquals(listOf(centred()), lit())
        // a week dragged to while the last one's reply is late: once both replies land, only its own disc shows
        val loaded = { strip.getState().run { lastPointedIndex - totalWeeks } }
        // The test holds host.server's monitor across both drags to keep the week-3 reply waiting
        // while week 4 is requested. The 500 ms sleep leaves both requests pending before the lock
        // is released. Each drag moves one week later and rests there.
        synchronized(host.server) {
            finger(100, 1000f, *FloatArray(5) { 1000f - weekWidth })
            host.waitFor { loaded() == 3 }
            finger(100, 1000f, *FloatArray(5) { 1000f - weekWidth })
            host.waitFor { loaded() == 4 }
            Thread.sleep(500)
        }
        host.waitFor { titles().isNotEmpty() }
        // Once both replies arrive, only week 4's disc may be listed; seeing Disc 3 would mean the
        // late reply replaced it.
        assertEquals(listOf("Disc 4"), titles())
        // the week of New Year's Day, dragged to a week's width at a time and held there, shows its disc and not last year's
        for (i in 0..5) {
            val weeks = newYearsWeek - week()
            if (weeks == 0) break
            // The width is signed by direction: a negative count makes it negative, so x grows and
            // the drag goes towards earlier weeks.
            val width = strip.getState().itemWidth * Integer.signum(weeks)
            // Builds |weeks|+4 points at x = 1000 − width·min(i, |weeks|), which moves one week's
            // width per step and then holds. Example for weeks = −3: offsets 0, w, 2w, 3w, 3w, 3w,
            // 3w from 1000.
            finger(100, *FloatArray(Math.abs(weeks) + 4) { 1000f - width * Math.min(it, Math.abs(weeks)) })
            repeat(30) { host.waitFor { true } }
        }
        // Once that week is reached, the disc released on the week's first day must show.
        host.waitFor { "New year's week disc" in titles() }
        // its toolbar's title, icons and their words read on the bar, in both themes
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        // The theme setting takes effect through host.restart(), after which the releases screen
        // is opened again from the side menu.
        settings.AppSettings.setThemeMode(settings.AppSettings.ThemeMode.WHITE)
        host.restart().activity.findViewById<android.view.View>(R.id.drawer_item_releases).performClick()
        // The fragment is looked up afresh after the restart, and the check waits until its
        // releases have loaded.
        host.waitFor { (host.shown() as? ReleaseListFragment)?.releases?.isNotEmpty() == true }
        assertEquals(emptyList<String>(), host.faintOnToolbar())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the play button's word measured as drawn
    fun trailersScreenListsMoviesOfTheLastNinetyDaysAndPlaysTheirTrailers() {
        // m1 was released ten days ago and has a trailer ID. m2 is released in 30 days, outside
        // the last ninety days, so only m1 is expected.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Recent film", "CountryReleaseDate" to daysFromNow(-10), "YoutubeTrailer" to "yt42"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Coming film", "CountryReleaseDate" to daysFromNow(30)), "")
        val screen = host.open<TrailersListFragment>(Screen.TRAILERS)
        val list = screen.getTrailerList()!!
        host.waitFor { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Recent film"), screen.getItems().map { it.title })

        // a finger on the play button's word starts the full-screen player with the trailer's video
        assertTrue(host.contrastOnControl(host.fingerOn("Play", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) >= 4.5)
        // The started intent must target YoutubeTrailerPlayerActivity and carry m1's
        // YoutubeTrailer value as its YoutubeVideoId extra.
        val started = org.robolectric.Shadows.shadowOf(host.activity).nextStartedActivity
        assertEquals(YoutubeTrailerPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("yt42", started.getStringExtra("YoutubeVideoId"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the field's hint and the Search word measured as drawn
    fun trailerSearchFindsMoviesByTitle() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Harbour lights"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Other film"), "")
        // Trailers of the side menu, its toolbar's Menu, then Search in service
        host.activity.findViewById<android.view.View>(R.id.drawer_item_trailers).performClick()
        host.idle()
        host.fingerOn("Menu", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // The opened menu lives in a separate window, so its item is found by scanning every root
        // view held by Robolectric's window manager shadow, not the activity's hierarchy.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(host.activity.windowManager).views.firstNotNullOf { it.findViewById<android.view.View>(R.id.menu_item_search_in_service) }.performClick()
        host.idle()
        val screen = host.shown() as TrailerSearchFragment
        // the field says what to type, and once typed in, its Search button shows whole
        val field = host.views(host.activity.findViewById(R.id.toolbar), android.widget.EditText::class.java).single()
        assertEquals("Movie name", field.hint.toString())
        // Text is typed before the toolbar check because the Search button's word is checked only
        // once the field is filled.
        field.setText("harbour")
        host.idle()
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        host.searchInToolbar("harbour")
        val list = screen.requireView().findViewById<RecyclerView>(R.id.trailer_list)
        // Only 'Harbour lights' should match, even though the query is lower-case and the title is
        // not; 'Other film' must stay out.
        host.waitFor { list.adapter?.itemCount == 1 }
    }

    @Test
    fun listSearchFromTheListsOfTheSideMenuAddsTheFoundLists() {
        // The other registered user creates the lists below. After the next call the signed-in
        // user owns only m2, so list rows can report what is in the collection.
        host.register("bob")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Heat"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m2").executeWithBody("<PersonalData/>")
        // l1 and l3 hold m1 only, and l2 holds m1 and m2. 'western' matches l1 and l2, which gives
        // the two expected results.
        for ((id, title, movies) in listOf(Triple("l1", "Best westerns", "m1"), Triple("l2", "Spaghetti westerns", "m1,m2"), Triple("l3", "Space operas", "m1"))) {
            host.server.addCatalogueItem(WebServiceStandIn.LIST, id, mapOf("Title" to title, "SortTitle" to title, "CreatorId" to "bob", "MovieIDs" to movies), "")
        }
        host.sync()
        host.activity.findViewById<android.view.View>(R.id.drawer_item_lists).performClick()
        host.idle()
        // the lists' add button, then its search button, opens the list search
        host.activity.findViewById<android.view.View>(R.id.main_floating_button).performClick()
        host.activity.findViewById<android.view.View>(R.id.left_floating_button).performClick()
        host.waitFor { host.shown() is SearchListFragment }
        val screen = host.shown() as SearchListFragment
        host.searchInToolbar("western")
        val list = screen.requireView().findViewById<RecyclerView>(R.id.search_result_recycler_view)
        host.waitFor { list.adapter?.itemCount == 2 }
        // a list of one movie says so
        host.waitFor { host.row(list, "Best westerns")?.findViewById<android.widget.TextView>(R.id.info1)?.text.toString() == "One movie" }
        // and a list counts the movies the user owns
        host.waitFor { host.row(list, "Spaghetti westerns")?.findViewById<android.widget.TextView>(R.id.info1)?.text.toString() == "2 movies, 1 in your collection" }
        // a row is selectable once its list has loaded
        for (title in listOf("Best westerns", "Spaghetti westerns")) {
            // The click is retried inside the wait because a row only becomes selectable once its
            // list has loaded. The wait ends when the adapter marks that title's item as selected.
            host.waitFor { host.row(list, title)!!.findViewById<android.view.View>(R.id.select_button).performClick() && (list.adapter as SearchListAdapter).itemsById.values.any { it.isSelected && it.list?.title == title } }
        }
        screen.requireView().findViewById<android.widget.Button>(R.id.add_button).performClick()
        host.idle()
        // The positive button adds the selected lists themselves, so both must then exist locally
        // and have personal data for the user on the server.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitFor(30) { ItemDatabase.checkListItemExists("l1").value == true && ItemDatabase.checkListItemExists("l2").value == true }
        assertTrue(host.server.getPersonalData("anna", WebServiceStandIn.LIST, "l1") != null && host.server.getPersonalData("anna", WebServiceStandIn.LIST, "l2") != null)
        // found again, an owned list says Owned under its mark, which selects nothing
        host.searchInToolbar("best")
        val word = { host.row(list, "Best westerns")?.let { row -> host.views(row.findViewById(R.id.select_button), android.widget.TextView::class.java).filter { it.isShown }.map { it.text.toString() } } }
        host.waitFor { list.adapter?.itemCount == 1 && word() == listOf("Owned") }
        // Tapping an owned row's mark must leave every item unselected.
        host.tap(host.row(list, "Best westerns")!!.findViewById(R.id.select_button))
        assertTrue((list.adapter as SearchListAdapter).itemsById.values.none { it.isSelected })
        // a found list added as a copy becomes a new list of anna's, with the source's movies
        host.searchInToolbar("space")
        host.waitFor { list.adapter?.itemCount == 1 && host.row(list, "Space operas")!!.findViewById<android.view.View>(R.id.select_button).performClick() && (list.adapter as SearchListAdapter).itemsById.values.any { it.isSelected && it.list?.title == "Space operas" } }
        screen.requireView().findViewById<android.widget.Button>(R.id.add_button).performClick()
        host.idle()
        // The negative button makes a copy instead. The new list is found on the server by its
        // CreatorId, must exist locally and must carry l3's MovieIDs. The copy gets personal data,
        // while l3 itself does not.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        val copy = { host.server.findCatalogueItem(WebServiceStandIn.LIST, "CreatorId", "anna") }
        host.waitFor(30) { copy() != null && ItemDatabase.checkListItemExists(copy()!!).value == true }
        assertEquals("m1", host.server.getCatalogueAttribute(WebServiceStandIn.LIST, copy()!!, "MovieIDs"))
        assertTrue(host.server.getPersonalData("anna", WebServiceStandIn.LIST, copy()!!) != null && host.server.getPersonalData("anna", WebServiceStandIn.LIST, "l3") == null)
    }

    @Test
    fun listsFoundStayShownWhenTheDeviceIsTurned() {
        host.register("bob")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        for ((id, title) in listOf("l1" to "Best westerns", "l2" to "Spaghetti westerns")) {
            host.server.addCatalogueItem(WebServiceStandIn.LIST, id, mapOf("Title" to title, "SortTitle" to title, "CreatorId" to "bob", "MovieIDs" to "m1"), "")
        }
        host.sync()
        host.activity.findViewById<android.view.View>(R.id.drawer_item_lists).performClick()
        host.idle()
        host.activity.findViewById<android.view.View>(R.id.main_floating_button).performClick()
        host.activity.findViewById<android.view.View>(R.id.left_floating_button).performClick()
        host.waitFor { host.shown() is SearchListFragment }
        host.searchInToolbar("western")
        // Looks up the shown fragment on every call, since turning the device can replace the
        // fragment and its views.
        val found = { (host.shown() as? SearchListFragment)?.view?.findViewById<RecyclerView>(R.id.search_result_recycler_view)?.adapter?.itemCount }
        host.waitFor { found() == 2 }
        // Switches to landscape; the same two results must still be listed afterwards.
        host.turn("+land")
        host.waitFor { found() == 2 }
    }

    @Test
    fun statisticsScreenShowsTheUsersPointsAndTheCharts() {
        host.server.addUserPoints("anna", 420)
        val screen = host.open<androidx.fragment.app.Fragment>(Screen.STATISTICS)
        val charts = screen.requireView().findViewById<RecyclerView>(R.id.statistics_charts_list)
        host.waitFor { (charts.adapter?.itemCount ?: 0) > 0 }
        val title = screen.requireView().findViewById<android.widget.TextView>(R.id.title).text.toString()
        // The title must contain the 420 points given on the server, and the failure message shows
        // the title.
        assertTrue(title, title.contains("420"))
    }

    /** On a phone, Persons and Movie collections from the side menu keep their titles whole beside their buttons' words; Persons' Settings opens the settings. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun phonesPersonsAndMovieCollectionsKeepTheirTitlesBesideTheWordsInBothThemes() {
        // Each theme is applied and the activity restarted, so every check runs once per theme.
        for (theme in listOf(settings.AppSettings.ThemeMode.BLACK, settings.AppSettings.ThemeMode.WHITE)) {
            settings.AppSettings.setThemeMode(theme)
            host.restart()
            for (item in listOf(R.id.drawer_item_movie_collections, R.id.drawer_item_persons)) {
                var row: android.view.View = host.activity.findViewById(item)
                // Walks up from the menu item's view to the first ancestor with a click listener,
                // which is the row that reacts to a tap.
                while (!row.hasOnClickListeners()) row = row.parent as android.view.View
                row.performClick()
                host.idle()
                assertEquals("$theme", emptyList<String>(), host.faintOnToolbar())
            }
            // After the inner loop the Persons screen is shown, so this Settings belongs to it and
            // must open InterfaceCustomizationFragment.
            host.fingerOn("Settings", MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            assertTrue(host.shown() is app.settings.InterfaceCustomizationFragment)
        }
    }

    @Test
    fun listSearchRowsTickByTheirWordAndItsSettingsSayWhatTheyOpenInBothThemes() {
        host.register("bob")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        host.server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Best westerns", "SortTitle" to "Best westerns", "CreatorId" to "bob", "MovieIDs" to "m1"), "")
        for (theme in listOf(settings.AppSettings.ThemeMode.BLACK, settings.AppSettings.ThemeMode.WHITE)) {
            settings.AppSettings.setThemeMode(theme)
            // restart() returns the host, so sync is called on the host after the activity
            // restarts and before the lists are opened.
            host.restart().sync()
            host.activity.findViewById<android.view.View>(R.id.drawer_item_lists).performClick()
            host.idle()
            host.activity.findViewById<android.view.View>(R.id.main_floating_button).performClick()
            host.activity.findViewById<android.view.View>(R.id.left_floating_button).performClick()
            host.waitFor { host.shown() is SearchListFragment }
            host.searchInToolbar("western")
            val list = host.shown()!!.requireView().findViewById<RecyclerView>(R.id.search_result_recycler_view)
            host.waitFor { list.adapter?.itemCount == 1 }
            host.tick { host.row(list, "Best westerns")!! }
            // single() requires exactly one 'Settings' text in the selection panel, and its
            // contrast is checked before it is touched.
            val settingsWord = host.views(host.shown()!!.requireView().findViewById(R.id.buttons_for_selection_panel), android.widget.TextView::class.java).single { it.text.toString() == "Settings" }
            assertTrue("$theme", host.contrastOnControl(settingsWord) >= 4.5)
            host.touch(settingsWord)
            assertTrue(host.shown() is app.settings.PersonalizationPromptFragment)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the word laid out and touched as drawn
    fun aStatisticsChartNamesItsCategoriesAndSharesInWordsThatReadInBothThemes() {
        host.server.addUserPoints("anna", 420)
        // synced discs of three formats: a DVD bought in January 2020, a 4K Ultra HD in March 2021, a Blu-ray dated the day it was added
        for ((id, format, bought) in listOf(Triple("t1", "DVD", 1579046400000L), Triple("t2", "4K Ultra HD", 1615766400000L), Triple("t3", "Blu-ray", null))) {
            // Each disc carries one DiscTypes value; per the comment above, t3's null purchase
            // date means it is dated the day it was added.
            host.server.addCatalogueItem(WebServiceStandIn.TITLE, id, mapOf("Title" to id, "SortTitle" to id, "DiscTypes" to format), "")
            // The purchaseDate goes into the XML body of the request that adds the disc to the
            // user's collection.
            ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended).addParam("titleid", id).executeWithBody(app.movies.PersonalData().apply { purchaseDate = bought }.toXml(id, app.movies.ItemType.DISC))
        }
        host.sync()
        // Gives the local disc row with id 1 a Drama category so that the categories chart has an
        // entry.
        ItemDatabase.database!!.execSQL("INSERT INTO categories (disc_item_id, name) VALUES (1, 'Drama')")
        for (theme in listOf(settings.AppSettings.ThemeMode.BLACK, settings.AppSettings.ThemeMode.WHITE)) {
            settings.AppSettings.setThemeMode(theme)
            var row: android.view.View = host.restart().activity.findViewById(R.id.drawer_item_statistics)
            while (!row.hasOnClickListeners()) row = row.parent as android.view.View
            row.performClick()
            host.idle()
            val charts = host.shown()!!.requireView().findViewById<RecyclerView>(R.id.statistics_charts_list)
            host.waitFor { host.row(charts, host.activity.getString(R.string.categories)) != null }
            host.row(charts, host.activity.getString(R.string.categories))!!.performClick()
            host.idle()
            // The chart opens in a popup window, so its view comes from the latest popup and not
            // from the activity.
            val dialog = org.robolectric.Shadows.shadowOf(host.activity.application).latestPopupWindow.contentView
            val pie = dialog.findViewById<com.github.mikephil.charting.charts.PieChart>(R.id.pie_chart)
            // Walks from the pie up through its parents to the first ColorDrawable background;
            // that colour is what the contrast checks compare against.
            val back = generateSequence<android.view.View>(pie) { it.parent as? android.view.View }.firstNotNullOf { (it.background as? android.graphics.drawable.ColorDrawable)?.color }
            val share = host.views(dialog, android.widget.TextView::class.java).single { it.isShown && it.text.toString() == "Share" }
            assertTrue("$theme", host.contrast(pie.legend.textColor, back) >= 4.5 && host.contrast(share.currentTextColor, back) >= 4.5)
            // a finger on the word shares the chart
            val at = IntArray(2).also { share.getLocationInWindow(it) }
            // The coordinates are the word's centre in window terms because the events go to the
            // popup's root view. DOWN then UP make a tap.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                dialog.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + share.width / 2f, at[1] + share.height / 2f, 0))
            }
            host.idle()
            // The share tap must start a chooser intent.
            assertEquals(android.content.Intent.ACTION_CHOOSER, org.robolectric.Shadows.shadowOf(host.activity).nextStartedActivity.action)
            // Disc formats: each disc counted under its format, each format in a colour of its own that shows on the dialog, its line's
            dialog.findViewById<android.view.View>(R.id.close_button).performClick()
            host.row(charts, host.activity.getString(R.string.disc_formats))!!.performClick()
            host.idle()
            val formats = org.robolectric.Shadows.shadowOf(host.activity.application).latestPopupWindow.contentView
            val slices = formats.findViewById<com.github.mikephil.charting.charts.PieChart>(R.id.pie_chart).data.dataSet
            // Each of the three formats counts one disc, and LaserDisc is listed with a '(0)'
            // suffix and a value of 0.
            assertEquals(listOf("4K Ultra HD" to 1f, "Blu-ray" to 1f, "DVD" to 1f, "LaserDisc (0)" to 0f), (0 until slices.entryCount).map { slices.getEntryForIndex(it).let { e -> e.label to e.value } })
            val colours = (0 until slices.entryCount).map { slices.getColor(it) }
            // The colours must all differ and each must contrast at least 3 with the background;
            // the failure message lists them in hex.
            assertTrue("$theme ${colours.map(Integer::toHexString)}", colours.distinct().size == colours.size && colours.all { host.contrast(it, back) >= 3 })
            // the lines climb month by month to each format's count
            val lines = formats.findViewById<com.github.mikephil.charting.charts.LineChart>(R.id.line_chart).data.dataSets.associateBy { it.label }
            // Each line is matched to its slice by label, with ' (0)' dropped from LaserDisc's,
            // and must share the slice's colour.
            assertEquals(colours, (0 until slices.entryCount).map { lines[slices.getEntryForIndex(it).label.removeSuffix(" (0)")]!!.getColor(0) })
            // These are running totals at three points. DVD, bought first, counts from the start;
            // 4K Ultra HD counts from the second point; Blu-ray, dated last, counts only at the
            // end.
            assertEquals(listOf(listOf(1f, 1f, 1f), listOf(0f, 1f, 1f), listOf(0f, 0f, 1f)), listOf("DVD", "4K Ultra HD", "Blu-ray").map { f -> lines[f]!!.let { l -> (0 until l.entryCount).map { l.getEntryForIndex(it).y } } })
        }
    }

    @Test
    fun personsListCountsCreditsAndOpensThePersonsDetails() {
        val db = ItemDatabase.database!!
        // Persons rows are written straight to the local database: p1 is credited on items 1 and
        // 2, and p2 on item 2.
        db.execSQL("INSERT INTO persons (id_on_server, name, type, movie_item_id) VALUES ('p1', 'Ann Lee', 1, 1)")
        db.execSQL("INSERT INTO persons (id_on_server, name, type, movie_item_id) VALUES ('p1', 'Ann Lee', 1, 2)")
        db.execSQL("INSERT INTO persons (id_on_server, name, type, movie_item_id) VALUES ('p2', 'Bo Ek', 1, 2)")
        val screen = host.open<PersonListFragment>(Screen.PERSONS)
        val list = screen.getRecyclerView()!!
        host.waitFor { (list.adapter?.itemCount ?: 0) >= 2 }
        // The RecyclerView is measured and laid out by hand in a 1000 × 2000 box so that its rows
        // exist as children before one is clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.getChildAt(list.childCount - 1).performClick()
        host.idle()
        assertEquals(Screen.PERSON_DETAILS, (host.shown() as PersonDetails).getScreen())
    }

    @Test
    fun personsSortedByCreditsAscendingWithLastNamesFirstListTheFewestFirst() {
        val interfaceSettings = host.open<androidx.preference.PreferenceFragmentCompat>(Screen.INTERFACE_CUSTOMIZATION_SETTINGS)
        // callChangeListener runs first, so the value is set only if the preference accepts it.
        // 'false' gives last-name-first names, as the expected 'Ek Bo' shows.
        interfaceSettings.findPreference<androidx.preference.ListPreference>(settings.SettingKey.PersonsDisplayFirstLastName.name)!!.apply { if (callChangeListener("false")) value = "false" }
        val db = ItemDatabase.database!!
        for ((id, name, items) in listOf(Triple("p1", "Ann Lee", 2), Triple("p2", "Bo Ek", 1), Triple("p3", "Cy Dam", 3))) {
            // Bo Ek gets one credit, Ann Lee two and Cy Dam three, so sorting by credits ascending
            // gives Ek Bo, Lee Ann, Dam Cy.
            for (item in 1..items) db.execSQL("INSERT INTO persons (id_on_server, name, type, movie_item_id) VALUES ('$id', '$name', 1, $item)")
        }
        val screen = host.open<PersonListFragment>(Screen.PERSONS)
        host.tap(screen.requireView().findViewById(R.id.credits_button))
        val list = screen.getRecyclerView()!!
        host.waitFor { list.isShown && (list.adapter?.itemCount ?: 0) == 3 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Ek Bo", "Lee Ann", "Dam Cy"), (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.name_in_person_row).text.toString() })
    }

    @Test
    fun personOfASyncedTitleOpenedFromTheSideMenuShowsTheTitle() {
        host.server.addCatalogueItem(WebServiceStandIn.PERSON, "p1", mapOf("FullName" to "Ann Lee"), "")
        // m1 credits p1 in its catalogue XML; adding m1 to the collection and then syncing brings
        // that credit into the local persons table.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Harbour lights", "SortTitle" to "Harbour lights"), "<Person ID=\"p1\" FullName=\"Ann Lee\"/>")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        host.sync()
        var row: android.view.View = host.activity.findViewById(R.id.drawer_item_persons)
        while (!row.hasOnClickListeners()) row = row.parent as android.view.View
        row.performClick()
        host.idle()
        val list = (host.shown() as PersonListFragment).getRecyclerView()!!
        host.waitFor { (list.adapter?.itemCount ?: 0) >= 1 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.getChildAt(list.childCount - 1).performClick()
        host.idle()
        val titles = (host.shown() as PersonDetails).requireView().findViewById<android.widget.ListView>(R.id.person_titles)
        host.waitFor { titles.adapter?.count == 1 }
        assertEquals("Harbour lights", titles.adapter.getItem(0))
        // Back from the title shows the filmography again
        titles.performItemClick(titles, 0, 0)
        host.idle()
        host.activity.onBackPressed()
        host.idle()
        val shownAgain = (host.shown() as PersonDetails).requireView().findViewById<android.widget.ListView>(R.id.person_titles)
        assertEquals("Harbour lights", shownAgain.adapter?.getItem(0))
        // The first distinct id_on_server in persons must be the server's p1.
        ItemDatabase.database!!.rawQuery("SELECT DISTINCT id_on_server FROM persons", null).use { it.moveToFirst(); assertEquals("p1", it.getString(0)) }
    }

    @Test
    fun discoverListsTheMovieCollectionsOfTheUsersMovies() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Part one"), "")
        // c1, c3 and c4 include the owned m1, while c2 holds only m3, so c2 is left out of the
        // expected three.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "c1", mapOf("Title" to "The saga", "SortTitle" to "The saga", "MovieIDs" to "m1,m2"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "c2", mapOf("Title" to "Other saga", "MovieIDs" to "m3"), "")
        for ((id, title) in listOf("c3" to "Last saga", "c4" to "Twin saga")) {
            host.server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, id, mapOf("Title" to title, "SortTitle" to title, "MovieIDs" to "m1,m4"), "")
        }
        // m1 becomes the user's only movie.
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        host.sync()
        // the user owns the collection: its mark selects nothing, and its word says Owned
        org.junit.Assert.assertNull(app.movies.MovieCollectionItem("c1").apply { title = "The saga"; sortTitle = title }.saveToDatabase())
        // side menu > Movie collections, Menu > change view (to the list, which offers Discover) > Discover
        host.activity.findViewById<android.view.View>(R.id.drawer_item_movie_collections).performClick()
        // Rebuilds the options menu for the newly shown screen before the toolbar's overflow item
        // is triggered.
        host.activity.invalidateOptionsMenu()
        host.idle()
        host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0)
        host.idle()
        // The overflow menu opens as a popup window, and its change-view item switches to the list
        // view that offers Discover.
        org.robolectric.Shadows.shadowOf(host.activity.application).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.menu_item_change_view).performClick()
        host.waitFor { host.activity.findViewById<android.view.View>(R.id.discover_collections_button)?.isShown == true }
        host.tap(host.activity.findViewById(R.id.discover_collections_button))
        val screen = host.shown() as DiscoverMovieCollectionsFragment
        host.waitFor { screen.collections.isNotEmpty() }
        // Sorted, because only the set of titles is asserted and not their order.
        assertEquals(listOf("Last saga", "The saga", "Twin saga"), screen.collections.map { "${it.title}" }.sorted())
        val word = { title: String -> host.row(screen.requireView(), title)?.let { row -> host.views(row.findViewById(R.id.select_button), android.widget.TextView::class.java).filter { it.isShown }.map { it.text.toString() } } }
        host.waitFor { word("The saga") == listOf("Owned") }
        // The two others (selected as they come) added with Add (2) read Owned once the add ends
        val add = screen.requireView().findViewById<android.widget.Button>(R.id.add_button)
        // The two collections the user does not own start out selected, so the button reads Add
        // (2) without any tap.
        host.waitFor { word("Last saga") == listOf("Select") && word("Twin saga") == listOf("Select") && add.text.toString() == "Add (2)" }
        // The test holds host.server's monitor during the tap to delay the adds, so both rows can
        // be seen in their adding state with no visible word.
        synchronized(host.server) {
            host.tap(add)
            // while the stand-in is busy, the queued rows show the adding state
            host.waitFor { word("Last saga") == emptyList<String>() && word("Twin saga") == emptyList<String>() }
        }
        // Both collections must be stored locally and have the user's personal data on the server
        // before their words are checked.
        host.waitFor { listOf("c3", "c4").all { ItemDatabase.checkMovieCollectionItemExists(it).value == true && host.server.getPersonalData("anna", WebServiceStandIn.MOVIE_COLLECTION, it) != null } }
        host.waitFor { word("Last saga") == listOf("Owned") && word("Twin saga") == listOf("Owned") }
    }
}
