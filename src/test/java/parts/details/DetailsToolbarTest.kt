package parts.details

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import api.response.GenericApiResponseParser
import app.alvato.DownloadsFragment
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionFragment
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.itemdetails.ItemDetailsFragment
import app.loan.LoanInfoEditorFragment
import app.movies.CoverImage
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.PersonalData
import app.ui.NavigationHelper.Screen
import details.CollectionNumberInfo
import details.PersonalDataEditorAdapter
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWindowManagerImpl
import parts.contribute.pick
import parts.contribute.reach
import parts.contribute.tap
import parts.contribute.type
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import settings.SettingKey
import standin.LanHostStandIn
import ui.contribute.ContributeMovieCollectionFragment
import standin.WebServiceStandIn
import java.io.File
import java.io.FileOutputStream

/** The actions of the details toolbar, from the user's tap on a title of the collection. */
@RunWith(RobolectricTestRunner::class)
class DetailsToolbarTest {

    private lateinit var host: ScreenHost

    @Before
    fun setUp() {
        TestDatabase.open("toolbar")
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        AppSettings.setViewMode(ListState.CollectionKind.MOVIE_COLLECTIONS, AppSettings.ListViewMode.LIST)
        host = ScreenHost().start("ann")
    }

    @After
    fun tearDown() {
        host.stop()
        TestDatabase.close()
    }

    /** The title in ann's online collection, synced and tapped on the collection screen; private ones are the user's own titles. */
    private fun openDetails(kind: String, id: String, title: String, private: Boolean = false, children: String = ""): ItemDetailsFragment {
        host.server.addCatalogueItem(kind, id, mapOf("Title" to title, "SortTitle" to title, "Personal" to if (private) "True" else "False"), children)
        val (command, param, type) = when (kind) {
            WebServiceStandIn.TITLE -> Triple(ApiEndpoint.PostAddTitleToCollectionExtended, "titleid", ItemType.DISC)
            WebServiceStandIn.SERIE -> Triple(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended, "seriesid", ItemType.TV_SERIES)
            WebServiceStandIn.MOVIE_COLLECTION -> Triple(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended, "moviecollectionid", ItemType.MOVIE_COLLECTION)
            else -> Triple(ApiEndpoint.PostAddMovieToUserCollectionExtended, "movieid", ItemType.MOVIE)
        }
        val add = ApiCall(command).addParam(param, id)
        add.executeWithBody(PersonalData().toXml(id, type))
        assertTrue(add.error, add.isSuccessful())
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.sync(60)
        if (type == ItemType.MOVIE_COLLECTION) {
            var drawerItem: View = host.activity.findViewById(R.id.drawer_item_movie_collections)
            while (!drawerItem.hasOnClickListeners()) drawerItem = drawerItem.parent as View
            drawerItem.performClick()
            host.idle()
        }
        host.waitFor { row(title)?.tag is MediaItem }
        row(title)!!.performClick()
        host.idle()
        val details = host.shown() as ItemDetailsFragment
        host.waitFor { details.currentItem != null }
        return details
    }

    /** The row of the collection list that shows the title. */
    private fun row(title: String): View? = (host.shown() as? CollectionFragment)?.view?.let { host.row(it, title) }

    private fun toolbar(id: Int) {
        // the details build their toolbar once their loads end: the user waits for the button to show
        host.waitFor {
            host.activity.invalidateOptionsMenu()
            host.idle()
            host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id) != null
        }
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun overflowRowsOfAUsersOwnDiscShowTheirWordsInAPopupThatWrapsThem() {
        // with a home server set, convert and download are offered too
        AppSettings.getPreferences().edit().putString("whs_host", "localhost").commit()
        openDetails(WebServiceStandIn.TITLE, "t1", "Heat", private = true)
        toolbar(R.id.action_bar_btn_overflow_menu)
        val popup = Shadow.extract<ShadowWindowManagerImpl>(host.activity.windowManager).views.first { it.findViewById<View>(R.id.menu_item_edit) != null }
        val rows = host.views(popup, TextView::class.java).filter { it.isShown }
        assertEquals(listOf("Edit", "Contribute", "Convert", "Download", "Loan to", "Share", "Configure", "Delete"), rows.map { it.text.toString() })
        // the popup is as tall as its rows and its frame (words measured as drawn: native graphics)
        val rowsHeight = rows.sumOf { it.height }
        assertTrue("${popup.height} $rowsHeight", popup.height in rowsHeight until rowsHeight + rows[0].height)
    }

