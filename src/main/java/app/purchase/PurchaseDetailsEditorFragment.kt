/*
 * Screen for editing purchase details held in one PersonalData instance. onCreate copies any
 * PersonalData passed in the arguments into that instance. onCreateView wires a RecyclerView whose
 * adapter reaches the fragment through a weak reference. The Done menu item serializes the edited
 * data into the result bundle and reports the fragment to the activity through onFragmentShown.
 * Until Done is pressed, getResultBundle returns null.
 */
package app.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.movies.PersonalData
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.purchasedetailseditor.PurchaseDetailsEditorLayoutManager
import java.lang.ref.WeakReference

class PurchaseDetailsEditorFragment : ScreenFragment() {
    /**
     * The constant's name is the Bundle key read by restorePersonalData.
     */
    enum class PurchaseDetailsArgument {
        PersonalData
    }

    /**
     * The constant names serve as result Bundle keys; this class only writes the PersonalData key.
     */
    enum class PurchaseDetailsResult {
        PersonalData,
        Cancelled
    }

    /**
     * Stays null until returnPersonalData builds it; getResultBundle exposes it.
     */
    private var resultBundle: Bundle? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * A val that is filled in place, so the adapter and getPersonalData always see the same
     * object.
     */
    private val personalData = PersonalData()

    override fun getTitleResId(): Int {
        return R.string.purchased
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.PURCHASE_DETAILS_EDITOR
    }

    fun getPersonalData(): PersonalData {
        return personalData
    }

    // Stores the edited data in the result bundle and hands this fragment back to the activity
    private fun returnPersonalData() {
        resultBundle = Bundle()
        resultBundle!!.putSerializable(PurchaseDetailsResult.PersonalData.name, personalData)
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.purchase_recycler_view)
        // The adapter receives only a weak reference to this fragment.
        val adapter = PersonalDataEditorAdapter(WeakReference(this))
        recyclerView.adapter = adapter
        recyclerView.setLayoutManager(
            PurchaseDetailsEditorLayoutManager(
                context,
                adapter,
                LinearLayoutManager.VERTICAL
            )
        )
        val animationController =
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recyclerView.layoutAnimation = animationController
    }

    override fun getResultBundle(): Bundle? {
        return resultBundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is not called and the Done item never appears.
        setHasOptionsMenu(true)
        // Runs before onCreateView, so the restored data is in place when the adapter is created.
        restorePersonalData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.purchase_details_editor_fragment, container, false)
        setupRecyclerView(view)
        return view
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity != null) {
            // Clearing first leaves Done as the only item, however many times the menu is
            // prepared.
            menu.clear()
            menu
                .add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener { onDoneClicked() }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    private fun onDoneClicked(): Boolean {
        returnPersonalData()
        // Returning true tells the menu that the click was handled.
        return true
    }


    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // On resume, the keyboard is hidden, the toolbar is shown again if hidden, and any
            // progress dialog left by the previous screen is dismissed.
            val activity: MainBaseActivity? = (activity as? MainBaseActivity)
            activity?.hideKeyboardFocused()
            if (activity != null) {
                if (activity.isToolbarHidden) {
                    activity.showToolbarWithLayout()
                }
            }
            activity?.dismissProgressDialog()
        }
    }

    private fun restorePersonalData() {
        val arguments: Bundle? = arguments
        if (arguments != null) {
            if (arguments.containsKey(PurchaseDetailsArgument.PersonalData.name)) {
                // Copies into the existing instance instead of replacing it; a value under this
                // key that is not a PersonalData makes the cast throw.
                personalData.copyFrom(
                    arguments.getSerializable(PurchaseDetailsArgument.PersonalData.name)
                            as PersonalData
                )
            }
        }
    }
}
