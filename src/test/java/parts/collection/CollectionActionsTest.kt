package parts.collection

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionFragment
import app.covers.CreateListFragment
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.loan.LoanInfoEditorFragment
import app.movies.ItemType
import app.movies.Movie
import app.movies.PersonalData
import app.passcode.PasscodeFragment
import app.subscription.SubscriptionManager
import app.ui.NavigationHelper.Screen
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import details.PersonalDataEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.CreatePDFReportActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWindowManagerImpl
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.io.File

/**
 * Through the main activity: the signed-in user's online collection is synced
 * onto the collection screen, titles are chosen by long-press and the action bar's menus act on them;
 * An empty collection says so.
 */
@RunWith(RobolectricTestRunner::class)
class CollectionActionsTest {
    /**
     * Built fresh by each setUp and stopped by tearDown, so no screen or sync carries over from
     * one test to the next.
     */
    private lateinit var host: ScreenHost
    /**
     * Set by putOnline or by the wall test; row reads it, so calling row before either has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var fragment: CollectionFragment

    @Before
    fun setUp() {
        // The database opens before the host starts, and tearDown undoes the two steps in reverse
        // order.
        TestDatabase.open("actions")
        // Stored before the host starts, so the collection screen opens as a list of rows that
        // row() can find by title; the wall test overrides this view mode for itself.
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host = ScreenHost().start("ann")
    }

    @After
    fun tearDown() {
        // The host stops before the database closes, so it is torn down while the database it was
        // started against is still open.
        host.stop()
        TestDatabase.close()
    }

    /** Puts the movies into ann's online collection, then syncs them onto the collection screen. */
    private fun openCollection(vararg titles: String) {
        // Waits until every title has a row on the collection screen; with no titles the condition
        // holds at once.
        putOnline(titles)
        host.waitFor { titles.all { row(it) != null } }
    }