    /** On a phone, the toolbar of a movie's details, opened from the collection's row, shows each button's word whole and readable. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun phonesDetailsToolbarShowsEachButtonsWordWholeInBothThemes() {
        for ((theme, id) in listOf(AppSettings.ThemeMode.BLACK to "m1", AppSettings.ThemeMode.WHITE to "m2")) {
            AppSettings.setThemeMode(theme)
            host.restart()
            openDetails(WebServiceStandIn.MOVIE, id, "Alien $id")
            assertEquals("$theme", emptyList<String>(), host.faintOnToolbar())
            // the toolbar's back arrow returns to the collection
            host.touch(host.views(host.activity.findViewById<Toolbar>(R.id.toolbar), android.widget.ImageButton::class.java).single())
            host.waitFor { host.shown() is CollectionFragment }
        }
    }

    /** The details of a film not in the collection, reached from an owned film's Part of > its saga. */
    private fun openASagasFilmNotInTheCollection(): ItemDetailsFragment {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m3", mapOf("Title" to "Aliens", "SortTitle" to "Aliens"), "")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "c1", mapOf("Title" to "Alien saga", "SortTitle" to "Alien saga", "MovieIDs" to "m1,m3"), "<Poster ID=\"p9\" Rating=\"5\" Hash=\"hash-9\"/>")
        ApiCall(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended).addParam("moviecollectionid", "c1").executeWithBody("<PersonalData/>")
        // the saga's cover shows on the Part of row, and on the details of its films
        val cover = DataFolders.getCoverPath("c1", CoverImage.CoverSize.MEDIUM, CoverImage.CoverSide.FRONT)
        File(cover).parentFile?.mkdirs()
        FileOutputStream(cover).use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val alien = openDetails(WebServiceStandIn.MOVIE, "m1", "Alien")
        fun shown(details: ItemDetailsFragment, pick: (View) -> Boolean): View? {
            val root = details.requireView()
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 8000)
            return host.views(root, View::class.java).firstOrNull { it.isShown && pick(it) && IntArray(2).also { at -> it.getLocationInWindow(at) }[0] in 0 until 1080 }
        }
        host.waitFor { shown(alien) { it.id == R.id.thumb } != null }
        shown(alien) { it.id == R.id.thumb }!!.performClick()
        host.idle()
        val saga = host.shown() as ItemDetailsFragment
        host.waitFor { saga.currentItem?.idOnServer == "c1" && shown(saga) { (it as? TextView)?.text.toString() == "Aliens" } != null }
        (shown(saga) { (it as? TextView)?.text.toString() == "Aliens" }!!.parent as View).performClick()
        host.idle()
        val aliens = host.shown() as ItemDetailsFragment
        host.waitFor { aliens.currentItem?.idOnServer == "m3" }
        return aliens
    }

    /** Add on the details of a saga's film not in the collection adds it online and on the device. */
    @Test
    fun addOnTheDetailsOfASagasFilmNotInTheCollectionAddsIt() {
        openASagasFilmNotInTheCollection()
        toolbar(R.id.add_to_collection)
        host.waitFor(30) { host.server.getPersonalData("ann", WebServiceStandIn.MOVIE, "m3") != null && ItemDatabase.findItemRowId(ItemType.MOVIE, "m3") > 0 }
    }

    /** An Add that the service refuses says why on the details. */
    @Test
    fun addRefusedOnTheDetailsOfASagasFilmShowsTheServicesMessage() {
        openASagasFilmNotInTheCollection()
        // the password was changed on another device meanwhile
        app.params.CommandResponseParser().sendCommand(app.params.CommandResponseParser.Command.CommandChangeUserDetails, hashMapOf("newpassword" to "elsewhere"), StringBuffer(), 30000)
        toolbar(R.id.add_to_collection)
        host.waitFor(30) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == "Invalid user name or password." }
        assertEquals(null, host.server.getPersonalData("ann", WebServiceStandIn.MOVIE, "m3"))
    }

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

    @Test
    fun personalDataEditedFromTheDetailsIsSavedOnlineAndOnTheDevice() {
        openDetails(WebServiceStandIn.MOVIE, "m1", "Alien", private = true)
        overflow(R.id.menu_item_edit)
        val list = { host.shown()!!.requireView().findViewById<RecyclerView>(R.id.personal_data_recycler_view) }
        host.waitFor { list().adapter is PersonalDataEditorAdapter }
        val notes = (list().adapter as PersonalDataEditorAdapter).getRowFields().indexOf(CollectionNumberInfo.PersonalDataField.NOTES)
        list().scrollToPosition(notes)
        list().measure(0, 0)
        list().layout(0, 0, 1000, 4000)
        list().findViewHolderForAdapterPosition(notes)!!.itemView.performClick()
        host.idle()
        host.activity.findViewById<EditText>(R.id.edit_text).setText("Signed")
        toolbar(R.id.action_bar_btn_done)
        toolbar(R.id.action_bar_btn_done)
        host.waitFor { onServer(WebServiceStandIn.MOVIE, "m1").contains("<Notes>Signed</Notes>") }
        host.waitFor { ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, "m1"))!!.crew.notes == "Signed" }
    }

    /** With Post when I watch a title on Never nothing asks; on Ask me each time the stored event asks to share. */
    @Test
    fun watchedEventAddedFromTheDetailsIsStoredOnlineAndAsksToShareItAsTheSettingSays() {
        openDetails(WebServiceStandIn.MOVIE, "m1", "Alien")
        for ((policy, name) in listOf("NEVER" to "Dave", "ASK" to "Carol")) {
            AppSettings.getPreferences().edit().putString(SettingKey.SocialPostTypeWatchedTitle.name, policy).commit()
            // the button reads the events of the page as loaded after the last save, as the user sees them
            val label = host.activity.getString(if (policy == "NEVER") R.string.not_watched else R.string.watched)
            host.waitFor { host.activity.invalidateOptionsMenu(); host.idle(); host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bar_btn_watched)
                ?.actionView?.findViewById<TextView>(R.id.button_text)?.text?.toString() == label }
            host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bar_btn_watched).actionView!!
                .findViewById<View>(com.facebook.R.id.button).performClick()
            host.idle()
            // rows: the events, "me today", then "add event"
            val events = host.shown()!!.requireView().findViewById<RecyclerView>(R.id.list)
            events.measure(0, 0)
            events.layout(0, 0, 1000, 4000)
            events.findViewHolderForAdapterPosition(events.adapter!!.itemCount - 1)!!.itemView.performClick()
            host.idle()
            host.activity.findViewById<EditText>(R.id.name).setText(name)
            toolbar(R.id.action_bar_btn_done)
            toolbar(R.id.action_bar_btn_done)
            // the save has ended (a save tapped while one runs is not taken)
            host.waitFor { app.api.SyncManager.personalDataTask == null && watchedOnline("m1") == if (policy == "NEVER") 1 else 2 }
        }
        // the Ask save, once ended, asks; Never's save asked nothing
        val share = host.activity.getString(R.string.would_you_like_to_share_your_viewing_experience_on_social_media)
        val asked = { ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).message?.toString() == share } }
        host.waitFor { asked() > 0 }
        assertEquals(1, asked())
    }

    private fun watchedOnline(id: String): Int {
        val load = ApiCall(ApiEndpoint.LoadMovieWithPersonalData).addParam("movieid", id)
        load.execute()
        return ((load.parser as GenericApiResponseParser<*>).result as Movie).crew.calroLia.size
    }

    @Test
    fun sharingFromTheDetailsOffersTheCoverToAShareChooser() {
        val upload = ApiCall(ApiEndpoint.UploadFileV2).addParam("filename", "alien.jpg")
        upload.executeWithBody("cover")
        openDetails(WebServiceStandIn.MOVIE, "m1", "Alien", children = "<Poster ID=\"p1\" Rating=\"5\" File=\"${host.server.getBaseUrl()}files/alien.jpg\"/>")
        overflow(R.id.menu_item_share)
        var started: Intent? = null
        host.waitFor { shadowOf(host.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        val image = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("cover", host.activity.contentResolver.openInputStream(image)!!.readBytes().decodeToString())
    }

    @Test
    fun sharingATitleWithoutACoverTellsSoAndOffersNoFile() {
        openDetails(WebServiceStandIn.MOVIE, "m1", "Alien")
        overflow(R.id.menu_item_share)
        val failed = host.activity.getString(R.string.load_cover_failed)
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == failed }
        assertEquals(null, shadowOf(host.activity).nextStartedActivity)
    }

    /** The home server of the tests, set as the user's local home server. */
    private fun homeServer(): LanHostStandIn {
        val lan = LanHostStandIn("1.0", "WHS")
        lanHosts.add(lan)
        AppSettings.getPreferences().edit().putString("whs_local_host", lan.start()).commit()
        return lan
    }

    private val lanHosts = ArrayList<LanHostStandIn>()

    @After
    fun stopHomeServers() = lanHosts.forEach { it.stop() }

    @Test
    fun convertingADiscQueuesItOnTheHomeServersConverter() {
        val lan = homeServer()
        lan.addQueueItem("MovieDiscCopy", "d1", linkedMapOf("Title" to "Alien", "Label" to "ALIEN_D1", "Status" to "1", "Path" to "D:\\Rips\\Alien"))
        openDetails(WebServiceStandIn.TITLE, "d1", "Alien")
        overflow(R.id.menu_item_convert)
        host.waitFor { lan.getQueueIds("VideoConverter").size == 1 }
    }

    @Test
    fun downloadingADiscFetchesItsMovieFileFromTheHomeServer() {
        val lan = homeServer()
        val movie = ByteArray(200_000) { (it % 251).toByte() }
        lan.addPlayOptionFile("d1", "1", movie)
        shadowOf(host.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        openDetails(WebServiceStandIn.TITLE, "d1", "Alien")
        overflow(R.id.menu_item_download)
        assertTrue(host.shown() is DownloadsFragment)
        val file = File(DataFolders.getMoviesFolder(), "d1(1).mp4")
        host.waitFor(20) { file.exists() }
        assertArrayEquals(movie, file.readBytes())
    }

    /** Closes the latest dialog with OK once it shows the message. */
    private fun confirm(message: Int) {
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == host.activity.getString(message) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
    }

    /** Contribute on a private title loads it for editing and opens its contribution screen, whose form is then sent. */
    private fun contribute(kind: String, id: String, warning: Int, children: String = "", fill: () -> Unit) {
        openDetails(kind, id, "Festen", private = true, children = children)
        overflow(R.id.menu_item_contribute_to_service)
        confirm(warning)
        fill()
        host.tap(host.activity.findViewById<CheckBox>(R.id.correct_confirm))
        toolbar(R.id.action_bar_btn_done)
    }

    @Test
    fun contributedDiscReachesTheCatalogueAndTheLocalDisc() {
        contribute(WebServiceStandIn.TITLE, "d1", R.string.contribute_title_warning, "<Disc><Name>Feature disc</Name></Disc>") {
            host.reach(R.id.contribution_guidelines)
            host.reach(R.id.notinimdb)
            host.type(R.id.et_title, "Festen (Dogme 1)")
            host.type(R.id.et_IMDB, "tt0154420")
            host.tap(R.id.country_container)
            host.pick("Denmark")
            // a barcode of zeros is confirmed in the box it brings up
            host.type(R.id.et_barcode, "000000000000")
            host.tap(R.id.barcode_confirm)
        }
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, "d1", "ImdbId") == "tt0154420" }
        assertEquals("Denmark", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, "d1", "ReleaseCountry"))
        assertEquals("Festen (Dogme 1)", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, "d1", "Title"))
        host.waitFor { ItemDatabase.getDiscTitle("d1")?.title == "Festen (Dogme 1)" }
        // its one physical disc, once, after the contribution's reload and after a sync
        assertEquals(listOf("Feature disc"), ItemDatabase.getDiscTitle("d1")!!.physicalDiscs.map { it.name })
        host.sync()
        assertEquals(listOf("Feature disc"), ItemDatabase.getDiscTitle("d1")!!.physicalDiscs.map { it.name })
        // nor is it stored as locked, nor do its details call it mastered in 4K
        assertFalse(ItemDatabase.getDiscTitle("d1")!!.dataLocked)
        host.waitFor { host.activity.getString(R.string.standard) in detailsTexts() }
        assertFalse(host.activity.getString(R.string.is_MasteredIn4K) in detailsTexts())
    }

    @Test
    fun discWhoseTitleWasClearedOnItsContributionFormCannotBeSent() {
        openDetails(WebServiceStandIn.TITLE, "d1", "Festen", private = true)
        overflow(R.id.menu_item_contribute_to_service)
        confirm(R.string.contribute_title_warning)
        host.type(R.id.et_IMDB, "tt0154420")
        host.type(R.id.et_barcode, "000000000000")
        host.tap(R.id.barcode_confirm)
        host.tap(host.activity.findViewById<CheckBox>(R.id.correct_confirm))
        fun doneEnabled(): Boolean {
            host.activity.invalidateOptionsMenu()
            host.idle()
            return host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bar_btn_done)!!.isEnabled
        }
        assertTrue(doneEnabled())
        // the user empties the title: the form no longer goes
        host.type(R.id.et_title, "")
        assertFalse(doneEnabled())
    }

    @Test
    fun contributedMovieReachesTheCatalogue() {
        contribute(WebServiceStandIn.MOVIE, "m1", R.string.contribute_movie_warning) {
            host.activity.findViewById<EditText>(R.id.et_IMDB).setText("tt0154420")
            host.activity.findViewById<EditText>(R.id.et_originalTitle).setText("Festen")
        }
        // the title is the service's now, no longer the user's own
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "Personal") == "False" }
        assertEquals("Festen", host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "OriginalTitle"))
        // no release date was picked, and none is sent
        assertEquals(null, host.server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "ReleaseDate"))
        // the upload reloads the movie into the database, as the service's now
        host.waitFor { ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, "m1"))?.isPrivate == false }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun contributedSeriesReachesTheCatalogue() {
        contribute(WebServiceStandIn.SERIE, "s1", R.string.contribute_tvseries_warning) {
            // on a phone, the form's title shows whole beside its Contribute
            assertEquals(emptyList<String>(), host.faintOnToolbar())
            host.activity.findViewById<EditText>(R.id.et_IMDB).setText("tt0154420")
        }
        host.waitFor { host.server.getCatalogueAttribute(WebServiceStandIn.SERIE, "s1", "Personal") == "False" }
        host.waitFor { ItemDatabase.getSerieByRowId(ItemDatabase.findItemRowId(ItemType.TV_SERIES, "s1"))?.isPrivate == false }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun contributingAMovieCollectionOpensItsFormWithTheCollection() {
        openDetails(WebServiceStandIn.MOVIE_COLLECTION, "c1", "Dogme 95", private = true)
        overflow(R.id.menu_item_contribute_to_service)
        confirm(R.string.contribute_moviecollection_warning)
        val form = host.shown() as ContributeMovieCollectionFragment
        // on a phone, its title shows whole beside Contribute, which can't be used yet (no IMDb id, nothing confirmed)
        // and looks so: its word reads on the bar, at half the contrast of a word that can be used or less
        host.activity.invalidateOptionsMenu()
        host.idle()
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        val contribute = host.views(host.activity.findViewById(R.id.toolbar), androidx.appcompat.view.menu.ActionMenuItemView::class.java).single()
        val bar = app.ui.ThemeUtils.getThemeColor(host.activity, R.attr.toolbarColor)
        val (off, on) = listOf((contribute.text as android.text.Spanned).getSpans(0, 1, android.text.style.ForegroundColorSpan::class.java).single().foregroundColor,
            contribute.textColors.defaultColor).map { host.contrast(it, bar) }
        assertTrue("$off $on", !contribute.itemData.isEnabled && off >= 4.5 && off <= on / 2)
        val collection = form.requireArguments().getSerializable(ContributeMovieCollectionFragment.ArgumentKey.MovieCollection.name) as MovieCollectionItem
        assertEquals("c1", collection.idOnServer)
        assertEquals("Dogme 95", collection.sortTitle)
        // no load ran, so no wait dialog stays over the form
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it is android.app.ProgressDialog && it.isShowing })
    }

    /** The text views of the screen shown, laid out whole on a tall screen (the details' rows all bound). */
    private fun detailsTextViews(): List<TextView> {
        val root = host.shown()!!.requireView()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        return host.views(root, TextView::class.java).filter { it.isShown }
    }

    private fun detailsTexts(): List<String> = detailsTextViews().map { it.text.toString() }

    /** Taps the row of the series' seasons and episodes on the details shown (it tells their numbers). */
    private fun openSeasonsOnTheDetails() {
        val texts = detailsTextViews()
        var row: View = texts.firstOrNull { it.text.contains(host.activity.getString(R.string.episodes)) } ?: error(texts.map { it.text })
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        host.idle()
    }

    @Test
    fun episodeCreatedOnTheSeasonsOfAUsersSeriesReachesTheCatalogue() {
        openDetails(WebServiceStandIn.SERIE, "s1", "Festen", private = true)
        openSeasonsOnTheDetails()
        assertEquals(Screen.SEASONS_AND_EPISODES_LIST, (host.shown() as app.ui.Screen).getScreen())
        toolbar(R.id.action_bar_btn_create)
        assertEquals(Screen.CREATE_EPISODE, (host.shown() as app.ui.Screen).getScreen())
        confirm(R.string.create_episode_info)
        // the season row offers the last season and a new one: the pilot opens season 2
        host.tap(host.activity.findViewById(R.id.season_number_container))
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 1, 1) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals("2", host.activity.findViewById<TextView>(R.id.season_number_value).text.toString())
        host.activity.findViewById<EditText>(R.id.et_name).setText("Pilot")
        toolbar(R.id.action_bar_btn_done)
        host.waitFor { host.server.findCatalogueItem(WebServiceStandIn.EPISODE, "Title", "Pilot") != null }
        val episode = host.server.findCatalogueItem(WebServiceStandIn.EPISODE, "Title", "Pilot")!!
        assertEquals("s1", host.server.getCatalogueAttribute(WebServiceStandIn.EPISODE, episode, "SerieWebServiceID"))
        assertEquals("2", host.server.getCatalogueAttribute(WebServiceStandIn.EPISODE, episode, "SeasonNumber"))
        assertEquals("1", host.server.getCatalogueAttribute(WebServiceStandIn.EPISODE, episode, "EpisodeNumber"))
        // reloaded into the series on the device: the seasons list it, and the next episode is number 2
        confirm(R.string.contribution_succeeded)
        host.waitFor { ItemDatabase.getEpisodesForSerie("s1").map { it.idOnServer } == listOf(episode.lowercase()) && pilot() != null }
        toolbar(R.id.action_bar_btn_create)
        confirm(R.string.create_episode_info)
        assertEquals("2", host.activity.findViewById<EditText>(R.id.et_episodeNumber).text.toString())
    }

    /** Opens the seasons list of ann's series s1, which holds her episode e1 "Pilot", from the row on the series' details. */
    private fun openSeasonsOfASeriesWithItsPilot() {
        host.server.addCatalogueItem(WebServiceStandIn.EPISODE, "e1", mapOf("Title" to "Pilot", "SortTitle" to "Pilot", "SeriesID" to "s1", "SeasonNumber" to "1", "EpisodeNumber" to "1"), "")
        assertTrue(ApiCall(ApiEndpoint.AddTVEpisodeToUserCollection).addParam("episodeid", "e1").apply { execute() }.isSuccessful())
        openDetails(WebServiceStandIn.SERIE, "s1", "Twin Peaks")
        openSeasonsOnTheDetails()
    }

    /** The Pilot's row on the seasons list shown, or the part of it with this id when that part shows. */
    private fun pilot(part: Int = View.NO_ID): View? {
        val list = host.shown()?.view?.findViewById<RecyclerView>(R.id.seasons_and_episodes_list) ?: return null
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> host.views(r, TextView::class.java).any { it.text == "1. Pilot" } }
        return if (part == View.NO_ID) row else row?.findViewById<View>(part)?.takeIf { it.visibility == View.VISIBLE }
    }

    /** On the seasons of a series, an episode's watched mark records today's watching online, and a second tap clears it. */
    @Test
    fun episodeRowOfTheSeasonsMarksTheEpisodeWatchedAndNotWatched() {
        openSeasonsOfASeriesWithItsPilot()
        fun watchedOnline(): Int {
            val load = ApiCall(ApiEndpoint.LoadEpisodeWithPersonalDataAndImage).addParam("episodeid", "e1").apply { execute() }
            return ((load.parser as GenericApiResponseParser<*>).result as app.movies.TvSeriesEpisode).crew.calroLia.size
        }
        host.waitFor { pilot(R.id.not_watched_container) != null }
        pilot(R.id.not_watched_container)!!.performClick()
        host.waitFor { watchedOnline() == 1 && pilot(R.id.watched_container) != null }
        pilot(R.id.watched_container)!!.performClick()
        host.waitFor { watchedOnline() == 0 && pilot(R.id.not_watched_container) != null }
    }

    /** An episode removed on its details stays on the seasons with an add button, which adds it again. */
    @Test
    fun episodeRemovedOnItsDetailsIsAddedAgainFromItsRow() {
        openSeasonsOfASeriesWithItsPilot()
        host.waitFor { pilot() != null }
        pilot()!!.performClick()
        host.idle()
        host.waitFor { (host.shown() as? ItemDetailsFragment)?.currentItem != null }
        // the details' first load has stored the service's copy (in the collection) before the user removes it
        host.waitFor(30) { app.movies.TvSeriesEpisode("e1").apply { loadFieldValues(arrayListOf(app.movies.ItemField.IS_DATA_LOADED)) }.isDataLoaded }
        overflow(R.id.menu_item_delete)
        // the removal has ended (the sync is idle again) before the user taps add
        host.waitFor { !app.api.SyncManager.isBusy() && host.server.getPersonalData("ann", WebServiceStandIn.EPISODE, "e1") == null && pilot(R.id.add_item_container) != null }
        pilot(R.id.add_item_container)!!.performClick()
        host.waitFor { host.server.getPersonalData("ann", WebServiceStandIn.EPISODE, "e1") != null && pilot(R.id.not_watched_container) != null }
    }
}
