/*
 * Lets the user pick a category, either by tapping one in a loaded list or by typing a new name,
 * and reports the choice through a result bundle. onCreate reads the categories already assigned
 * from the arguments. onCreateView binds the views and starts a CategoriesLoadTask on the thread
 * pool unless one was registered through setLoadTask. showCategories then swaps the loading
 * placeholder for the list. List taps, the keyboard's Done action and the menu's Done item all
 * lead to addCategory. That method rejects names that are already assigned with a dialog, and
 * otherwise stores the chosen name as the result and notifies the activity.
 */
package app.categories

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.categories.CategoriesLoadTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.categories.AddCategoryLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

/**
 * Fragment listing the available categories with an input field on top
 * Arguments:
 * [FragmentArgument.Categories] : An ArrayList<String> with the already assigned categories
 * 
 * Result:
 * 1) The user clicks on any of the not yet assigned categories or enters a new one
 * The result bundle has two entries:
 * [ResultKey.Category]: the chosen category
 * [ResultKey.Cancelled]: false
 * 2) The user leaves the screen without choosing a category
 * The result bundle has one entry:
 * [ResultKey.Cancelled]: true
 */
class AddCategoryFragment : ScreenFragment() {
    enum class ResultKey { Category, Cancelled }
    enum class FragmentArgument { Categories }

    /**
     * Already assigned names, used only for the duplicate check; contains is an exact,
     * case-sensitive match, so "Drama" and "drama" count as different.
     */
    private val categories = arrayListOf<String>()
    private var categoriesLoader: CategoriesLoadTask? = null

    val recyclerView get() = _recyclerView
    val loadingView get() = _loadingView
    override fun getTitleResId(): Int = R.string.add_category
    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.ADD_CATEGORY

    private var categoryInput: EditText? = null
    private var _recyclerView: RecyclerView? = null
    private var _loadingView: ProgressBar? = null
    /**
     * Holds whatever result this screen reports; despite the name, after a successful choice it
     * holds the chosen category with Cancelled set to false.
     */
    private var cancelResult: Bundle? = null
    /**
     * Built lazily on first request, so a screen left before any choice reports Cancelled=true;
     * once addCategory has replaced the bundle, that bundle is returned instead.
     */
    override fun getResultBundle(): Bundle? {
        if (cancelResult == null) {
            cancelResult = Bundle()
            cancelResult!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return cancelResult
    }

    /**
     * A duplicate only shows a dismissable dialog and keeps the current result; a new name becomes
     * the result before the activity is told about this fragment.
     */
    private fun addCategory(category: String) {
        if (categories.contains(category)) {
            AlertDialog.Builder(activity)
                    .setTitle(category)
                    .setMessage(R.string.category_already_assigned)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, { dialogInterface, i -> dismissDialog(dialogInterface, i) })
                    .show()
        } else {
            // A fresh bundle replaces any earlier cancelled one, so later getResultBundle calls
            // report the choice.
            cancelResult = Bundle()
            cancelResult!!.putString(ResultKey.Category.name, category)
            cancelResult!!.putBoolean(ResultKey.Cancelled.name, false)

            (activity as? MainBaseActivity)?.onFragmentShown(this)
        }
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.cancel()
    }

    private fun submitInput() {
        // Requires bindViews to have run; it sets this field in onCreateView.
        val categoryInput = categoryInput!!
        val category = categoryInput.text.toString()
        // Only zero-length text is skipped; TextUtils.isEmpty does not trim, so an input of " "
        // passes and is submitted as a category.
        if (TextUtils.isEmpty(category)) return
        addCategory(category)
    }

    private fun onCategoryClick(view: View) {
        // The tag is the category name that CategoryListAdapter.onBindViewHolder put on the row.
        val category = view.tag as String
        addCategory(category)
    }

    private fun bindViews(view: View) {
        categoryInput = view.findViewById<EditText>(R.id.category_name)
        categoryInput!!.setOnEditorActionListener { textView, id, keyEvent -> onEditorAction(textView, id, keyEvent) }

        _recyclerView = view.findViewById<RecyclerView>(R.id.list)
        _loadingView = view.findViewById<ProgressBar>(R.id.loading_placeholder)
    }

    /**
     * Returns false so the event is not consumed and the TextView still runs its default handling
     * of the editor action.
     */
    private fun onEditorAction(view: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
        if (id == EditorInfo.IME_ACTION_DONE) submitInput()

        return false
    }

    private fun onMenuDoneClick(item: MenuItem): Boolean {
        submitInput()
        return true
    }

    private fun readCategoriesArgument() {
        val bundle = arguments
        // The safe cast leaves the list empty when the argument is missing or of another type, and
        // then no name is ever treated as a duplicate.
        val categories = bundle?.getSerializable(FragmentArgument.Categories.name) as? ArrayList<String>
        if (categories != null) this.categories.addAll(categories)
    }

    fun showCategories(categories: ArrayList<String>) {
        // Returns without effect while the views are not bound, i.e. before onCreateView.
        if (recyclerView == null) return

        _loadingView!!.visibility = View.GONE
        _recyclerView!!.visibility = View.VISIBLE
        _recyclerView!!.adapter = CategoryListAdapter(categories, { view -> onCategoryClick(view) })
        _recyclerView!!.layoutManager = AddCategoryLayoutManager(context, RecyclerView.VERTICAL)
        _recyclerView!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
    }

    /**
     * A non-null task stops onCreateView from starting a second loader when the view is recreated.
     */
    fun setLoadTask(task: CategoriesLoadTask?) {
        categoriesLoader = task
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        readCategoriesArgument()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.add_category_fragment, container, false)
        bindViews(view)

        // One loader per fragment: it holds only a weak reference, so it does not keep this
        // fragment alive.
        if (categoriesLoader == null) {
            categoriesLoader = CategoriesLoadTask(WeakReference(this))
            categoriesLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboard()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // getString below needs an attached activity.
        if (activity == null) return

        // Clears inherited items so the menu holds only this Done item, which submits the typed
        // text like the keyboard action.
        menu.clear()
        menu.add(Menu.NONE, R.id.action_bar_btn_done, 0, getString(R.string.done)).setOnMenuItemClickListener { item: MenuItem -> onMenuDoneClick(item) }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }
}
