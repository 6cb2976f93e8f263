package parts.contribute

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import app.collection.CollectionFragment
import app.database.ListState
import app.fragments.AddMissingDataListFragment
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import org.junit.Assert.assertTrue
import settings.AppSettings
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment.ArgumentKey
import app.movies.ContributionField
import app.movies.Country
import app.movies.ItemType
import app.movies.Language
import app.movies.Movie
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import parts.discover.ScreenHost
import standin.WebServiceStandIn

/** A missing field is filled in on the add-missing-data screen and contributed to the catalogue. */
@RunWith(RobolectricTestRunner::class)
class AddMissingDataTest {

    private val host = ScreenHost()
    private val server get() = host.server

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
    }

    @After
    fun tearDown() = host.stop()

    /** Runs the main looper until the condition holds (the upload runs on a pool thread). */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shown screen's list of that id, laid out as on a phone screen. */
    private fun laidOut(id: Int) = host.shown()!!.requireView().findViewById<View>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
    }
    private fun rows() = laidOut(R.id.missing_data_list)
    private fun tapField(field: ContributionField) {
        host.views(rows(), View::class.java).first { it.tag == field }.performClick()
        host.idle()
    }
    /** Done, no message for the moderators: the upload starts, and the service's thanks end it. */
    private fun contribute(thanks: String) {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        host.idle()
        ShadowAlertDialog.getLatestAlertDialog().let { assertTrue("${shadowOf(it).message}", shadowOf(it).message.contains("contribution")); it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
        host.waitFor(20) { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && shadowOf(it).message?.toString() == thanks } }
    }
    /** The service's thanks confirmed: back on the rows. */
    private fun thanked() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the toolbar measured as drawn
    fun contributedTitleReachesTheCatalogueAndTheLocalMovie() {
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Matrx", "SortTitle" to "Matrx"), "")
        assertNull(Movie("m1").apply { title = "Matrx"; sortTitle = "Matrx" }.saveToDatabase())
        AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE)
        val activity = host.launch().activity

        activity.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, Bundle().apply {
            putSerializable(ArgumentKey.MissingDataFieldType.name, ContributionField.TITLE)
            putString(ArgumentKey.ItemIdOnServer.name, "m1")
            putSerializable(ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
            putSerializable(ArgumentKey.ItemCountry.name, Country.UNITED_STATES)
            putSerializable(ArgumentKey.ItemLanguage.name, Language.ENGLISH)
            putBoolean(ArgumentKey.ShowHelp.name, false)
        })
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.title).setText("The Matrix")
        activity.findViewById<EditText>(R.id.sort_title).setText("Matrix, The")
        // Contribute reads on the toolbar of the White theme
        assertEquals(listOf<String>(), host.faintOnToolbar())
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // No message for the moderators: the upload starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { ItemDatabase.getMovie("m1")?.title == "The Matrix" }

        assertEquals("The Matrix", server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "Title"))
        assertEquals("Matrix, The", server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "SortTitle"))
        assertEquals("The Matrix", ItemDatabase.getMovie("m1")?.title)
    }

    /** The release date, poster, backdrop and covers editors show each row and picture slot by its word, and a finger there opens its picker. */
    @Test
    fun editorsRowsAndPictureSlotsOpenTheirPickersByTheirWords() {
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Matrx", "SortTitle" to "Matrx"), "")
        assertNull(Movie("m1").apply { title = "Matrx"; sortTitle = "Matrx" }.saveToDatabase())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = host.launch().activity
        fun open(field: ContributionField, type: ItemType) {
            activity.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, Bundle().apply {
                putSerializable(ArgumentKey.MissingDataFieldType.name, field)
                putString(ArgumentKey.ItemIdOnServer.name, "m1")
                putSerializable(ArgumentKey.ItemCollectionType.name, type)
                putSerializable(ArgumentKey.ItemCountry.name, Country.UNITED_STATES)
                putSerializable(ArgumentKey.ItemLanguage.name, Language.ENGLISH)
                putBoolean(ArgumentKey.ShowHelp.name, false)
            })
            host.idle()
        }
        fun finger(word: Int) = host.touch(host.views(host.shown()!!.requireView(), TextView::class.java).single { it.isShown && it.text.toString() == activity.getString(word) })
        /** The finger on the row's word opens a new drop-down. */
        fun dropDown(word: Int) {
            val before = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            finger(word)
            assertTrue(activity.getString(word), shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.let { it != null && it !== before && it.isShowing })
        }
        /** The finger on the slot's word asks the photo library for a picture. */
        fun slot(word: Int) {
            finger(word)
            assertEquals(activity.getString(word), Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult?.intent?.action)
        }
        open(ContributionField.RELEASE_DATE, ItemType.MOVIE)
        finger(R.string.details_release_date)
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        open(ContributionField.MOVIEPOSTER, ItemType.MOVIE)
        dropDown(R.string.language)
        slot(R.string.poster)
        open(ContributionField.MOVIEBACKDROP, ItemType.MOVIE)
        dropDown(R.string.content)
        dropDown(R.string.alignment)
        slot(R.string.backdrop)
        open(ContributionField.COVERS, ItemType.DISC)
        slot(R.string.front_cover)
        slot(R.string.back_cover)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // disc names measured as drawn
    fun rowsOfAMoviesAndADiscsMissingDataNameTheirFieldsAndOpenTheirEditors() {
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        for ((id, title) in listOf("km1" to "Stalker", "km3" to "Solaris")) server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t1", mapOf("Title" to "Alien DVD", "SortTitle" to "Alien DVD", "ReleaseCountry" to "United States"), "")
        app.api.ApiCall(app.api.ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        app.api.ApiCall(app.api.ApiEndpoint.PostAddTitleToCollectionExtended).addParam("titleid", "t1").executeWithBody("<PersonalData/>")
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host.launch()
        val collection = host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.sync()
        val label = host.activity.getString(R.string.addmissingdata)
        var detailsTexts = listOf<String>()
        /** The title's row tapped, then its details' link to its missing data: the words of the rows there. */
        fun missingData(title: String, missingWord: String): List<String> {
            host.waitFor { (host.row(collection.requireView(), title)?.tag as? MediaItem)?.title == title }
            host.row(collection.requireView(), title)!!.performClick()
            host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem?.title == title }
            val details = host.shown() as ItemDetailsFragment
            // the footer's link below the sections
            fun link(): TextView? {
                val root = details.requireView()
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, 1080, 30000)
                return host.views(root, TextView::class.java).firstOrNull { it.id == R.id.add_missing_data && it.isShown && it.text == label }
            }
            host.waitFor { link() != null }
            // the completeness rows say how complete the title is, and name each thing it misses
            val texts = host.views(details.requireView(), TextView::class.java).filter { it.isShown }.map { it.text.toString() }
            detailsTexts = texts
            assertTrue(texts.toString(), texts.any { it.matches(Regex("\\d+% complete")) } && texts.filter { it.startsWith("Missing") }.let { it.any { missing -> missing.contains(missingWord) } && it.all { missing -> missing.contains("Actors 1 to 5") && !missing.contains(", ,") } })
            link()!!.performClick()
            host.waitFor { host.shown() is AddMissingDataListFragment }
            ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
            // each row takes a finger: 48dp tall at the least
            assertEquals(listOf<Any>(), host.views(rows(), View::class.java).filter { it.tag is ContributionField && it.height < 48 * host.activity.resources.displayMetrics.density }.map { it.tag })
            return host.views(rows(), TextView::class.java).map { it.text.toString() }
        }
        /** The finger on the word Add of the empty field ticks nothing, then the name typed into the field its hint names and the finger on Add: the new name is ticked. */
        fun addNamed(hint: String, name: String) {
            val add = host.fingerOn(host.activity.getString(R.string.add), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
            assertTrue(!add.isEnabled && host.views(host.shown()!!.requireView(), android.widget.CheckedTextView::class.java).none { it.isChecked })
            host.views(host.shown()!!.requireView(), EditText::class.java).single { it.isShown && it.hint == hint }.setText(name)
            host.fingerOn(host.activity.getString(R.string.add), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
            assertTrue(name, host.rowWith(name)!!.findViewById<android.widget.CheckedTextView>(R.id.value).isChecked)
        }
        // a movie stored with no country or language: its rows name each field, and the settings' country or language they are for
        val movieRows = missingData("Alien", "Spoken languages")
        assertTrue(movieRows.toString(), movieRows.containsAll(listOf("Production year", "Release date (United States)", "Description (English)", "Tagline (English)")) && movieRows.none { it.contains("()") })
        tapField(ContributionField.TAGLINE)
        host.activity.findViewById<EditText>(R.id.tagline).setText("In space no one can hear you scream.")
        contribute("Thank you: Tagline of Alien is updated.")
        assertEquals("In space no one can hear you scream.", ItemDatabase.getMovie("m1")!!.tagline2)
        thanked()
        tapField(ContributionField.PRODUCTION_COMPANIES)
        addNamed(host.activity.getString(R.string.details_production_companies), "Brandywine")
        contribute("Thank you: ProductionCompanies of Alien is updated.")
        assertEquals("Brandywine" to listOf("Brandywine"), server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "ProductionCompanies") to ItemDatabase.getMovie("m1")!!.productionCompanies)
        thanked()
        // the description, and its source picked from the row that names it
        tapField(ContributionField.DESCRIPTION)
        host.activity.findViewById<EditText>(R.id.description_value).setText("A crew meets a creature.")
        host.fingerOn(host.activity.getString(R.string.details_description_source), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        host.pick(host.activity.getString(R.string.imdb))
        contribute("Thank you: Description of Alien is updated.")
        assertEquals("IMDB" to ("A crew meets a creature." to "IMDB"), server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "DescriptionSource") to ItemDatabase.getMovie("m1")!!.let { it.description to it.tagline })
        thanked()
        host.activity.onBackPressed()
        host.activity.onBackPressed()
        host.waitFor { host.shown() === collection }
        // the details read from the reloaded movie show the tagline, and it is no longer missing
        assertTrue(missingData("Alien", "Spoken languages").none { it.startsWith("Tagline") } && "In space no one can hear you scream." in detailsTexts)
        host.activity.onBackPressed()
        host.activity.onBackPressed()
        host.waitFor { host.shown() === collection }
        assertTrue(missingData("Alien DVD", "Disc type").containsAll(listOf("Media type", "Production year")))
        /** The editor's rows as drawn (width in px): each drag handle's image, at 3:1 or more, as each language flag; the texts of that id, each whole on one line; no other text of a row breaks a word or lies past its padding. */
        fun names(id: Int = R.id.disc_name, width: Int = 1080): List<String> {
            val rows = host.shown()!!.requireView().findViewById<ListView>(android.R.id.list)
            assertTrue(rows.isShown)
            rows.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, width, 1500)
            val texts = host.views(rows, TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }
            // each row's drag handle shows its image, at 3:1 or more on the row
            val handles = host.views(rows, android.widget.ImageView::class.java).filter { it.id == R.id.drag_handle }
            assertTrue(handles.all { it.drawable != null })
            assertEquals(listOf<String>(), (handles + host.views(rows, android.widget.ImageView::class.java).filter { it.id == R.id.language_flag && it.isShown }).flatMap { host.faintOnToolbar(it) })
            assertEquals(listOf<String>(), texts.filter { text -> (0 until text.lineCount - 1).any { !text.text[text.layout.getLineEnd(it) - 1].isWhitespace() } || text.bottom > (text.parent as View).let { it.height - it.paddingBottom } }.map { it.text.toString() })
            return texts.filter { it.id == id }.map { assertEquals(it.text.toString(), 1, it.lineCount); it.text.toString() }
        }
        fun discNames() = names()
        /** On a 360dp phone. */
        fun phoneNames(id: Int) = names(id, (360 * host.activity.resources.displayMetrics.density).toInt())
        /** The row's "Not specified" reads at 4.5:1 in the Black theme; its Edit opens its dialog, whose Delete takes it away. */
        fun deleteUnspecified() {
            val text = host.views(host.shown()!!.requireView(), TextView::class.java).first { it.text.toString() == host.activity.getString(R.string.not_specified) }
            assertTrue(host.contrastOnControl(text) >= 4.5)
            host.tap(generateSequence(text.parent as View) { it.parent as View }.first { it.findViewById<View>(R.id.edit) != null }.findViewById(R.id.edit))
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            host.idle()
        }
        tapField(ContributionField.DISCS)
        assertEquals(listOf<String>(), discNames())
        // each disc: Add, its name typed, the bonus box ticked for the second, Done
        for ((name, bonus) in listOf("Feature disc" to false, "Bonus material" to true)) {
            host.shown()!!.requireView().findViewById<View>(R.id.add_track).performClick()
            host.idle()
            host.activity.findViewById<EditText>(R.id.name).setText(name)
            if (bonus) host.activity.findViewById<CheckBox>(R.id.bonus_disc).performClick()
            shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
            host.idle()
        }
        assertEquals(listOf("Feature disc", "Bonus material"), discNames())
        contribute("Thank you: Discs of Alien DVD is updated.")
        // the service holds the discs by the names typed, and so does the database it reloaded from
        assertEquals(listOf("Feature disc" to false, "Bonus material" to true), ItemDatabase.getDiscTitle("t1")!!.physicalDiscs.map { it.name to it.isBonusDisc })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        // opened again: the stored discs show by name, and the first one's name is edited
        tapField(ContributionField.DISCS)
        assertEquals(listOf("Feature disc", "Bonus material"), discNames())
        host.tap(host.views(host.shown()!!.requireView(), View::class.java).first { it.id == R.id.edit })
        host.activity.findViewById<EditText>(R.id.name).setText("Main feature")
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        host.idle()
        assertEquals(listOf("Main feature", "Bonus material"), discNames())
        contribute("Thank you: Discs of Alien DVD is updated.")
        assertEquals(listOf("Main feature" to false, "Bonus material" to true), ItemDatabase.getDiscTitle("t1")!!.physicalDiscs.map { it.name to it.isBonusDisc })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        tapField(ContributionField.SUBTITLES)
        host.activity.findViewById<CheckBox>(R.id.not_contain).isChecked = true
        contribute("Thank you: Subtitles of Alien DVD is updated.")
        assertEquals("True", server.getCatalogueAttribute(WebServiceStandIn.TITLE, "t1", "SubtitlesNotPresent"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        // A subtitle added by its dialog (its language picked); the reloaded disc holds it
        // and one with nothing picked: the rows read whole on a phone
        tapField(ContributionField.SUBTITLES)
        /** The language flag the dialog shows reads at 3:1 or more on it, as drawn. */
        fun flagReads(dialog: AlertDialog) = assertEquals(listOf<String>(), host.faintOnToolbar(dialog.findViewById(R.id.language_flag)))
        host.addInDialog(R.id.add_subtitle, R.id.kind to "Danish") { flagReads(it) }
        host.addInDialog(R.id.add_subtitle)
        assertEquals(listOf("Danish", "Not specified"), phoneNames(R.id.language_name))
        deleteUnspecified()
        contribute("Thank you: Subtitles of Alien DVD is updated.")
        assertEquals(listOf(Language.DANISH), ItemDatabase.getDiscTitle("t1")!!.subtitles.tracks.map { it.language })
        thanked()
        // An audio track by its language, codec and channels, a Commentary and one with nothing picked, the same way
        tapField(ContributionField.AUDIO_TRACKS)
        host.addInDialog(R.id.add_track, R.id.kind to "Serbo-Croatian", R.id.type to "Dolby Digital Plus", R.id.channels to "7.1") { flagReads(it) }
        host.addInDialog(R.id.add_track, R.id.kind to "Commentary", R.id.type to "PCM (Uncompressed)", R.id.channels to "3.0 (Mono)")
        host.addInDialog(R.id.add_track)
        assertEquals(listOf("Serbo-Croatian", "Commentary", "Not specified"), phoneNames(R.id.language_name))
        deleteUnspecified()
        contribute("Thank you: AudioTracks of Alien DVD is updated.")
        thanked()
        // the parental rating: a United States disc's kind of rating, then TV-14 picked from the TV ratings
        tapField(ContributionField.PARENTAL_RATING)
        host.fingerOn(host.activity.getString(R.string.tv_series), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        host.touch(host.activity.findViewById(R.id.rating))
        host.pick("TV-14")
        assertEquals("TV-14", host.activity.findViewById<TextView>(R.id.rating_value).text.toString())
        host.activity.findViewById<EditText>(R.id.rating_cause).setText("Language")
        contribute("Thank you: ParentalRating of Alien DVD is updated.")
        assertEquals("5", server.getCatalogueAttribute(WebServiceStandIn.TITLE, "t1", "ParentalRating"))
        assertEquals(5 to "Language", ItemDatabase.getDiscTitle("t1")!!.parentalRating.let { it.position to it.description })
        thanked()
        // a studio the collection does not hold yet, typed and added by its word
        tapField(ContributionField.STUDIOS)
        addNamed(host.activity.getString(R.string.studio), "Zentropa")
        contribute("Thank you: Studios of Alien DVD is updated.")
        assertEquals("Zentropa" to listOf("Zentropa"), server.getCatalogueAttribute(WebServiceStandIn.TITLE, "t1", "Studios") to ItemDatabase.getDiscTitle("t1")!!.studios.map { it.name })
        thanked()
        tapField(ContributionField.ASPECT_RATIO)
        addNamed(host.activity.getString(R.string.aspect_ratio_hint), "2.39:1")
        contribute("Thank you: AspectRatio of Alien DVD is updated.")
        assertEquals("2.39:1", ItemDatabase.getDiscTitle("t1")!!.aspectRatio)
        thanked()
        // a cover type ticked, and the slip cover's box by its word
        tapField(ContributionField.COVER_TYPE)
        host.fingerOn(host.activity.getString(R.string.slip_cover), android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        host.tap(host.rowWith("Digipack")!!)
        contribute("Thank you: CoverType of Alien DVD is updated.")
        assertEquals("Digipack" to "True", server.getCatalogueAttribute(WebServiceStandIn.TITLE, "t1", "CoverType") to server.getCatalogueAttribute(WebServiceStandIn.TITLE, "t1", "SlipCover"))
        assertEquals("Digipack" to true, ItemDatabase.getDiscTitle("t1")!!.cover.let { it.type to it.isSlipCover })
        thanked()
        // the region codes by their names, No region code first and cleared by a region picked; the codes picked are sent
        tapField(ContributionField.REGION_CODES)
        fun regions() = host.views(laidOut(R.id.region_codes_list), android.widget.CheckedTextView::class.java).map { it.text.toString() + if (it.isChecked) " ticked" else "" }
        val names = listOf("No region code") + "123456ABC".map { "Region $it" }
        for (name in listOf("No region code", "Region 1", "Region A")) host.tap(host.rowWith(name)!!)
        assertEquals(names.map { if (it == "Region 1" || it == "Region A") "$it ticked" else it }, regions())
        contribute("Thank you: RegionCodes of Alien DVD is updated.")
        assertEquals("1|A" to listOf("1", "A"), server.getCatalogueAttribute(WebServiceStandIn.TITLE, "t1", "RegionCodes") to ItemDatabase.getDiscTitle("t1")!!.regionCodes)
        thanked()
        // Two movies, each found by its name and ticked, Solaris before Stalker: the reloaded disc holds them in that order
        tapField(ContributionField.MOVIES)
        for (title in listOf("Solaris", "Stalker")) {
            if (host.shown() !is app.enums.SearchMovieFragment) host.tap(host.activity.findViewById(R.id.add_button))
            host.waitFor { host.shown() is app.enums.SearchMovieFragment }
            host.views(host.activity.window.decorView, EditTextWithClearButton::class.java).single().editText.apply { setText(title) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            host.waitFor { host.row(host.shown()!!.requireView(), title) != null }
            host.tick { host.row(host.shown()!!.requireView(), title)!! }
            host.tap(host.activity.findViewById(R.id.accept_button))
            host.waitFor { host.rowWith(title) != null }
        }
        contribute("Thank you: Movies of Alien DVD is updated.")
        assertEquals(listOf("km3", "km1"), ItemDatabase.getDiscTitle("t1")!!.movies)
        thanked()
        host.activity.onBackPressed()
        host.activity.onBackPressed()
        host.waitFor { host.shown() === collection }
        // after a sync, the reloaded disc shows its region codes, and they are no longer missing
        // and its subtitle, which is no longer missing either, nor are its movies: its connected movie row counts them and opens them in the order sent
        host.sync()
        assertEquals(listOf("km3", "km1"), ItemDatabase.getDiscTitle("t1")!!.movies)
        assertTrue(missingData("Alien DVD", "Disc type").none { it == "Region codes" || it == "Subtitles" || it == "Movies" } && "Region 1, Region A" in detailsTexts && "Danish" in detailsTexts)
        host.activity.onBackPressed()
        host.waitFor { host.shown() is ItemDetailsFragment && host.rowWith("2 Movies") != null }
        host.rowWith("2 Movies")!!.performClick()
        host.waitFor { host.rowWith("Stalker") != null }
        assertEquals(listOf("Solaris", "Stalker"), host.views(host.shown()!!.requireView(), TextView::class.java).map { it.text.toString() }.filter { it == "Solaris" || it == "Stalker" })
        host.tap(host.rowWith("Solaris")!!)
        host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem?.title == "Solaris" }
    }

    /** A Blu-ray's Video format shows its 4K box by its word over the formats; 2160p with 4K ticked, and its Blu-ray 3D box, contributed come back after the reload and a sync. */
    @Test
    fun aBluRaysVideoFormatIn4KAnd3DContributedComeBack() {
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t2", mapOf("Title" to "Riget", "SortTitle" to "Riget", "DiscTypes" to "Blu-ray"), "<Disc><Name>Disc one</Name></Disc><Disc><Name>Disc two</Name></Disc>")
        app.api.ApiCall(app.api.ApiEndpoint.PostAddTitleToCollectionExtended).addParam("titleid", "t2").executeWithBody("<PersonalData/>")
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host.launch()
        val collection = host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.sync()
        var details = listOf<String>()
        /** The disc's row, then its details' Add missing data: the fields of its rows. */
        fun missingFields(): List<Any> {
            host.waitFor { (host.row(collection.requireView(), "Riget")?.tag as? MediaItem)?.title == "Riget" }
            host.row(collection.requireView(), "Riget")!!.performClick()
            host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem?.title == "Riget" }
            // its details laid out whole, down to the footer's link
            fun texts() = host.shown()!!.requireView().let { root ->
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, 1080, 30000)
                host.views(root, TextView::class.java).filter { it.isShown }
            }
            host.waitFor { texts().any { it.id == R.id.add_missing_data } }
            details = texts().map { it.text.toString() }
            texts().first { it.id == R.id.add_missing_data }.performClick()
            host.waitFor { host.shown() is AddMissingDataListFragment }
            ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
            return host.views(rows(), View::class.java).mapNotNull { it.tag as? ContributionField }
        }
        fun contribute(field: ContributionField, thanks: String, fill: () -> Unit) {
            tapField(field)
            fill()
            contribute(thanks)
            thanked()
        }
        assertTrue(missingFields().containsAll(listOf(ContributionField.VIDEO_FORMAT, ContributionField.IS_BLU_RAY_3D)))
        // the 4K box and the 3D box show their words and are ticked, 2160p on its row below the box, 480i by its name among the formats
        contribute(ContributionField.VIDEO_FORMAT, "Thank you: VideoStandard of Riget is updated.") {
            host.tap(host.activity.findViewById<CheckBox>(R.id.is_mastered_in_4k).also { assertEquals(host.activity.getString(R.string.is_MasteredIn4K), it.text.toString()) })
            assertTrue(host.rowWith("480i") != null)
            host.tap(host.rowWith("2160p")!!)
        }
        contribute(ContributionField.IS_BLU_RAY_3D, "Thank you: BluRay3D of Riget is updated.") {
            host.tap(host.activity.findViewById<CheckBox>(R.id.is_blu_ray_3d).also { assertEquals(host.activity.getString(R.string.blu_ray_3d), it.text.toString()) })
        }
        host.activity.onBackPressed()
        host.activity.onBackPressed()
        host.waitFor { host.shown() === collection }
        host.sync()
        val disc = ItemDatabase.getDiscTitle("t2")!!
        assertEquals(listOf("2160p", true, true, listOf("Disc one", "Disc two")), listOf(disc.videoStandard.label, disc.mastered4K, disc.is3d, disc.physicalDiscs.map { it.name }))
        // no longer offered, and its details read them
        assertTrue(missingFields().none { it == ContributionField.VIDEO_FORMAT || it == ContributionField.IS_BLU_RAY_3D })
        assertTrue(details.toString(), "2160p" in details && host.activity.getString(R.string.is_MasteredIn4K) in details)
    }
}
