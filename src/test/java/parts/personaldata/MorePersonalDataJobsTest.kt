/*
 * Opens the purchase details editor through ScreenHost with a PersonalData whose purchase place is
 * set. The test edits that place in its row's dialog, presses Done and reads the PersonalData back
 * from the activity's pending result. start must run before open so the host has an activity, and
 * stop releases it after each test.
 */
package parts.personaldata

import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.movies.PersonalData
import app.purchase.PurchaseDetailsEditorFragment
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost

/** The purchase details editor returns the purchase data edited on it. */
@RunWith(RobolectricTestRunner::class)
class MorePersonalDataJobsTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.start("anna")
    }

    @After
    fun stop() = host.stop()

    @Test
    fun purchasePlaceTypedOnThePurchaseEditorIsReturned() {
        val given = PersonalData()
        given.purchasePlace = "Market"
        val args = Bundle()
        args.putSerializable(PurchaseDetailsEditorFragment.PurchaseDetailsArgument.PersonalData.name, given)
        val editor = host.open<PurchaseDetailsEditorFragment>(Screen.PURCHASE_DETAILS_EDITOR, args)
        val list = editor.requireView().findViewById<RecyclerView>(R.id.purchase_recycler_view)
        // Measuring and laying out at a fixed 1000 by 4000 size makes the RecyclerView bind its
        // holders; without a layout, findViewHolderForAdapterPosition finds none.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        // the purchase section: its title, then date, price, currency and place
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        host.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The first EditText in the dialog's view tree is the place field, and it must show the
        // given value before it is changed.
        val field = host.views(dialog.window!!.decorView, EditText::class.java).first()
        assertEquals("Market", field.text.toString())
        field.setText("Corner shop")
        // The positive button applies the new place to the editor; Done then returns the edited
        // data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        CategoriesTest.clickDone(host.activity)

        val result = host.activity.takePendingBundle()!!
        val returned = result.getSerializable(PurchaseDetailsEditorFragment.PurchaseDetailsResult.PersonalData.name) as PersonalData
        assertEquals("Corner shop", returned.purchasePlace)
    }
}