    private fun putOnline(titles: Array<out String>) {
        // Ids follow argument order, e.g. ("Alien", "Brazil", "Casablanca") gives m1, m2 and m3,
        // which the tests then use in their server checks.
        for ((i, title) in titles.withIndex()) {
            val id = "m${i + 1}"
            host.server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title), "")
            // The movie goes into ann's online collection through the app's ApiCall with default
            // PersonalData XML, and a failure reports the call's error text.
            val add = ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", id)
            add.executeWithBody(PersonalData().toXml(id, ItemType.MOVIE))
            assertTrue(add.error, add.isSuccessful())
        }
        // The screen opens only after every add has been posted, so the sync that follows brings
        // all of them onto the device together.
        fragment = host.open(Screen.COLLECTION_VIEW)
        host.sync(60)
    }

    /**
     * Null when the fragment has no view yet or no row on it shows that title.
     */
    private fun row(title: String): View? = fragment.view?.let { host.row(it, title) }

    private fun choose(vararg titles: String) {
        for (title in titles) {
            // a row takes the long-press once its item is loaded
            host.waitFor { row(title)?.tag is app.movies.MediaItem }
            // Each long-press adds one more row to the selection, so the overflow menu later acts
            // on all the titles passed in.
            row(title)!!.performLongClick()
        }
        // One idle after all the presses lets the selection state settle before a menu is opened.
        host.idle()
    }

    /** Opens the action bar's overflow menu and presses the entry. */
    private fun menu(entry: Int) {
        // The overflow popup is a separate window rather than part of the activity's view tree, so
        // the entry is looked up among all views held by the shadow window manager.
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0)
        host.idle()
        val popups = Shadow.extract<ShadowWindowManagerImpl>(host.activity.windowManager).views
        // firstNotNullOf throws NoSuchElementException if no open window holds the entry's id.
        popups.firstNotNullOf { it.findViewById<View>(entry) }.performClick()
        host.idle()
    }

    /**
     * Null unless the latest dialog is an AlertDialog, still showing and titled with that string,
     * so answer waits for this dialog and not for an older or unrelated one.
     */
    private fun dialogTitled(title: Int): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing && shadowOf(it).title == host.activity.getString(title) }

    /** Waits for the dialog and presses its button. */
    private fun answer(title: Int, button: Int) {
        host.waitFor { dialogTitled(title) != null }
        dialogTitled(title)!!.getButton(button).performClick()
        host.idle()
    }

    private fun onServer(id: String) = host.server.getPersonalData("ann", WebServiceStandIn.MOVIE, id)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the wall's art drawn behind the text
    @Config(qualifiers = "w400dp-h800dp")
    fun aNewAccountsWallSaysItHoldsNoTitlesReadablyInBothThemes() {
        // a phone opens the collection in the wall view
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.WALL)
        // Each theme gets a restarted host, so the new activity is built under that theme and the
        // fragment is opened again.
        for (theme in listOf(AppSettings.ThemeMode.BLACK, AppSettings.ThemeMode.WHITE)) {
            AppSettings.setThemeMode(theme)
            host.restart()
            fragment = host.open(Screen.COLLECTION_VIEW)
            val text = { fragment.requireView().findViewById<TextView>(R.id.text_placeholder) }
            host.waitFor { text().isShown && text().text == host.activity.getString(R.string.no_titles_loaded_on_device) }
            val screen = host.activity.window.decorView
            // The whole window is drawn into a bitmap with native graphics, so the pixel read
            // below is what the wall actually paints behind the text.
            val drawn = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
            // what lies behind the text: its padding's first pixel
            val at = IntArray(2).also { text().getLocationInWindow(it) }
            // The text's top-left corner in the window is the first pixel of its padding; the
            // contrast ratio between the text colour and that pixel has to reach 4.5.
            val contrast = host.contrast(text().currentTextColor, drawn.getPixel(at[0], at[1]))
            assertTrue("$theme: $contrast", contrast >= 4.5)
        }
    }

    @Test
    fun lendingChosenTitlesStoresTheBorrowerOnline() {
        openCollection("Alien", "Brazil", "Casablanca")
        choose("Alien", "Casablanca")
        menu(R.id.menu_item_loan_to)
        host.waitFor { host.shown() is LoanInfoEditorFragment }
        // Typing into the loan editor and pressing Done saves the borrower for both chosen titles,
        // m1 and m3, while m2 stays free of the name.
        host.activity.findViewById<EditText>(R.id.person).setText("Bob")
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        host.waitFor { onServer("m1")!!.contains("<LentTo>Bob</LentTo>") && onServer("m3")!!.contains("<LentTo>Bob</LentTo>") }
        assertFalse(onServer("m2")!!.contains("Bob"))
    }

    @Test
    fun aLentTitleOffersLentReturnedWhichClearsTheLoanOnline() {
        openCollection("Alien", "Brazil")
        // another device lends Alien to Bob
        val lend = ApiCall(ApiEndpoint.PostChangeMovieInCollectionExtended).addParam("movieid", "m1")
        lend.executeWithBody(PersonalData().also { it.loan.lentTo = "Bob" }.toXml("m1", ItemType.MOVIE))
        assertTrue(lend.error, lend.isSuccessful())
        host.sync()
        choose("Alien")
        menu(R.id.menu_item_loan_to)
        // Because Alien is already lent, the loan entry asks whether it was returned instead of
        // opening the loan editor.
        answer(R.string.ask_lent_returned, DialogInterface.BUTTON_POSITIVE)
        host.waitFor { !onServer("m1")!!.contains("Bob") }
        // Either empty form of the LentTo element counts as a cleared loan.
        assertTrue(onServer("m1")!!.contains("<LentTo/>") || onServer("m1")!!.contains("<LentTo></LentTo>"))
    }

    @Test
    fun markingChosenTitlesWatchedAddsATodayEventOnline() {
        openCollection("Alien", "Brazil")
        choose("Brazil")
        menu(R.id.menu_item_watched)
        // Counted through a fresh load from the server, so the check sees what was uploaded and
        // not the device's copy.
        host.waitFor { watchedEvents("m2") == 1 }
        assertEquals(0, watchedEvents("m1"))
        // the social-network policy asks whether to share the viewing (its default)
        val share = host.activity.getString(R.string.would_you_like_to_share_your_viewing_experience_on_social_media)
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == share }
    }

    @Test
    fun twoChosenTitlesMarkedWatchedShowItInTheirRowsAtOnce() {
        openCollection("Alien", "Brazil", "Casablanca")
        choose("Alien", "Casablanca")
        menu(R.id.menu_item_watched)
        host.waitFor { watchedEvents("m1") == 1 && watchedEvents("m3") == 1 }
        val watched = { title: String -> row(title)?.let { host.views(it, TextView::class.java) }?.any { it.text.startsWith("Last watched on") } }
        host.waitFor { watched("Alien") == true && watched("Casablanca") == true }
        // Brazil was not chosen, so its row must not show a watched date.
        assertEquals(false, watched("Brazil"))
    }

    private fun watchedEvents(id: String): Int {
        val load = ApiCall(ApiEndpoint.LoadMovieWithPersonalData).addParam("movieid", id)
        load.execute()
        return ((load.parser as GenericApiResponseParser<*>).result as Movie).crew.calroLia.size
    }

    @Test
    fun personalDataEditorOpensForTheChosenTitles() {
        openCollection("Alien", "Brazil", "Casablanca")
        choose("Alien", "Casablanca")
        menu(R.id.menu_item_edit_personal_data)
        host.waitFor { host.shown() is PersonalDataEditorFragment }
        val args = host.shown()!!.requireArguments()
        // Sorted, because the test does not depend on the order in which the ids were chosen.
        assertEquals(listOf("m1", "m3"), (args.getSerializable("ItemIds") as List<*>).map { it.toString() }.sorted())
        assertEquals(PersonalDataEditorFragment.Mode.CHANGING_ITEMS, args.getSerializable("Mode"))
    }

    @Test
    fun deletingChosenTitlesRemovesThemAfterConfirmation() {
        openCollection("Alien", "Brazil")
        choose("Brazil")
        menu(R.id.menu_item_delete)
        answer(R.string.delete_title, DialogInterface.BUTTON_POSITIVE)
        // A deletion counts only once it has left both the server and the device.
        host.waitFor { onServer("m2") == null && !ItemDatabase.hasItemWithId("m2") }
        assertNotNull(onServer("m1"))
    }

    @Test
    fun aListCreatedFromTheChosenMoviesStaysInTheCollection() {
        openCollection("Alien", "Brazil", "Casablanca")
        choose("Brazil", "Casablanca")
        menu(R.id.menu_item_create_list)
        host.waitFor { host.shown() is CreateListFragment }
        // The create-list screen gets the chosen Movie objects as an argument, read here before
        // any list is saved.
        val movies = host.shown()!!.requireArguments().getSerializable(CreateListFragment.Argument.Movies.name) as List<*>
        assertEquals(listOf("Brazil", "Casablanca"), movies.map { (it as Movie).title.toString() }.sorted())
        host.activity.findViewById<EditText>(R.id.title_edit).setText("Rainy sunday films")
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_create, 0)
        // the save first checks that the collection is current, then uploads the list
        host.waitFor { host.server.findCatalogueItem(WebServiceStandIn.LIST, "Title", "Rainy sunday films") != null }
        val id = host.server.findCatalogueItem(WebServiceStandIn.LIST, "Title", "Rainy sunday films")!!
        // The list's MovieIDs attribute is a comma-separated id string, compared as a set so its
        // order does not matter.
        assertEquals(setOf("m2", "m3"), host.server.getCatalogueAttribute(WebServiceStandIn.LIST, id, "MovieIDs")!!.split(",").toSet())
        assertNotNull(host.server.getPersonalData("ann", WebServiceStandIn.LIST, id))
        // Waits until the new list also has a row in the device database.
        host.waitFor { ItemDatabase.findItemRowId(ItemType.TITLE_LIST, id) > 0 }
        // the next sync keeps it: it is in the creator's online collection
        host.sync()
        // After the sync the list's row is still there.
        assertTrue(ItemDatabase.findItemRowId(ItemType.TITLE_LIST, id) > 0)
    }

    @Test
    fun withEditingLockedAWrongPasscodeRefusesAndTheRightOneLetsTheActionGoOn() {
        // Editing is locked behind parental controls, with 1234 stored as the passkey.
        AppSettings.getPreferences().edit().putBoolean("key_disallow_collection_editing", true).putBoolean(SettingKey.IsParentalControlsEnabled.name, true)
            .putString("key_parental_controls_passkey", "1234").commit()
        openCollection("Alien", "Brazil")
        choose("Brazil")
        menu(R.id.menu_item_delete)
        host.waitFor { host.shown() is PasscodeFragment }
        // No button is pressed: entering the wrong code leaves the passcode screen up with its
        // error shown.
        host.activity.findViewById<EditText>(R.id.passcode).setText("9999")
        host.idle()
        assertTrue(host.shown() is PasscodeFragment)
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.error).visibility)
        // Entering the right code lets the delete go on to its confirmation dialog.
        host.activity.findViewById<EditText>(R.id.passcode).setText("1234")
        answer(R.string.delete_title, DialogInterface.BUTTON_POSITIVE)
        host.waitFor { onServer("m2") == null }
    }

    @Test
    fun cancellingThePasscodeLeavesTheTitles() {
        // Here no passkey is stored; the test only exercises cancelling the passcode screen.
        AppSettings.getPreferences().edit().putBoolean("key_disallow_collection_editing", true).putBoolean(SettingKey.IsParentalControlsEnabled.name, true).commit()
        openCollection("Alien", "Brazil")
        choose("Alien")
        menu(R.id.menu_item_delete)
        host.waitFor { host.shown() is PasscodeFragment }
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_cancel, 0)
        host.waitFor { host.shown() is CollectionFragment }
        host.idle()
        // Cancelling drops the action, so no delete confirmation appears and m1 stays online.
        assertNull(dialogTitled(R.string.delete_title))
        assertNotNull(onServer("m1"))
    }

    @Test
    fun addButtonOpensTheTitleSearchAndARefusalLeavesTheTitlesOpenable() {
        openCollection("Alien")
        // the stored sync date is older than the server's: the first tap syncs, then opens the screen
        AppSettings.setSynchronizedDate("")
        // The main floating button opens the extra buttons, and the left one starts the title
        // search.
        fragment.requireView().findViewById<View>(R.id.main_floating_button).performClick()
        fragment.requireView().findViewById<View>(R.id.left_floating_button).performClick()
        host.waitFor { host.shown()?.javaClass?.simpleName == "SearchItemFragment" }
        host.activity.onBackPressed()
        host.waitFor { host.shown() === fragment && row("Alien") != null }
        // the password was changed on another device meanwhile: the sync before Search is refused
        app.params.CommandResponseParser().sendCommand(app.params.CommandResponseParser.Command.CommandChangeUserDetails, hashMapOf("newpassword" to "elsewhere"), StringBuffer(), 30000)
        host.touch(host.activity.findViewById(R.id.main_floating_button))
        host.touch(host.activity.findViewById(R.id.left_floating_button))
        // The waited-for text is the server's refusal as shown in the dialog's message.
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() } == "Invalid user name or password." }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the stored titles show again and open
        host.waitFor { row("Alien")?.tag is app.movies.MediaItem }
        host.tap(row("Alien")!!)
        host.waitFor { host.shown()?.javaClass?.simpleName == "ItemDetailsFragment" }
    }

    /** Keeps the page the report screen posts, which Robolectric's web view drops. */
    @Implements(WebView::class)
    class PostRecordingWebView : ShadowWebView() {
        /**
         * Null until the report page calls postUrl; the report test reads the pair afterwards.
         */
        var posted: Pair<String, String>? = null

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            // The posted bytes are decoded with the platform's default charset.
            posted = url to String(postData)
        }
    }

    @Test
    @Config(shadows = [PostRecordingWebView::class])
    fun pdfReportPostsTheChosenTitlesToTheReportSite() {
        openCollection("Alien", "Brazil", "Casablanca")
        choose("Alien", "Casablanca")
        menu(R.id.menu_item_pdf_report)
        // nextStartedActivity removes the intent from the shadow's queue, so reading it again
        // returns the next one or null.
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(CreatePDFReportActivity::class.java.name, intent.component!!.className)
        // The chosen ids travel as one string joined by ";".
        assertEquals(listOf("m1", "m3"), intent.getStringExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS")!!.split(";").sorted())
        // The report activity is built from that same intent, so it posts exactly the ids the
        // collection screen passed.
        val report = Robolectric.buildActivity(CreatePDFReportActivity::class.java, intent).setup().get()
        val web = host.views(report.findViewById(android.R.id.content), WebView::class.java).first()
        val (url, body) = Shadow.extract<PostRecordingWebView>(web).posted!!
        assertTrue(url, url.contains("username=ann&password=secret"))
        // The body is form-encoded: %3B is the encoded ";" between the two ids.
        assertTrue(body, body.startsWith("ItemIds=m") && body.contains("%3Bm") && body.contains("&SortBy="))
        shadowOf(web).webViewClient.onPageStarted(web, "https://close", null)
        assertTrue(report.isFinishing)
    }

    @Test
    fun pdfReportWithNothingChosenCoversTheWholeCollection() {
        openCollection("Alien", "Brazil", "Casablanca")
        menu(R.id.menu_item_pdf_report)
        // With nothing chosen, the intent carries every id in the collection.
        val ids = shadowOf(host.activity).nextStartedActivity.getStringExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS")!!
        assertEquals(listOf("m1", "m2", "m3"), ids.split(";").sorted())
    }

    @Test
    fun aTemporaryAccountIsOfferedAnAccountInsteadOfTheReport() {
        host.register("tmp-1")
        host.signIn("tmp-1")
        openCollection("Alien")
        menu(R.id.menu_item_pdf_report)
        // A temporary account starts no report activity; a dialog offers an account instead.
        assertNull(shadowOf(host.activity).nextStartedActivity)
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(host.activity.getString(R.string.dialog_message_no_pdf_for_temp_user), shadowOf(offer).message)
    }

    @Test
    fun exportMailsACsvFileWithTheCollectionsRows() {
        openCollection("Alien", "Brazil")
        val settings = host.open<PreferenceFragmentCompat>(Screen.SETTINGS)
        // either format closes the Export dialog as the mail's chooser opens
        for ((button, file) in listOf(R.id.txt to "My Movies.txt", R.id.csv to "My Movies.csv")) {
            settings.findPreference<Preference>("ExportCollectionSetting")!!.performClick()
            host.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(button)?.isShown == true }
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(button).performClick()
            // The dialog is closed at once by the click, before the chooser is checked.
            assertFalse(dialog.isShowing)
            val chooser = shadowOf(host.activity).nextStartedActivity
            val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, mail.action)
            assertEquals("My Movies collection export", mail.getStringExtra(Intent.EXTRA_SUBJECT))
            // The file's name is the last segment of the attached stream's URI.
            assertEquals(file, mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        }
        // The CSV written by the second pass is read back from the temp folder; each row has three
        // quoted fields, with the third empty.
        val rows = File(DataFolders.getTempFolder(), "My Movies.csv").readLines()
        assertTrue(rows.toString(), rows.containsAll(listOf("\"Movie\",\"Alien\",\"\"", "\"Movie\",\"Brazil\",\"\"")))
    }

    @Test
    fun aStoredSubscriptionThatBillingDoesNotConfirmIsTheFreeTierAndItsEndIsTold() {
        // The stored status says SUBSCRIBED, but billing does not confirm a purchase, so after the
        // restart the app counts as free tier.
        AppSettings.getPreferences().edit().putString("SubscriptionStatus", "SUBSCRIBED").commit()
        host.restart()
        assertFalse(SubscriptionManager.isSubscribedAndPaid)
        assertTrue(SubscriptionManager.isFreeTier())
        openCollection("Alien")
        val ended = { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && shadowOf(it).message.startsWith(host.activity.getString(R.string.dialog_subscription_has_ended)) } }
        host.waitFor { ended() != null }
        ended()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.idle()
        // Declining the notice stores SuStChWHa as true and changes the stored status so that it
        // records the past subscription.
        assertTrue(AppSettings.getPreferences().getBoolean("SuStChWHa", false))
        assertEquals("NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED", AppSettings.getPreferences().getString("SubscriptionStatus", null))
    }

    @Test
    fun pastTheFreeLimitTheSubscriptionPromptShowsUntilTheUserPays() {
        // 52 titles, "Title 01" to "Title 52", more than the device keeps without a subscription.
        val titles = (1..52).map { "Title %02d".format(it) }.toTypedArray()
        putOnline(titles)
        answer(R.string.subscribe_for_unlimited_items_now, DialogInterface.BUTTON_NEGATIVE)
        // After the prompt is declined, only 50 of the 52 titles are on the device.
        assertEquals(50, ItemDatabase.getAllIds().size)
        try {
            // A test purchase makes billing report a paid subscription, and the next sync then
            // brings all 52 titles.
            BillingClient.setTestPurchases(listOf(Purchase(SubscriptionManager.getPurchaseProductId(), Purchase.PurchaseState.PURCHASED, 1000L, true, "token")))
            SubscriptionManager.initBilling(host.activity, null)
            host.waitFor { SubscriptionManager.isSubscribedAndPaid }
            host.sync(60)
            assertEquals(52, ItemDatabase.getAllIds().size)
            assertNull(dialogTitled(R.string.subscribe_for_unlimited_items_now))
        } finally {
            // The finally block resets the test purchases and billing even when an assertion
            // fails, so the subscription does not carry into later tests.
            BillingClient.setTestPurchases(null)
            SubscriptionManager.initBilling(host.activity, null)
        }
    }
}
