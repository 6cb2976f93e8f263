package parts.contribute

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.collection.CollectionFragment
import app.database.ListState
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.Country
import app.movies.DiscType
import app.movies.ItemType
import app.movies.Language
import app.movies.PersonalData
import app.movies.AudioTrack
import app.movies.Subtitle
import app.collection2.MovieGroup
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import app.database.ItemDatabase
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import parts.discover.ScreenHost
import settings.AppSettings
import standin.WebServiceStandIn
import java.io.ByteArrayInputStream
import java.text.DateFormat
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.util.Collections
import java.util.GregorianCalendar
import java.util.TimeZone

/** Titles created on their screens (contributions: details/DetailsToolbarTest) reach the service's catalogue and the local database. */
@RunWith(RobolectricTestRunner::class)
class CreateTitlesTest {

    private val host = ScreenHost()
    private val zone = TimeZone.getDefault()

    @Before
    fun start() {
        host.freshDatabase().start("anna")
        host.sync()
    }

    @After
    fun stop() {
        host.stop()
        TimeZone.setDefault(zone)
    }

    /** A day picked (month from 0), as the titles keep it: its midnight in UTC, whatever the device's time zone. */
    private fun utcDay(year: Int, month: Int, day: Int) = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, day) }.timeInMillis

    private fun done() {
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
    }

    /** Closes the latest dialog with OK once it shows the message. */
    private fun confirm(message: String) {
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == message }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
    }

    /** The add-title screen (as the collection's menu opens it), its Create title button and the kind picked in the dialog. */
    private fun create(kind: Int) {
        host.activity.openFragment(Screen.SEARCH_ITEM)
        host.idle()
        host.activity.findViewById<View>(R.id.create_title_button).performClick()
        host.idle()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(kind).performClick()
        host.idle()
    }

    /** Taps the date row and picks the day (month from 0) in the date picker it opens; the row then shows that day. */
    private fun pickDate(row: Int, value: Int, year: Int, month: Int, day: Int) {
        val shown = host.activity.findViewById<TextView>(value)
        // no date shows before one is picked
        assertEquals(host.activity.getString(R.string.not_required), shown.text.toString())
        host.tap(host.activity.findViewById(row))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.datePicker.updateDate(year, month, day)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(GregorianCalendar(year, month, day).time), shown.text.toString())
    }

    @Test
    fun createdMovieIsInTheCatalogueTheCollectionAndTheDatabase() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"))
        create(R.id.create_movie)
        confirm(host.activity.getString(R.string.create_movie_warning))
        pickDate(R.id.releaseDate_container, R.id.tv_releaseDate, 1998, 4, 3)
        // the parental rating row offers the United States ratings for Denmark, and shows the one picked
        host.tap(host.activity.findViewById(R.id.country_container))
        host.pick("Denmark")
        host.tap(host.activity.findViewById(R.id.parentalRaiting_container))
        host.pick("R")
        assertEquals("R", host.activity.findViewById<TextView>(R.id.tv_parentalRaiting).text.toString())
        // the IMDb search left with back hands no id to the form, which stays
        host.tap(host.activity.findViewById(R.id.search_IMDB))
        host.activity.onBackPressed()
        host.idle()
        assertEquals(Screen.CREATE_MOVIE, (host.shown() as app.ui.Screen).getScreen())
        host.activity.findViewById<EditText>(R.id.et_title).setText("Festen")
        host.type(R.id.et_IMDB, "tt0154420")
        host.activity.findViewById<EditText>(R.id.et_runningTime).setText("115")
        host.tap(R.id.production_countries_container)
        host.pick("Denmark")
        host.pick("Sweden")
        editorDone()
        // Two production companies typed and added, the editor opened for each; a website and a YouTube trailer id
        addTyped(R.id.production_companies_container, R.string.details_production_companies, "Nimbus Film", "Zentropa")
        assertEquals("Zentropa, Nimbus Film", (host.reach(R.id.production_companies) as TextView).text.toString())
        host.activity.findViewById<EditText>(R.id.website).setText("http://festen.dk")
        host.activity.findViewById<EditText>(R.id.youtube_trailer_id).setText("f3sT3nTr41l")
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Festen"))
        val companies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(host.server.getFile(host.server.getReports("ContributeMovieData").single()["xmlfile"]))).getElementsByTagName("Company")
        assertEquals(listOf("Zentropa", "Nimbus Film"), (0 until companies.length).map { companies.item(it).textContent })

        val id = host.server.findCatalogueItem(WebServiceStandIn.MOVIE, "Title", "Festen")!!
        assertEquals("Festen", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "SortTitle"))
        assertEquals("5/3/1998 12:0:00 AM", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "ReleaseDate"))
        assertEquals("4", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "Rating"))
        assertEquals("tt0154420", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "ImdbId"))
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.MOVIE, id))
        // reloaded by the id the service gave it, and after the next sync, with what was sent
        host.sync()
        val movie = ItemDatabase.getMovie(id)!!
        assertEquals("Festen", movie.title)
        assertEquals(listOf(4L, utcDay(1998, 4, 3)), listOf(movie.parentalRating.position.toLong(), movie.countryReleaseDate))
        assertEquals("tt0154420", movie.remoteIds["IMDB"])
        assertEquals(listOf(115, listOf(Country.DENMARK, Country.SWEDEN), Language.ENGLISH, MovieGroup.OWNED_FOR_KEEPS), listOf(movie.position, movie.productionCountries, movie.language, movie.crew.group))
        assertEquals(listOf(listOf("Zentropa", "Nimbus Film"), "http://festen.dk", "f3sT3nTr41l"), listOf(movie.productionCompanies, movie.countryWebsite, movie.youtubeTrailer))
        // its details miss none of them, and a Contribute sends them unchanged
        contributeFromDetails("Festen", R.string.contribute_movie_warning, listOf("Parental rating", "R"), listOf("Release date", DateFormat.getDateInstance(DateFormat.MEDIUM).format(GregorianCalendar(1998, 4, 3).time)),
            listOf("IMDb", "tt0154420"), listOf("Running time", "1:55"), listOf("Production countries", "Denmark, Sweden"), listOf("Language", "English"),
            listOf("Production companies", "Zentropa, Nimbus Film"), listOf("Website", "http://festen.dk"), listOf("Trailer"))
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "Personal") == "False" }
        assertEquals(listOf("4", "5/3/1998 12:0:00 AM", "tt0154420"), listOf("Rating", "ReleaseDate", "ImdbId").map { host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, it) })
        assertSentUnchanged("ContributeMovieData", "Global/Runningtime" to "115", "ProductionCountries" to "Denmark|Sweden", "LanguageSpecific/Language" to "English",
            "LanguageSpecific/LanguageCode" to "en", "Personal/LanguageCode" to "en", "Personal/Group" to "OWNED_FOR_KEEPS",
            "ProductionCompanies" to "Zentropa|Nimbus Film", "CountrySpecific/Website" to "http://festen.dk", "LanguageSpecific/YoutubeTrailerId" to "f3sT3nTr41l")
    }

    /**
     * The title's two documents that the service received, at its creation and at its Contribute: the text at each path
     * (the document's parts and elements, "/" between them; a list's entries joined with "|") is the one given, in both.
     */
    private fun assertSentUnchanged(command: String, vararg expected: kotlin.Pair<String, String>) {
        fun Node.children() = generateSequence(firstChild) { it.nextSibling }.filterIsInstance<Element>()
        val sent = host.server.getReports(command).map { report ->
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(host.server.getFile(report["xmlfile"]))).documentElement
            expected.map { (path, _) -> path.split("/").fold(root) { el, tag -> el.children().first { it.tagName == tag } }.let { el -> el.children().joinToString("|") { it.textContent }.ifEmpty { el.textContent } } }
        }
        assertEquals(listOf(expected.map { it.second }, expected.map { it.second }), sent)
    }

    /** Taps the title's row on the collection (the side menu's My collection), and waits for its details. */
    private fun openFromCollection(title: String) {
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        val row = { (host.shown() as? CollectionFragment)?.view?.let { host.row(it, title) } }
        host.waitFor { row()?.tag is MediaItem }
        row()!!.performClick()
        host.idle()
        host.waitFor { (host.shown() as ItemDetailsFragment).currentItem != null }
    }

    /** The shown texts of the page the details' pager shows (its neighbours' pages lie beside it), laid out as on a phone. */
    private fun detailsTexts(): List<String> {
        val root = host.shown()!!.requireView()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        val pager = host.views(root, ViewPager::class.java).single()
        val page = (0 until pager.childCount).map(pager::getChildAt).single { it.left == pager.scrollX }
        return host.views(page, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
    }

    /** Taps the title's row on the collection (the side menu's My collection), then Contribute in its details' overflow, fills the form and sends it. */
    private fun contributeFromDetails(title: String, warning: Int, vararg rows: List<String>, fill: () -> Unit = {}) {
        openFromCollection(title)
        val texts = detailsTexts()
        for (row in rows) assertTrue(texts.toString(), Collections.indexOfSubList(texts, row) >= 0)
        assertTrue(texts.toString(), texts.none { text -> text.startsWith("Missing") && rows.any { text.split(": ", ", ", " - ").contains(it[0]) } })
        host.activity.invalidateOptionsMenu()
        host.idle()
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0)
        host.idle()
        Shadow.extract<ShadowWindowManagerImpl>(host.activity.windowManager).views.firstNotNullOf { it.findViewById<View>(R.id.menu_item_contribute_to_service) }.performClick()
        host.idle()
        confirm(host.activity.getString(warning))
        fill()
        host.tap(host.activity.findViewById<CheckBox>(R.id.correct_confirm))
        done()
        host.idle()
    }

    /** Taps Done on the editor a row of the form opened, which takes the user back to the form. */
    private fun editorDone() {
        host.activity.invalidateOptionsMenu()
        host.idle()
        done()
        host.idle()
    }

    @Test
    fun movieFormLeftWithoutEditsClosesWithoutTheDiscardPrompt() {
        create(R.id.create_movie)
        confirm(host.activity.getString(R.string.create_movie_warning))
        host.activity.onBackPressed()
        host.idle()
        assertEquals(host.activity.getString(R.string.create_movie_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(Screen.CREATE_MOVIE == (host.shown() as? app.ui.Screen)?.getScreen())
    }

    @Test
    fun genresLanguagesAndCountriesPickedForAMovieAreShownAndSent() {
        // a synced title brings its genres to the genres picker
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Heat", "SortTitle" to "Heat", "Genres" to "Crime|Drama"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody(PersonalData().toXml("m1", ItemType.MOVIE))
        host.sync()
        create(R.id.create_movie)
        confirm(host.activity.getString(R.string.create_movie_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Festen")
        host.tap(R.id.genres_container)
        host.pick("Drama")
        editorDone()
        assertEquals("Drama", (host.reach(R.id.genres) as TextView).text.toString())
        host.tap(R.id.spoken_languages_container)
        host.pick("Danish")
        host.pick("Tagalog")
        editorDone()
        assertEquals("Danish, Tagalog", (host.reach(R.id.spoken_languages) as TextView).text.toString())
        // reopened, the editor has those two ticked, and no other language without a locale id
        host.tap(R.id.spoken_languages_container)
        assertEquals("Selected languages: Danish, Tagalog", host.activity.findViewById<TextView>(R.id.selected_languages).text.toString())
        editorDone()
        // the countries editor names the countries picked
        host.tap(R.id.production_countries_container)
        val selected = host.activity.findViewById<TextView>(R.id.selected_countries)
        assertEquals("Selected countries: None", selected.text.toString())
        host.pick("Denmark")
        assertEquals("Selected countries: Denmark", selected.text.toString())
        editorDone()
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Festen"))

        val id = host.server.findCatalogueItem(WebServiceStandIn.MOVIE, "Title", "Festen")!!
        assertEquals("Drama", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "Genres"))
        assertEquals("Danish|Tagalog", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, id, "SpokenLanguages"))
        assertEquals(listOf("Drama"), ItemDatabase.getMovie(id)!!.tags.genres)
        assertEquals(listOf(Language.DANISH, Language.TAGALOG), ItemDatabase.getMovie(id)!!.spokenLanguages)
    }

    @Test
    fun createdSeriesIsInTheCatalogueTheCollectionAndTheDatabase() {
        // a synced series brings its genres to the genres picker
        host.server.addCatalogueItem(WebServiceStandIn.SERIE, "s1", mapOf("Title" to "Matador", "SortTitle" to "Matador", "Genres" to "Period drama"), "")
        ApiCall(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended).addParam("seriesid", "s1").executeWithBody(PersonalData().toXml("s1", ItemType.TV_SERIES))
        host.sync()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        create(R.id.create_tvseries)
        confirm(host.activity.getString(R.string.create_tvseries_warning))
        pickDate(R.id.first_aired_container, R.id.first_aired, 2010, 8, 26)
        host.activity.findViewById<EditText>(R.id.et_title).setText("Borgen")
        host.activity.findViewById<EditText>(R.id.et_network).setText("DR1")
        host.activity.findViewById<EditText>(R.id.et_runningTime).setText("58")
        host.activity.findViewById<EditText>(R.id.et_IMDB).setText("tt1526318")
        // Denmark has no TV ratings of its own: the form offers the United States' ones, and the details name the one picked
        host.tap(host.activity.findViewById(R.id.country_container))
        host.pick("Denmark")
        host.tap(host.activity.findViewById(R.id.parentalRaiting_container))
        host.pick("TV-14")
        host.tap(R.id.genres_container)
        host.pick("Period drama")
        editorDone()
        assertEquals("Period drama", (host.reach(R.id.genres) as TextView).text.toString())
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Borgen"))

        val id = host.server.findCatalogueItem(WebServiceStandIn.SERIE, "Title", "Borgen")!!
        assertEquals("9/26/2010 12:0:00 AM", host.server.getCatalogueAttribute(WebServiceStandIn.SERIE, id, "FirstAired"))
        // the user's own series, as the other titles the user creates
        assertEquals("True", host.server.getCatalogueAttribute(WebServiceStandIn.SERIE, id, "Personal"))
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.SERIE, id))
        assertTrue(ItemDatabase.getSerieByRowId(ItemDatabase.findItemRowId(ItemType.TV_SERIES, id))!!.isPrivate)
        // the next sync brings back what was sent, which its details miss not, and a Contribute (its form has the IMDb id) sends unchanged
        host.sync()
        val series = ItemDatabase.getSerieByRowId(ItemDatabase.findItemRowId(ItemType.TV_SERIES, id))!!
        val aired = utcDay(2010, 8, 26)
        assertEquals(listOf(aired, aired, "DR1", "DR1", 58, 58, 5, "tt1526318"), listOf(series.originalFirstAired, series.countryFirstAired, series.originalNetwork, series.countryNetwork,
            series.position, series.countryRunningTime, series.parentalRating.position, series.remoteIds["IMDB"]))
        // Its seasons (the row of its details) create an episode with the first aired date picked, which the service keeps and the next sync brings back to its details
        openFromCollection("Borgen")
        tapRowWith(host.activity.getString(R.string.episodes))
        host.activity.invalidateOptionsMenu()
        host.idle()
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_create, 0)
        confirm(host.activity.getString(R.string.create_episode_info))
        host.activity.findViewById<EditText>(R.id.et_name).setText("Statsministeren")
        host.tap(R.id.first_aired_container)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { datePicker.updateDate(2010, 9, 3); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        editorDone()
        confirm(host.activity.getString(R.string.contribution_succeeded))
        val episode = host.server.findCatalogueItem(WebServiceStandIn.EPISODE, "Title", "Statsministeren")!!
        assertEquals("10/3/2010 12:0:00 AM", host.server.getCatalogueAttribute(WebServiceStandIn.EPISODE, episode, "FirstAired"))
        host.sync()
        val episodeAired = utcDay(2010, 9, 3)
        assertEquals(listOf(episodeAired), ItemDatabase.getEpisodesForSerie(id).map { it.originalFirstAired })
        openFromCollection("Borgen")
        tapRowWith(host.activity.getString(R.string.episodes))
        // the seasons list reads the day picked, as the details do
        tapRowWith("Aired " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(GregorianCalendar(2010, 9, 3).time))
        host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem?.idOnServer == episode.lowercase() }
        assertTrue(detailsTexts().toString(), Collections.indexOfSubList(detailsTexts(), listOf("First aired", DateFormat.getDateInstance(DateFormat.MEDIUM).format(GregorianCalendar(2010, 9, 3).time))) >= 0)
        contributeFromDetails("Borgen", R.string.contribute_tvseries_warning, listOf("First aired", DateFormat.getDateInstance(DateFormat.MEDIUM).format(GregorianCalendar(2010, 8, 26).time)), listOf("Network", "DR1"),
            listOf("Running time", "0:58"), listOf("Parental rating", "TV-14"), listOf("IMDb", "tt1526318"))
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.SERIE, id, "Personal") == "False" }
        assertSentUnchanged("ContributeSerieData", "Global/FirstAired" to "9/26/2010 12:0:00 AM", "Global/OriginalNetwork" to "DR1", "CountrySpecific/FirstAired" to "9/26/2010 12:0:00 AM",
            "CountrySpecific/Network" to "DR1", "CountrySpecific/ParentalRating" to "5", "Global/OriginalRunningTime" to "58", "CountrySpecific/RunningTime" to "58", "RemoteIDs" to "tt1526318", "LanguageSpecific/LanguageCode" to "en")
    }

    /** The series form's release country row sets the release country; the country and its parental rating stay. */
    @Test
    fun seriesReleaseCountryIsPickedOnItsOwnRow() {
        create(R.id.create_tvseries)
        confirm(host.activity.getString(R.string.create_tvseries_warning))
        host.tap(host.activity.findViewById(R.id.country_container))
        host.pick("Denmark")
        host.tap(host.activity.findViewById(R.id.parentalRaiting_container))
        host.pick("TV-14")
        host.tap(host.activity.findViewById(R.id.releasecountry_container))
        host.pick("Sweden")
        assertEquals(listOf("Sweden", "Denmark", "TV-14"), listOf(R.id.tv_releasecountry, R.id.tv_country, R.id.tv_parentalRaiting).map { host.activity.findViewById<TextView>(it).text.toString() })
    }

    /** Opens the form row's editor once per name, types the name in its field (its hint) and taps Add: each time, the names typed so far show ticked, the latest on top. */
    private fun addTyped(row: Int, hint: Int, vararg names: String) {
        for ((typed, name) in names.withIndex()) {
            host.tap(row)
            host.views(host.shown()!!.requireView(), EditText::class.java).single { it.isShown && it.hint == host.activity.getString(hint) }.setText(name)
            host.fingerOn(host.activity.getString(R.string.add), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
            val ticked = host.views(host.layOutScreen(), android.widget.CheckedTextView::class.java).filter { it.isShown && it.isChecked }.map { it.text.toString() }
            assertEquals(names.take(typed + 1).reversed(), ticked)
            editorDone()
        }
    }

    /** Waits for a shown row of the shown screen whose texts include the text, laid out as on a phone, and taps it. */
    private fun tapRowWith(text: String) {
        host.waitFor { host.rowWith(text) != null }
        host.rowWith(text)!!.performClick()
        host.idle()
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // a row's type icon read as drawn
    fun createdDiscIsInTheCatalogueTheCollectionAndTheDatabase() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        create(R.id.create_disc_title)
        confirm(host.activity.getString(R.string.create_title_warning))
        // each row lies in the form's ScrollView with its words and a height a finger can tap
        for (row in listOf(R.id.front_cover_container, R.id.back_cover_container, R.id.et_col_num, R.id.group_container, R.id.et_originalTitle,
                R.id.et_sortTitle, R.id.et_edition, R.id.et_runningTime, R.id.et_countAs, R.id.et_productionYear, R.id.aspectRatio_container,
                R.id.videoStd_container, R.id.rating_cause, R.id.discs_container, R.id.et_IMDB, R.id.inherited_cast_and_crew, R.id.description_container,
                R.id.extraFeatures_container, R.id.media_type_container, R.id.cover_type_container, R.id.digital_copies_container,
                R.id.genres_container, R.id.studios_container, R.id.subtitles_container, R.id.audio_tracks_container, R.id.region_codes_container)) host.reach(row)
        // no release date until one is picked
        assertEquals(host.activity.getString(R.string.not_required), (host.reach(R.id.tv_releaseDate) as TextView).text.toString())
        host.type(R.id.et_title, "Festen")
        host.type(R.id.et_barcode, "123")
        done()
        val wrongBarcode = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(host.activity.getString(R.string.wrong_barcode_title), shadowOf(wrongBarcode).message.toString())
        assertFalse(shadowOf(wrongBarcode).title.toString(), shadowOf(wrongBarcode).title.contains("%"))
        wrongBarcode.dismiss()
        host.type(R.id.et_barcode, "5705535041225")
        host.type(R.id.et_IMDB, "tt0154420")
        host.type(R.id.et_runningTime, "105")
        host.tap(R.id.inherited_cast_and_crew)
        host.tap(R.id.country_container)
        host.pick("Denmark")
        host.tap(R.id.type_container)
        host.pick("Blu-ray")
        // a Blu-ray has its 3D box
        host.tap(R.id.blu_ray_3d)
        host.tap(R.id.releaseDate_container)
        (ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog).apply { datePicker.updateDate(2001, 2, 14); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        host.tap(R.id.parentalRaiting_container)
        host.pick("R")
        assertEquals("R", (host.reach(R.id.tv_parentalRaiting) as TextView).text.toString())
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(GregorianCalendar(2001, 2, 14).time), (host.reach(R.id.tv_releaseDate) as TextView).text.toString())
        // Two region codes and two studios, picked in the editors Add missing data opens; a studio typed shows ticked when its editor opens again
        host.tap(R.id.region_codes_container)
        for (region in listOf("Region 2", "Region B")) host.tap(host.rowWith(region)!!)
        editorDone()
        addTyped(R.id.studios_container, R.string.studio, "Nimbus Film", "Zentropa")
        assertEquals("Zentropa, Nimbus Film", (host.reach(R.id.studios) as TextView).text.toString())
        // A digital copy, picked in its editor
        host.tap(R.id.digital_copies_container)
        host.tap(host.rowWith("Digital HD")!!)
        editorDone()
        // A cover type with its slip cover, two subtitles and two audio tracks, each picked in its editor's dialogs
        host.tap(R.id.cover_type_container)
        host.fingerOn(host.activity.getString(R.string.slip_cover), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        host.tap(host.rowWith("Metal case")!!)
        editorDone()
        // reopened, the editor keeps the slip cover and the type (shown as Metal case, kept as Metal Case) ticked
        host.tap(R.id.cover_type_container)
        editorDone()
        host.tap(R.id.subtitles_container)
        for (language in listOf("Danish", "English", "Other")) host.addInDialog(R.id.add_subtitle, R.id.kind to language)
        // A subtitle and a track added with nothing picked read Not specified, and are not sent
        host.addInDialog(R.id.add_subtitle)
        editorDone()
        host.tap(R.id.audio_tracks_container)
        host.addInDialog(R.id.add_track, R.id.kind to "Danish", R.id.type to "Dolby Digital", R.id.channels to "5.1")
        host.addInDialog(R.id.add_track, R.id.kind to "Commentary", R.id.type to "MPEG Audio", R.id.channels to "2.0")
        host.addInDialog(R.id.add_track)
        // The MPEG codec, picked in its list as MPEG Audio, reads so on its row
        assertEquals(listOf("5.1 Dolby Digital", "2.0 MPEG Audio", "Not specified"), host.views(host.shown()!!.requireView(), TextView::class.java).filter { it.id == R.id.audio_track_info && it.text.isNotEmpty() }.map { it.text.toString() })
        editorDone()
        // an Other subtitle and a Commentary track read by their kind
        assertEquals(listOf("Metal Case (Slip cover)", "Danish, English, Other, Not specified", "Danish, Commentary, Not specified"), listOf(R.id.cover_type, R.id.subtitles, R.id.audio_tracks).map { (host.reach(it) as TextView).text.toString() })
        // the discs: the form's first disc is named, and a bonus disc is added
        host.tap(R.id.discs_container)
        host.tap(host.views(host.shown()!!.requireView(), View::class.java).first { it.id == R.id.edit })
        host.activity.findViewById<EditText>(R.id.name).setText("Feature disc")
        done()
        host.idle()
        host.tap(host.activity.findViewById(R.id.add_track))
        host.activity.findViewById<EditText>(R.id.name).setText("Bonus material")
        host.activity.findViewById<CheckBox>(R.id.bonus_disc).performClick()
        done()
        host.idle()
        done()
        host.idle()
        assertEquals("2", (host.reach(R.id.discs) as TextView).text.toString())
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Festen"))

        val id = host.server.findCatalogueItem(WebServiceStandIn.TITLE, "SortTitle", "Festen")!!
        // the form tints the Blu-ray icon it shows, which a Blu-ray row then draws in its own colour
        val rowIcon = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        host.activity.getDrawable(R.drawable.collection_item_type_bluray)!!.apply { setBounds(0, 0, 1, 1) }.draw(android.graphics.Canvas(rowIcon))
        assertEquals(0xFF1E88E5.toInt(), rowIcon.getPixel(0, 0))
        assertEquals("5705535041225", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "Barcode"))
        assertEquals("Denmark", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "ReleaseCountry"))
        assertEquals("true", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "Is3d"))
        assertEquals(utcDay(2001, 2, 14).toString(), host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "ReleaseDate"))
        assertEquals("4", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "ParentalRating"))
        assertEquals("Blu-ray", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "DiscTypes"))
        assertEquals(listOf("Metal Case", "True"), listOf("CoverType", "SlipCover").map { host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, it) })
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.TITLE, id))
        assertEquals("Festen", ItemDatabase.getDiscTitle(id)!!.sortTitle)
        // the discs went to the service, which the title was reloaded from
        assertEquals(listOf("Feature disc" to false, "Bonus material" to true), ItemDatabase.getDiscTitle(id)!!.physicalDiscs.map { it.name to it.isBonusDisc })
        // the next sync brings back what was sent, which its details miss not, and a Contribute sends unchanged
        host.sync()
        val disc = ItemDatabase.getDiscTitle(id)!!
        assertEquals(listOf(4L, utcDay(2001, 2, 14)), listOf(disc.parentalRating.position.toLong(), disc.releaseDate))
        assertEquals("tt0154420", disc.imdbId)
        assertEquals(Country.DENMARK, disc.releaseCountry)
        assertEquals(listOf(DiscType.BLU_RAY), disc.discTypes)
        assertEquals(105, disc.position)
        assertEquals(Triple(listOf("2", "B"), listOf("Zentropa", "Nimbus Film"), listOf("Digital HD")), Triple(disc.regionCodes, disc.studios.map { it.name }, disc.digitalCopies))
        assertEquals(listOf("Metal Case", true, listOf("Danish", "English", "Other"), listOf("Danish 5.1 Dolby Digital", "Commentary 2.0 MPEG Audio")), listOf(disc.cover.type, disc.cover.isSlipCover,
            disc.subtitles.tracks.map { if (it.kind == Subtitle.SubtitleKind.LANGUAGE) it.language.displayName else it.kind.label },
            disc.audioTracks.map { "${if (it.kind == AudioTrack.AudioKind.LANGUAGE) it.language.displayName else it.kind.label} ${it.channels.label} ${it.type.label}" }))
        contributeFromDetails("Festen", R.string.contribute_title_warning, listOf("Parental rating", "R"), listOf("Release date", DateFormat.getDateInstance(DateFormat.MEDIUM).format(GregorianCalendar(2001, 2, 14).time)),
            listOf("IMDb", "tt0154420"), listOf("Running time", "1:45"), listOf("Region codes", "Region 2, Region B"), listOf("Studios", "Zentropa, Nimbus Film"), listOf("Digital copy", "Digital HD"),
            listOf("Cover type", "Metal Case"), listOf("Subtitles", "Danish"), listOf("English"), listOf("Other"), listOf("Audio tracks", "5.1 Dolby Digital"), listOf("2.0 MPEG Audio", "Commentary"))
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "Personal") == "False" }
        assertEquals(listOf("4", utcDay(2001, 2, 14).toString(), "tt0154420", "Blu-ray"), listOf("ParentalRating", "ReleaseDate", "ImdbId", "DiscTypes").map { host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, it) })
        assertSentUnchanged("ContributeDiscTitleData", "Global/RunningTime" to "105", "Global/SlipCover" to "True")
        // A disc created with its IMDb id and no barcode opens its Contribute, which sends once a barcode is given
        host.waitFor { !ShadowDialog.getLatestDialog().isShowing }
        create(R.id.create_disc_title)
        confirm(host.activity.getString(R.string.create_title_warning))
        host.type(R.id.et_title, "Jagten")
        host.type(R.id.et_IMDB, "tt2106476")
        host.tap(R.id.inherited_cast_and_crew)
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Jagten"))
        contributeFromDetails("Jagten", R.string.contribute_title_warning) { host.type(R.id.et_barcode, "4006381333931") }
        val jagten = host.server.findCatalogueItem(WebServiceStandIn.TITLE, "SortTitle", "Jagten")!!
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, jagten, "Barcode") == "4006381333931" && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the movies' rows read as drawn
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // on a phone
    fun createdMovieCollectionHoldsTheMoviesPickedForIt() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Festforberedelserne", "SortTitle" to "Festforberedelserne"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Idioterne", "SortTitle" to "Idioterne"), "")
        create(R.id.create_moviecollection)
        confirm(host.activity.getString(R.string.create_moviecollection_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Dogme 95")
        // the movies row opens their editor, which opens the movie picker while it holds none
        host.tap(host.activity.findViewById(R.id.movies_container))
        host.activity.invalidateOptionsMenu()
        host.idle()
        val search = host.views(host.activity.window.decorView, EditTextWithClearButton::class.java).first()
        search.editText.setText("fest")
        search.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = host.activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
        host.waitFor {
            results.measure(0, 0)
            results.layout(0, 0, 1000, 2000)
            results.adapter?.itemCount == 1 && results.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.select_button_icon)?.visibility == View.VISIBLE
        }
        results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.select_button).performClick()
        host.activity.findViewById<View>(R.id.accept_button).performClick()
        host.idle()
        // back in the editor, the picked movie is a row of its list
        host.waitFor {
            val list = host.activity.findViewById<View>(R.id.movies_list).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
            host.views(list, TextView::class.java).any { it.text.toString() == "Festforberedelserne" }
        }
        // its row shows its drag handle at 3:1 or more and the grey block where its cover goes; Remove all asks first
        val list = host.activity.findViewById<View>(R.id.movies_list)
        assertEquals(listOf<String>(), host.faintOnToolbar(list))
        assertTrue(host.views(list, android.widget.ImageView::class.java).filter { it.id == R.id.drag_handle || it.id == R.id.empty_thumb && it.isShown }.map { it.drawable ?: it.background }.let { it.size == 2 && null !in it })
        host.fingerOn(host.activity.getString(R.string.remove_all), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        ShadowAlertDialog.getLatestAlertDialog().let { assertEquals(host.activity.getString(R.string.remove_all), shadowOf(it).title); it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
        done()
        host.idle()
        assertEquals("Festforberedelserne", host.activity.findViewById<TextView>(R.id.movies).text.toString())
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Dogme 95"))

        val id = host.server.findCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "Title", "Dogme 95")!!
        assertEquals("m1", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE_COLLECTION, id, "MovieIDs"))
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.MOVIE_COLLECTION, id))
        assertTrue(ItemDatabase.findItemRowId(ItemType.MOVIE_COLLECTION, id) > 0)
        // stored with its movie
        assertEquals(id, ItemDatabase.findMovieCollectionItem("m1")?.idOnServer)
    }
}
