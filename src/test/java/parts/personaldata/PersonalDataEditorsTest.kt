/*
 * Exercises the personal-data editors inside a live MainActivity whose server URL points at a
 * local web service started in setUp. Each test opens an editor screen through
 * openFragmentWithArgs or openFragment, drives its rows, dialogs and toolbar Done, then reads the
 * answer with takePendingBundle. waitFor and clickRow wrap the main-looper idling the editors
 * need, and typeNotesInTheEditorOf prepares the notes edit used by the sync and recreation tests.
 * tearDown settles pending screen work and takes the activity to destroyed before it stops the
 * server.
 */
package parts.personaldata

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.calrolia.CalroLiaEditorFragment
import app.database.ItemDatabase
import app.loan.LoanInfoEditorFragment
import app.movies.CreditEntry
import app.movies.ItemType
import app.movies.Movie
import app.movies.PersonalData
import app.typeeditor.MovieAndSeriesTypeEditorFragment
import app.ui.EditTagsFragment
import app.ui.EditTextFragment
import app.ui.NavigationHelper.Screen
import details.CollectionNumberInfo
import details.FieldDetailsRow
import details.PersonalDataEditorAdapter
import details.PersonalDataEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import parts.personaldata.CategoriesTest.Companion.clickDone
import parts.personaldata.CategoriesTest.Companion.idle
import parts.personaldata.CategoriesTest.Companion.shown
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The personal-data editors opened through the main activity. */
@RunWith(RobolectricTestRunner::class)
class PersonalDataEditorsTest {

