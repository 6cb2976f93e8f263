/*
 * Robolectric tests of the create-list screen, each run on a ScreenHost that is started with a
 * fresh user and stopped afterwards. One test checks the contrast of the Ranked and Public toggles
 * and that a list with a title but no movies is refused. The other checks that the
 * alternative-language title is copied into its sort-title field.
 */
package parts.discover

import android.app.AlertDialog
import android.widget.EditText
import app.covers.CreateListFragment
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The create-list screen refuses a list without movies (a created list: CollectionActionsTest). */
@RunWith(RobolectricTestRunner::class)
class CreateListScreenTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.start("anna")
    }

    @After
    fun stop() = host.stop()

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the toggles drawn behind their words
    fun aListNeedsMoviesBeforeItIsSaved() {
        host.open<CreateListFragment>(Screen.CREATE_LIST)
        // Ranked set to Yes: the chosen toggles and the others read
        val toggles = listOf(R.id.ranked_yes_button, R.id.ranked_no_button, R.id.public_yes_button, R.id.public_no_button).map { host.activity.findViewById<android.widget.TextView>(it) }
        // Index 0 is ranked_yes_button. The assertion collects the text of every toggle whose
        // contrast is below 3, so a failure names each one.
        host.tap(toggles[0])
        assertEquals(emptyList<CharSequence>(), toggles.filter { host.contrastOnControl(it) < 3 }.map { it.text })
        host.activity.findViewById<EditText>(R.id.title_edit).setText("Rainy sunday films")
        // The create action runs with no movie added, so the expected outcome is the
        // movies-required dialog, not a saved list.
        host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_create, 0)
        host.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(host.activity.getString(R.string.dialog_message_movies_required_to_create_list), shadowOf(dialog).message.toString())
    }

    @Test
    fun theEnglishTitleIsMirroredIntoTheEnglishSortTitle() {
        host.open<CreateListFragment>(Screen.CREATE_LIST)
        host.activity.findViewById<EditText>(R.id.title_edit).setText("Regnfulde søndage")
        host.activity.findViewById<EditText>(R.id.alternative_language_title_edit).setText("Rainy sundays")
        // Idling lets posted work run before the sort-title field is read.
        host.idle()
        assertEquals("Rainy sundays", host.activity.findViewById<EditText>(R.id.alternative_language_sort_title_edit).text.toString())
    }
}
