/*
 * Lets the user edit a list of category names for a media item and hand the edited list back to
 * the hosting activity. Arguments give the starting list, the item and its source. onCreateView
 * then shows one of three lists: the one kept at the last pause, one loaded in the background for
 * the item, or the list that was passed in. The adapter's categories list is the working state:
 * deletes, added names, the pause snapshot and the Done result all read or change it. The result
 * stays marked as cancelled until Done builds a bundle with the list and Cancelled set to false.
 */
package app.categories

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.movies.MediaItem
import app.movies.ConnectionType
import app.categories.CategoriesLoadTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.categories.CategoriesEditorLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class CategoriesEditorFragment : ScreenFragment(), Selectable {

    enum class ArgumentKey {
        Item, ItemDataSource, Categories
    }

    enum class ResultKey {
        Cancelled, ResultCategories
    }

    /**
     * Filled only from the Categories argument, and shown only when there is no saved list and no
     * item.
     */
    private val categories = ArrayList<String>()
    private var item: MediaItem? = null
    private var itemDataSource = ConnectionType.UNDEFINED
    private var loadTask: CategoriesLoadTask? = null
    /**
     * The list the adapter exposed at the last onPause; when the view is rebuilt it wins over
     * reloading.
     */
    private var savedCategories: ArrayList<String>? = null

    private var resultBundle: Bundle? = null
    private var categoryList: RecyclerView? = null
    private var loadingIndicator: ProgressBar? = null

    override fun isSelected() = false

    override fun getTitleResId() = R.string.categories

    override fun getScreen() = NavigationHelper.Screen.CATEGORIES_EDITOR

    fun getLoadingIndicator() = loadingIndicator

    /**
     * Built on first request and marked cancelled, so a caller reading the result before Done sees
     * Cancelled = true and no ResultCategories; after finishWithResult this returns that bundle
     * instead.
     */
    override fun getResultBundle(): Bundle? {
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return resultBundle
    }

    fun getRecyclerView() = categoryList
    fun setLoadTask(task: CategoriesLoadTask) {
        loadTask = task
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        readArguments()
    }

    private fun readArguments() {
        val args = arguments
        // If the value is not an ArrayList, the safe cast gives null and categories stays empty;
        // the elements are not checked.
        args?.getSerializable(ArgumentKey.Categories.name)?.let {
            val list = it as? ArrayList<String>
            list?.let { categories.addAll(it) }
        }

        item = args?.getSerializable(ArgumentKey.Item.name) as MediaItem?
        itemDataSource = args?.getSerializable(ArgumentKey.ItemDataSource.name)
            ?.let { it as? ConnectionType } ?: ConnectionType.UNDEFINED
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val content = inflater.inflate(R.layout.categories_editor_fragment, container, false)

        bindViews(content)

        // Prefer categories kept from onPause, then load them for the item, else show the passed-in list
        savedCategories?.let {
            showCategories(it)
        } ?: item?.let {
            // The null check stops a rebuilt view from starting a second load, and a task handed
            // in through setLoadTask also blocks one; THREAD_POOL_EXECUTOR runs it in parallel
            // instead of on AsyncTask's serial default.
            if (loadTask == null) {
                loadTask = CategoriesLoadTask(WeakReference(this), itemDataSource, it)
                loadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } ?: showCategories(categories)

        return content
    }

    private fun bindViews(fragmentView: View?) {
        fragmentView?.let {
            categoryList = it.findViewById(R.id.list)
            loadingIndicator = it.findViewById(R.id.loading_placeholder)
        }
    }

    fun showCategories(list: ArrayList<String>) {
        // Calls made before onCreateView has bound the views are ignored.
        if (categoryList == null) {
            return
        }

        loadingIndicator!!.visibility = View.GONE
        categoryList!!.visibility = View.VISIBLE
        // Each call builds a new adapter around the given list and wires its add and item-click
        // callbacks, then sets the layout manager and fall-down animation again.
        categoryList!!.adapter = CategoriesEditorAdapter(
            list,
            { onAddClick(it) },
            { onItemClick(it) })
        categoryList!!.layoutManager = CategoriesEditorLayoutManager(context, RecyclerView.VERTICAL)
        categoryList!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(
            context,
            R.anim.layout_animation_fall_down
        )
    }

    private fun onAddClick(view: View) {
        openAddCategory()
    }

    private fun openAddCategory() {
        var args = Bundle()
        // Passes the current adapter list, or null if there is no adapter, under the add screen's
        // Categories key.
        args.putSerializable(
            AddCategoryFragment.FragmentArgument.Categories.name,
            (categoryList?.adapter as? CategoriesEditorAdapter)?.categories
        )
        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_CATEGORY,
            args
        )
    }

    private fun onItemClick(view: View) {
        showDeleteDialog(view)
    }

    private fun showDeleteDialog(view: View) {
        // The clicked view's tag must be a String category name, and it is also used as the dialog
        // message.
        val title = view.tag as String
        AlertDialog.Builder(activity)
            .setMessage(title)
            .setPositiveButton(R.string.delete_title) { dialog, which ->
                deleteCategory(title, dialog, which)
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                onDeleteCancelled(dialog, which)
            }
            .show()
    }

    private fun deleteCategory(category: String, dialog: DialogInterface, which: Int) {
        val list = (categoryList?.adapter as? CategoriesEditorAdapter)?.categories
        var found: String? = null
        // compareTo == 0 is an exact, case-sensitive match. remove deletes the first equal
        // element, so each delete drops one copy: deleting "A" from ["A","B","A"] leaves
        // ["B","A"].
        list?.forEach {
            if (it.compareTo(category) == 0) {
                found = it
            }
        }

        found?.run {
            (categoryList?.adapter as? CategoriesEditorAdapter)?.categories?.remove(this)
            (categoryList?.adapter as? CategoriesEditorAdapter)?.notifyDataSetChanged()
        }

        dialog.cancel()
    }

    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        activity ?: return

        // Clearing first leaves Done as the only menu item for this screen.
        menu.clear()

        menu.add(Menu.NONE, R.id.action_bar_btn_done, 0, getString(R.string.done))
            .setOnMenuItemClickListener {
                onMenuDoneClicked(it)
            }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun onMenuDoneClicked(item: MenuItem): Boolean {
        finishWithResult()
        // Returning true marks the click as handled.
        return true
    }

    private fun finishWithResult() {
        // Replaces any lazily built cancelled bundle before the activity is told about this
        // fragment.
        resultBundle = Bundle()
        resultBundle?.putSerializable(
            ResultKey.ResultCategories.name,
            (categoryList?.adapter as? CategoriesEditorAdapter)?.categories
        )
        resultBundle?.putBoolean(ResultKey.Cancelled.name, false)

        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onPause() {
        super.onPause()
        // Becomes null when there is no adapter, and onCreateView then falls back to the item or
        // the passed-in list.
        savedCategories = (categoryList?.adapter as? CategoriesEditorAdapter)?.categories
    }

    override fun onResume() {
        super.onResume()
        handleAddedCategory()
    }

    /**
     * Runs on every resume, but only acts when the activity reports a pending ADD_CATEGORY result.
     * A missing Category key becomes "", which isEmpty skips. Nothing checks for duplicates, so
     * adding an existing name gives two entries.
     */
    private fun handleAddedCategory() {
        (activity as? MainBaseActivity)?.run {
            if (this.hasPendingFragment(NavigationHelper.Screen.ADD_CATEGORY)) {
                this.takePendingBundle()?.run {
                    this.getString(AddCategoryFragment.ResultKey.Category.name)
                        ?: ""
                }?.run {
                    if (!TextUtils.isEmpty(this)) {
                        (categoryList?.adapter as? CategoriesEditorAdapter)?.categories?.add(this)
                        (categoryList?.adapter as? CategoriesEditorAdapter)?.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
