/*
 * Drives the categories editor inside a real MainActivity. The test opens the editor with one
 * category, taps the row that leads to the add screen, types a name, and checks that the
 * activity's pending result holds both names in order. The companion helpers are shared by other
 * personal-data tests: idle runs queued main-looper work, shown returns the fragment in the
 * container, and clickDone presses the toolbar's Done action. Each UI step is followed by idle
 * because fragment transactions and clicks post their work to the main looper.
 */
package parts.personaldata

import android.os.Bundle
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.categories.AddCategoryFragment
import app.categories.CategoriesEditorFragment
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The categories editor takes a new category from the add-category screen and returns the list. */
@RunWith(RobolectricTestRunner::class)
class CategoriesTest {

    @Test
    fun aCategoryAddedOnTheAddScreenIsReturnedWithTheOthers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.openFragmentWithArgs(Screen.CATEGORIES_EDITOR, Bundle().apply {
            putSerializable(CategoriesEditorFragment.ArgumentKey.Categories.name, arrayListOf("Drama"))
        })
        idle()
        val list = shown(activity).requireView().findViewById<RecyclerView>(R.id.list)!!
        // The last row opens the add-category screen.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertTrue(shown(activity) is AddCategoryFragment)
        val input = shown(activity).requireView().findViewById<EditText>(R.id.category_name)!!
        input.setText("Horror")
        // IME_ACTION_DONE submits the name as the keyboard's Done key would, after which the
        // editor should be shown again.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()

        assertTrue(shown(activity) is CategoriesEditorFragment)
        clickDone(activity)

        // The editor's answer is read from the bundle it left pending on the activity.
        val result = activity.getPendingBundle()!!
        assertFalse(result.getBoolean(CategoriesEditorFragment.ResultKey.Cancelled.name))
        assertEquals(arrayListOf("Drama", "Horror"), result.getSerializable(CategoriesEditorFragment.ResultKey.ResultCategories.name))
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun shown(activity: MainActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

        /** Presses the Done action of the toolbar. */
        fun clickDone(activity: MainActivity) {
            // The menu is rebuilt and the looper run so the Done item exists on the toolbar for
            // the current fragment before it is pressed.
            activity.invalidateOptionsMenu()
            idle()
            activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_bar_btn_done, 0)
            idle()
        }
    }
}