    private lateinit var server: WebServiceStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = WebServiceStandIn()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        // server.start() returns the base URL the app's API calls will use; commit writes it at
        // once, so the first ApiCall already sees it.
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
    }

    @After
    fun tearDown() {
        ScreenHost.settle()
        // The editors listen to the sync manager until they pause.
        controller.pause().stop().destroy()
        server.stop()
    }

    /**
     * Polls up to 600 times with 50 ms sleeps, about 30 seconds, running looper work before each
     * check; it returns false on timeout so callers can assert on it.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        for (i in 0 until 600) {
            idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun clickRow(list: RecyclerView, position: Int) {
        // Scrolling and then laying out at a fixed size binds the holder at that position; the
        // last idle lets the click's navigation or dialog finish.
        list.scrollToPosition(position)
        idle()
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * Stores these movies, opens the editor on them and types the note in its Notes row's text
     * editor, whose Done goes back to the editor. Returns the editor's list, read from the activity
     * shown at the time of the call.
     */
    private fun typeNotesInTheEditorOf(movies: List<Pair<String, String>>, note: String): () -> RecyclerView {
        // The movies are saved locally first so the editor can load them by id.
        for ((id, title) in movies) {
            val movie = Movie(id)
            movie.title = title
            movie.sortTitle = title
            assertNull(movie.saveToDatabase())
        }
        activity.openFragmentWithArgs(Screen.PERSONAL_DATA_EDITOR, Bundle().apply {
            // CHANGING_ITEMS edits the stored items named by their ids.
            putSerializable("ItemIds", ArrayList(movies.map { it.first }))
            putSerializable("Mode", PersonalDataEditorFragment.Mode.CHANGING_ITEMS)
        })
        // list is a lambda, so each call looks up the RecyclerView in whichever activity and
        // fragment are current, which matters once the activity is recreated.
        val list = { shown(activity).requireView().findViewById<RecyclerView>(R.id.personal_data_recycler_view)!! }
        assertTrue(waitFor { list().adapter is PersonalDataEditorAdapter })
        // The notes row opens the text editor.
        clickRow(list(), (list().adapter as PersonalDataEditorAdapter).getRowFields().indexOf(CollectionNumberInfo.PersonalDataField.NOTES))
        assertTrue(shown(activity) is EditTextFragment)
        shown(activity).requireView().findViewById<EditText>(R.id.edit_text)!!.setText(note)
        clickDone(activity)
        assertTrue(shown(activity) is PersonalDataEditorFragment)
        return list
    }

    @Test
    fun notesEditedForTwoTitlesAreSavedAndPushedToTheServer() {
        // An account is created on the server and each movie is added to its collection, so the
        // sync has server records to update.
        val create = ApiCall(ApiEndpoint.CreateUser)
        create.addParam("username", "anna").addParam("password", "secret")
        create.execute()
        assertTrue(create.error, create.isSuccessful())
        AppSettings.saveCredentials("anna", "secret")
        for ((id, title) in listOf("m1" to "Alien", "m2" to "Heat")) {
            server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title), "")
            val add = ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended)
            add.addParam("movieid", id)
            // The body is the XML of an empty PersonalData for that movie.
            add.executeWithBody(PersonalData().toXml(id, ItemType.MOVIE))
            assertTrue(add.error, add.isSuccessful())
        }

        typeNotesInTheEditorOf(listOf("m1" to "Alien", "m2" to "Heat"), "Signed")
        clickDone(activity)

        // The collection hands the editor's answer to the personal-data sync.
        val changed = CollectionNumberInfo.parseChangedValues(activity.takePendingBundle()!!.getString("ChangedFieldsString")!!)
        assertEquals(setOf(CollectionNumberInfo.PersonalDataField.NOTES), changed.keys)
        val latch = CountDownLatch(1)
        val listener = object : SyncManager.SyncListener {
            // The latch opens on the first personal-data result of any outcome; the server and
            // database checks below decide whether it worked.
            override fun onPersonalDataResult(result: SyncManager.PersonalDataResult, params: SyncManager.PersonalDataRequest) = latch.countDown()
        }
        SyncManager.addListener(listener)
        SyncManager.startPersonalDataSync(SyncManager.PersonalDataRequest(arrayListOf("m1", "m2"),
            CollectionNumberInfo.buildPersonalData(changed), CollectionNumberInfo.buildChangedFields(changed)))
        // A 10 ms await inside waitFor keeps the main looper running while the sync works.
        assertTrue(waitFor { latch.await(10, TimeUnit.MILLISECONDS) })
        SyncManager.removeListener(listener)
        for (id in listOf("m1", "m2")) {
            // Both the server's personal data and the local movie row must carry the note.
            assertTrue(server.getPersonalData("anna", WebServiceStandIn.MOVIE, id)!!.contains("<Notes>Signed</Notes>"))
            assertEquals("Signed", ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, id))!!.crew.notes)
        }
    }

    @Test
    fun notesTypedBeforeTheScreenTurnsAreStillSavedAfterIt() {
        val list = typeNotesInTheEditorOf(listOf("m1" to "Alien"), "Signed")
        // The device turns: the activity and the editor are made anew from their saved state.
        controller.recreate()
        activity = controller.get()
        // After recreation the list lambda finds the new activity's editor, which must rebuild its
        // adapter before Done is pressed.
        assertTrue(waitFor { list().adapter is PersonalDataEditorAdapter })
        clickDone(activity)
        val changed = CollectionNumberInfo.parseChangedValues(activity.takePendingBundle()!!.getString("ChangedFieldsString")!!)
        assertEquals("Signed", (changed[CollectionNumberInfo.PersonalDataField.NOTES] as? CollectionNumberInfo.StringPersonalDataValue)?.value)
    }

    @Test
    fun priceReconfirmedWhereTheDecimalSeparatorIsACommaIsKept() {
        val locale = Locale.getDefault()
        // The default locale is switched to one that uses a comma as decimal separator and is
        // restored in finally, so later tests keep the original.
        Locale.setDefault(Locale.GERMANY)
        try {
            activity.openFragmentWithArgs(Screen.PERSONAL_DATA_EDITOR, Bundle().apply {
                // ADDING_ITEM with a movie item type opens the editor without any stored items.
                putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
                putSerializable("CollectionItemTypes", arrayListOf(ItemType.MOVIE))
            })
            idle()
            val list = shown(activity).requireView().findViewById<RecyclerView>(R.id.personal_data_recycler_view)!!
            val adapter = list.adapter as PersonalDataEditorAdapter
            // The price row is found by its field type rather than a fixed position.
            val priceRow = (0 until adapter.itemCount).first { (adapter.getRow(it) as? FieldDetailsRow)?.fieldType == CollectionNumberInfo.PersonalDataField.PURCHASE_PRICE }
            // The price is typed, then its dialog is opened again (showing "12,50") and confirmed.
            for (typed in listOf("12.5", null)) {
                clickRow(list, priceRow)
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                // On the second pass typed is null, so the dialog is confirmed with the text it
                // already shows.
                if (typed != null) (shadowOf(dialog).view as EditText).setText(typed)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
            }
            clickDone(activity)
            val values = CollectionNumberInfo.parseChangedValues(activity.takePendingBundle()!!.getString("ChangedFieldsString")!!)
            // The confirmed text must still parse to 12.5 rather than being lost or misread.
            assertEquals(12.5, (values[CollectionNumberInfo.PersonalDataField.PURCHASE_PRICE] as CollectionNumberInfo.DoublePersonalDataValue).value)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun lendingReturnsThePersonAndADueDateTwoWeeksAhead() {
        activity.openFragment(Screen.LOAN_INFO_EDITOR)
        idle()
        shown(activity).requireView().findViewById<EditText>(R.id.person)!!.setText("Bob")
        clickDone(activity)
        val result = activity.takePendingBundle()!!
        assertFalse(result.getBoolean(LoanInfoEditorFragment.LoanExtra.Cancelled.name))
        assertEquals("Bob", result.getString(LoanInfoEditorFragment.LoanExtra.LentTo.name))
        // Dividing by 86 400 000 ms per day turns the gap into days; a due date 14 days ahead
        // gives about 14.0, and the 13.9 to 14.1 window allows for time passing during the test.
        val days = (result.getLong(LoanInfoEditorFragment.LoanExtra.LentDue.name) - System.currentTimeMillis()) / 86_400_000.0
        assertTrue(days in 13.9..14.1)
    }

    @Test
    fun watchedEventAddedOnItsScreenIsReturned() {
        activity.openFragmentWithArgs(Screen.WATCHED_EVENTS_EDITOR, Bundle().apply {
            putSerializable(CalroLiaEditorFragment.ArgumentKey.CalroLia.name, arrayListOf<CreditEntry>())
        })
        idle()
        // Rows: "me today", then "add event".
        clickRow(shown(activity).requireView().findViewById(R.id.list)!!, 1)
        // This is the new event's screen; its Done returns to the events editor, and the second
        // Done returns the list.
        shown(activity).requireView().findViewById<EditText>(R.id.name)!!.setText("Carol")
        clickDone(activity)
        assertTrue(shown(activity) is CalroLiaEditorFragment)
        clickDone(activity)
        val events = activity.takePendingBundle()!!.getSerializable(CalroLiaEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<*>
        assertEquals(listOf("Carol"), events.map { (it as CreditEntry).name })
    }

    @Test
    fun deletingADatedWatchedEventKeepsTheUndatedOne() {
        // The server can send a watched event without a date.
        activity.openFragmentWithArgs(Screen.WATCHED_EVENTS_EDITOR, Bundle().apply {
            putSerializable(CalroLiaEditorFragment.ArgumentKey.CalroLia.name, arrayListOf(CreditEntry(1_600_000_000_000L, "Ann"), CreditEntry(null, "Bob")))
        })
        idle()
        val list = shown(activity).requireView().findViewById<RecyclerView>(R.id.list)!!
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        // The dated event sits at position 0; its delete button asks for confirmation, which is
        // accepted below.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.delete_button).performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        clickDone(activity)
        val events = activity.takePendingBundle()!!.getSerializable(CalroLiaEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<*>
        assertEquals(listOf("Bob"), events.map { (it as CreditEntry).name })
    }

    @Test
    fun typeTypedOnTheTypeEditorIsReturned() {
        activity.openFragment(Screen.MOVIE_AND_SERIES_TYPE_EDITOR)
        // The type editor fills its list later, so typing waits until the list has an adapter.
        assertTrue(waitFor { shown(activity).requireView().findViewById<RecyclerView>(R.id.list)!!.adapter != null })
        val input = shown(activity).requireView().findViewById<TextView>(R.id.type)!!
        input.text = "Steelbook"
        // IME Done on the type field submits it and leaves the result without pressing the
        // toolbar's Done.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Steelbook", activity.takePendingBundle()!!.getString(MovieAndSeriesTypeEditorFragment.ResultKey.Type.name))
    }

    @Test
    fun tagsTypedWithCommasAreAddedOnceEach() {
        activity.openFragmentWithArgs(Screen.EDIT_TAGS, Bundle().apply {
            putSerializable(EditTagsFragment.EditTagsArguments.Tags.name, arrayListOf("dvd"))
        })
        idle()
        // The input has outer spaces, an empty entry between two commas and the already present
        // "dvd"; the result keeps "dvd" first, adds "gift" and "signed" once each and drops the
        // blank.
        shown(activity).requireView().findViewById<EditText>(R.id.new_tag_edit_text)!!.setText(" gift, dvd,,signed ")
        shown(activity).requireView().findViewById<TextView>(R.id.add_new_tag_button)!!.performClick()
        clickDone(activity)
        assertEquals(arrayListOf("dvd", "gift", "signed"), activity.takePendingBundle()!!.getSerializable(EditTagsFragment.EditTagsResult.ResultTags.name))
    }
}
