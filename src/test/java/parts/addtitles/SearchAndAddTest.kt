package parts.addtitles

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.movies.ItemType
import details.CollectionNumberInfo.CollectionNumberMode
import details.CollectionNumberInfo.PersonalDataField
import details.CollectionNumberInfo.StringPersonalDataValue
import details.PersonalDataEditorCustomizationManager
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import settings.AppSettings
import personalization.PersonalizationMode
import settings.SettingKey
import standin.WebServiceStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Titles searched in the online catalogue from the add-title screen are queued and added. */
@RunWith(RobolectricTestRunner::class)
class SearchAndAddTest {

    private val host = ScreenHost()
    private val server get() = host.server
    private var listener: SyncManager.SyncListener? = null

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
        AppSettings.instance.preferences.edit().putBoolean(SettingKey.ShowAddItemIntroduceMessage.name, false).commit()
        AppSettings.personalizationMode = PersonalizationMode.DISABLED
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t1", mapOf("Title" to "Alien", "SortTitle" to "Alien 1979", "Barcode" to "5039036012348", "ReleaseCountry" to "United States", "MediaType" to "DVD"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t2", mapOf("Title" to "Heat", "SortTitle" to "Heat", "Barcode" to "4010232012340", "ReleaseCountry" to "Germany", "MediaType" to "Blu-ray"), "")
        host.launch()
    }

    @After
    fun tearDown() {
        listener?.let { SyncManager.removeListener(it) }
        host.stop()
    }

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Opens the add-title screen: its toolbar's search field. */
    private fun openAddByTitle(): EditTextWithClearButton {
        val activity = host.activity
        activity.openFragment(Screen.SEARCH_ITEM)
        shadowOf(Looper.getMainLooper()).idle()
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        return find(activity.window.decorView, EditTextWithClearButton::class.java)!!
    }

    /** Searches discs for the query (title or barcode) in the add-title screen's field. */
    private fun search(query: String, edit: EditTextWithClearButton = openAddByTitle()): MainActivity {
        val activity = host.activity
        edit.editText.setText(query)
        edit.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return activity
    }

    private fun shownResults(activity: MainActivity): RecyclerView {
        val results = activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
        results.measure(0, 0)
        results.layout(0, 0, 1000, 2000)
        return results
    }

    @Test
    fun aDiscFoundByTitleIsSelectedQueuedAndAddedToTheOnlineCollection() {
        // the personal data the user saved for new discs
        PersonalDataEditorCustomizationManager.saveFieldValues(listOf(ItemType.DISC), mapOf(PersonalDataField.LOCATION to StringPersonalDataValue(CollectionNumberMode.SET, "Shelf 3")))
        val activity = search("alien")
        val results = activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
        host.waitFor { results.visibility == View.VISIBLE && results.adapter?.itemCount == 1 }
        // a tap counts only once the adapter's loader has stored the row's state: its select mark shows
        host.waitFor { shownResults(activity).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.select_button_icon)?.visibility == View.VISIBLE }

        val added = CountDownLatch(1)
        listener = object : SyncManager.SyncListener {
            override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) = added.countDown()
        }.also { SyncManager.addListener(it) }
        results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.select_button).performClick()
        val add = activity.findViewById<Button>(R.id.add_button)
        assertEquals("Add (1)", add.text.toString())
        add.performClick()

        assertTrue("adding did not end", added.await(30, TimeUnit.SECONDS))
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.TITLE, "t1")!!.contains("<Location>Shelf 3</Location>"))
        assertEquals(0, ItemDatabase.countItemsToAdd())
        ItemDatabase.database!!.rawQuery("SELECT title, sort_title, _location FROM disc_items", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("Alien", "Alien 1979", "Shelf 3"), listOf(it.getString(0), it.getString(1), it.getString(2)))
        }
        // the social-network policy asks first (its default), and Yes shares the added title's picture
        val share = activity.getString(R.string.would_you_like_to_share_your_title_addition_on_social_media)
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == share }
        // the title's full-size front cover is on the device
        val cover = java.io.File(app.database.DataFolders.getCoverPath("t1", app.movies.CoverImage.CoverSize.FULL_SIZE, app.movies.CoverImage.CoverSide.FRONT))
        cover.parentFile!!.mkdirs()
        cover.writeBytes(byteArrayOf(1, 2, 3))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitFor { shadowOf(activity).peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals("image/*", sent.type)
        // searched again, the title now owned says so under its mark, where a finger selects nothing
        search("alien")
        host.waitFor { shownResults(activity).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.select_button_icon)?.visibility == View.VISIBLE }
        val words = listOf("Owned", "Select").map { word -> ArrayList<View>().also { shownResults(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewsWithText(it, word, View.FIND_VIEWS_WITH_TEXT) }.size }
        assertEquals(listOf(1, 0), words)
    }

    @Test
    fun theDuplicatePromptReadsOnTheDialogOfTheDefaultTheme() {
        // two releases of a title already stored on another disc
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t3", mapOf("Title" to "Alien", "SortTitle" to "Alien 2003", "ImdbId" to "tt0078748", "ReleaseCountry" to "United States", "MediaType" to "Blu-ray"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t4", mapOf("Title" to "Alien", "SortTitle" to "Alien 2010", "ImdbId" to "tt0078748", "ReleaseCountry" to "United States", "MediaType" to "4K"), "")
        assertEquals(null, app.movies.Disc2("t9").apply { title = "Alien"; sortTitle = "Alien"; imdbId = "tt0078748" }.saveToDatabase())
        val activity = search("alien")
        val results = activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
        host.waitFor { results.visibility == View.VISIBLE && results.adapter?.itemCount == 3 }
        for (position in 0..2) {
            host.waitFor { shownResults(activity).findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.select_button_icon)?.visibility == View.VISIBLE }
            results.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.select_button).performClick()
        }
        activity.findViewById<Button>(R.id.add_button).performClick()
        host.idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val contrasts = host.contrasts(dialog)
        val prompt = contrasts.first { it.first == "Movies already in your collection as another title (1):" }
        val question = contrasts.first { it.first == activity.getString(R.string.add_anyway) }
        assertTrue(prompt.second >= 3 && question.second >= 3)
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the word measured on its button as drawn
    fun titlesTickedByTheirWordAddWithADuplicateWarningThatReadsInBothThemes() {
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t3", mapOf("Title" to "Alien", "SortTitle" to "Alien 2003", "ImdbId" to "tt0078748", "ReleaseCountry" to "United States", "MediaType" to "Blu-ray"), "")
        assertEquals(null, app.movies.Disc2("t9").apply { title = "Alien"; sortTitle = "Alien"; imdbId = "tt0078748" }.saveToDatabase())
        for (theme in listOf(AppSettings.ThemeMode.BLACK, AppSettings.ThemeMode.WHITE)) {
            AppSettings.setThemeMode(theme)
            val activity = search("alien", host.restart().let { openAddByTitle() })
            val results = activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
            host.waitFor { results.visibility == View.VISIBLE && results.adapter?.itemCount == 2 }
            for (position in 0..1) {
                host.waitFor { shownResults(activity).findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.select_button_icon)?.visibility == View.VISIBLE }
                // Each row's select button says so, and its mark shows ticked or not
                host.tick { results.findViewHolderForAdapterPosition(position)!!.itemView }
            }
            // the words under each title (its country) read on the list
            assertTrue("$theme", host.contrastOnControl(results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.details_below_title)) >= 4.5)
            val add = activity.findViewById<Button>(R.id.add_button)
            assertEquals("Add (2)", add.text.toString())
            assertTrue("$theme: ${host.contrastOnControl(add)}", add.currentTextColor != app.ui.ThemeUtils.getThemeColor(activity, R.attr.text_1Color) && host.contrastOnControl(add) >= 4.5)
            // the settings square beside Add says what it opens, and a finger on its word opens it
            val settingsWord = host.views(activity.findViewById(R.id.buttons_for_selection_panel), android.widget.TextView::class.java).single { it.isShown && it.text.toString() == "Settings" }
            assertTrue("$theme", host.contrastOnControl(settingsWord) >= 4.5)
            assertEquals("$theme", listOf<String>(), host.faintOnToolbar(activity.findViewById(R.id.prompt_for_personalization_settings_button)))
            host.touch(settingsWord)
            assertTrue(host.shown() is app.settings.PersonalizationPromptFragment)
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the field's hint measured as drawn
    fun aResultTappedShowsItsDetailsOnlineAndOnceStoredFromTheDevice() {
        val field = openAddByTitle()
        // the toolbar's field says what to type, readably
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        val activity = search("alien", field)
        // once typed in, its Search button shows its word whole
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        val results = activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
        host.waitFor { results.visibility == View.VISIBLE && shownResults(activity).findViewHolderForAdapterPosition(0)?.itemView?.tag != null }
        for (stored in listOf(false, true)) {
            if (stored) assertEquals(null, app.movies.Disc2("t1").apply { title = "Alien"; sortTitle = "Alien" }.saveToDatabase())
            shownResults(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            host.idle()
            val details = host.shown() as app.itemdetails.ItemDetailsFragment
            host.waitFor { details.currentItem?.title == "Alien" }
            assertEquals(app.movies.ItemType.DISC, details.currentItem!!.itemType)
            // the toolbar's words read, and its add button says what it does
            assertEquals(emptyList<String>(), host.faintOnToolbar())
            if (!stored) assertTrue(host.views(activity.findViewById(R.id.toolbar), androidx.appcompat.view.menu.ActionMenuItemView::class.java).any { it.text.toString() == "Add" })
            activity.onBackPressed()
            host.idle()
        }
    }

    /** A series found by the TV series search opens, its seasons list the catalogue's episodes, and one added from them reaches the service and the device with its series; Back goes one step; a long series lists its seasons, a season its own episodes, again after Back from one of them. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the rows measured as drawn
    fun aSeriesFoundOpensItsSeasonsWhoseEpisodeIsAdded() {
        AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE)
        host.restart()
        server.addCatalogueItem(WebServiceStandIn.SERIE, "s1", mapOf("Title" to "Twin Peaks", "SortTitle" to "Twin Peaks"), "")
        for ((id, series, season, title) in listOf(listOf("e2", "s1", "2", "Arbitrary Law"), listOf("e1", "s1", "1", "Pilot"), listOf("x1", "s2", "1", "Other"))) {
            server.addCatalogueItem(WebServiceStandIn.EPISODE, id, mapOf("Title" to title, "SortTitle" to title, "SeriesID" to series, "SeasonNumber" to season, "EpisodeNumber" to "1"), "")
        }
        val field = openAddByTitle()
        host.tap(host.activity.findViewById(R.id.tv_series_button))
        val activity = search("twin", field)
        host.waitFor { host.row(shownResults(activity), "Twin Peaks") != null }
        host.row(shownResults(activity), "Twin Peaks")!!.performClick()
        fun add() = host.touch(host.views(activity.findViewById(R.id.toolbar), androidx.appcompat.view.menu.ActionMenuItemView::class.java).single { it.text.toString() == "Add" })
        host.waitFor { host.row(host.shown()!!.requireView(), "2 Seasons, 2 Episodes") != null }
        host.row(host.shown()!!.requireView(), "2 Seasons, 2 Episodes")!!.performClick()
        host.waitFor { host.row(host.shown()!!.requireView(), "1. Pilot") != null }
        val seasons = host.views(host.shown()!!.requireView(), android.widget.TextView::class.java).filter { it.isShown }
        assertEquals(listOf("Season 1", "1. Pilot", "Season 2", "1. Arbitrary Law"), seasons.map { it.text.toString() })
        // in the White theme each row reads at 4.5:1, also the fainter titles of the episodes not in the collection
        assertEquals(emptyList<CharSequence>(), seasons.filter { text -> host.contrast(text.currentTextColor, generateSequence<View>(text) { it.parent as? View }.firstNotNullOf { (it.background as? android.graphics.drawable.ColorDrawable)?.color }) < 4.5 }.map { it.text })
        // and each episode's row, which opens it, takes a finger: 48dp tall at the least
        assertEquals(emptyList<String>(), listOf("1. Pilot", "1. Arbitrary Law").filter { host.row(host.shown()!!.requireView(), it)!!.height < 48 * activity.resources.displayMetrics.density })
        host.row(host.shown()!!.requireView(), "1. Pilot")!!.performClick()
        host.waitFor { (host.shown() as? app.itemdetails.ItemDetailsFragment)?.currentItem?.title == "Pilot" }
        synchronized(server) {
            add()
            // while the add waits on the stand-in, Back to the seasons, then side menu > Adding queue: the series, queued before its episode, reads its title
            activity.onBackPressed()
            host.idle()
            assertTrue(host.shown() is app.obvaren.ObvaRenListFragment)
            // the list of all episodes, reloading, offers no All
            assertTrue(host.views(activity.findViewById(R.id.toolbar), androidx.appcompat.view.menu.ActionMenuItemView::class.java).none { it.isShown && it.text.toString() == "All" })
            val drawer = activity.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
            // a finger swiped in from the screen's left edge, a move each 10 ms as a touch screen reports them: enough moves
            // that all 20 Robolectric's VelocityTracker keeps are this swipe's (a pooled one keeps an earlier test's otherwise)
            val time = android.os.SystemClock.uptimeMillis()
            for (i in 0..24) drawer.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 10L * i, if (i == 0) 0 else 2, 2f + 29f * i, 800f, 0))
            drawer.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 250L, android.view.MotionEvent.ACTION_UP, 698f, 800f, 0))
            host.waitFor(5) { drawer.computeScroll(); drawer.isDrawerOpen(androidx.core.view.GravityCompat.START) }
            host.tap(activity.findViewById(R.id.drawer_item_title_add_queue))
            host.waitFor { drawer.computeScroll(); !drawer.isDrawerVisible(androidx.core.view.GravityCompat.START) }
            host.waitFor { host.row(host.shown()!!.requireView(), "Twin Peaks")?.let { (it.parent as RecyclerView).getChildAdapterPosition(it) } == 0 }
        }
        // the series, not in the collection, is added with its episode, and the queue empties
        host.waitFor { server.getPersonalData("anna", WebServiceStandIn.SERIE, "s1") != null && server.getPersonalData("anna", WebServiceStandIn.EPISODE, "e1") != null && ItemDatabase.getEpisodesForSerie("s1").map { it.idOnServer to it.isHidden } == listOf("e1" to true) && !ItemDatabase.hasItemsToAdd() }
        // a series of 151 episodes lists its seasons, each row (All seasons too) 48dp tall, and Season 2 opens its own episodes
        server.addCatalogueItem(WebServiceStandIn.SERIE, "s3", mapOf("Title" to "Doctor Who", "SortTitle" to "Doctor Who"), "")
        for (n in 1..151) server.addCatalogueItem(WebServiceStandIn.EPISODE, "w$n", mapOf("Title" to "Part $n", "SortTitle" to "Part $n", "SeriesID" to "s3", "SeasonNumber" to "${1 + n / 101}", "EpisodeNumber" to "${n - n / 101 * 100}"), "")
        val who = openAddByTitle()
        host.tap(activity.findViewById(R.id.tv_series_button))
        search("who", who)
        host.waitFor { host.row(shownResults(activity), "Doctor Who") != null }
        host.row(shownResults(activity), "Doctor Who")!!.performClick()
        host.waitFor { host.row(host.shown()!!.requireView(), "2 Seasons, 151 Episodes") != null }
        host.row(host.shown()!!.requireView(), "2 Seasons, 151 Episodes")!!.performClick()
        host.waitFor { host.row(host.shown()!!.requireView(), "Season 2") != null }
        assertEquals(emptyList<String>(), listOf("All seasons", "Season 1", "Season 2").filter { (host.row(host.shown()!!.requireView(), it)?.height ?: 0) < 48 * activity.resources.displayMetrics.density })
        host.tap(host.row(host.shown()!!.requireView(), "Season 2")!!)
        fun firstEpisode() = host.views(host.shown()!!.requireView(), android.widget.TextView::class.java).firstOrNull { it.isShown && it.text.startsWith("1. Part") }?.text?.toString()
        host.waitFor { firstEpisode() != null }
        assertEquals("1. Part 101", firstEpisode())
        // Back from its episode: the season's episodes again
        host.tap(host.row(host.shown()!!.requireView(), "1. Part 101")!!)
        host.waitFor { (host.shown() as? app.itemdetails.ItemDetailsFragment)?.currentItem?.title == "Part 101" }
        activity.onBackPressed()
        host.waitFor { firstEpisode() != null || host.row(host.shown()!!.requireView(), "Season 2") != null }
        assertEquals("1. Part 101", firstEpisode())
        // Back, then (Season 2 again) the toolbar's arrow: the seasons, headed so, under All; a further Back the series' details
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        for (arrow in listOf(false, true)) {
            if (arrow) {
                host.tap(host.row(host.shown()!!.requireView(), "Season 2")!!)
                host.waitFor { firstEpisode() == "1. Part 101" && activity.supportActionBar!!.title == "Episodes" }
                // a frame drawn, as the phone draws each, clears the shade the side menu, closed above, left (else it takes the tap)
                activity.window.decorView.let { it.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(it.width, it.height, android.graphics.Bitmap.Config.ARGB_8888))) }
                host.touch(host.views(toolbar, android.widget.ImageButton::class.java).first { it.drawable === toolbar.navigationIcon })
            } else activity.onBackPressed()
            host.waitFor { host.row(host.shown()!!.requireView(), "All seasons") != null }
            assertEquals(listOf("Seasons", true), listOf(activity.supportActionBar!!.title, host.views(toolbar, androidx.appcompat.view.menu.ActionMenuItemView::class.java).any { it.isShown && it.text.toString() == "All" }))
        }
        activity.onBackPressed()
        host.waitFor { (host.shown() as? app.itemdetails.ItemDetailsFragment)?.currentItem?.title == "Doctor Who" }
    }

    /** The TV series search's type menu: a type tapped there is the series type, shown in its field, and the menu closes; the movie type stays. */
    @Test
    fun aTypeTappedInTheSeriesTypeMenuBecomesTheSeriesType() {
        openAddByTitle()
        val activity = host.activity
        host.tap(activity.findViewById(R.id.tv_series_button))
        host.tap(activity.findViewById(R.id.choose_serie_type))
        val popup = shadowOf(activity.application).latestPopupWindow
        // laid out as on a phone's screen, so its list has its rows
        popup.contentView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST))
        popup.contentView.layout(0, 0, 1000, popup.contentView.measuredHeight)
        val netflix = host.views(popup.contentView.findViewById(R.id.serie_types_list), android.widget.TextView::class.java).first { it.text.toString() == "Netflix" }
        netflix.performClick()
        host.idle()

        assertEquals("Netflix", activity.findViewById<android.widget.TextView>(R.id.choose_serie_type_value).text.toString())
        assertEquals(listOf("Netflix", ""), listOf(AppSettings.getPreferences()!!.getString("ADD_TITLE_SERIE_TYPE", ""), AppSettings.getPreferences()!!.getString("add_title_movie_type", "")))
        assertTrue(!popup.isShowing)
    }

    @Test
    fun aBarcodeNotReleasedInTheChosenCountryIsSearchedAgainInAllCountriesOnRequest() {
        val activity = search("4010232012340")
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // nothing in the United States: the search ran again without the country and asks first
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.search_again_prompt), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val results = shownResults(activity)
        assertEquals(1, results.adapter!!.itemCount)
        assertEquals("Heat", results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.TextView>(R.id.title).text.toString())
    }
}
