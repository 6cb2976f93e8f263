/*
 * Screen for entering or picking a movie or series type. The text field is prefilled from the Type
 * argument, and a LoadTypesTask is started once with a weak reference to the fragment; showTypes
 * replaces the loading indicator with a list of the types it is given. Pressing Done on the
 * keyboard, tapping the Done menu item, or tapping a listed type stores that type with Cancelled
 * false in resultBundle and notifies the activity. If nothing was chosen, getResultBundle reports
 * Cancelled true.
 */
package app.typeeditor

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.loading.LoadTypesTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.movieandseriestype.MovieAndSeriesTypeEditorLayoutManager
import java.lang.ref.WeakReference

class MovieAndSeriesTypeEditorFragment : ScreenFragment() {

    enum class ArgumentKey {
        Type
    }

    enum class ResultKey {
        Type,
        Cancelled,
    }

    /**
     * Stays empty when no Type argument was passed.
     */
    private var initialType: String = ""
    private var typeEditText: EditText? = null
    private var loadTask: LoadTypesTask? = null
    private var recyclerView: RecyclerView? = null
    private var loadingIndicator: ProgressBar? = null
    override fun getTitleResId() = R.string.type
    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.MOVIE_AND_SERIES_TYPE_EDITOR

    private var resultBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        extractInitialExtras()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.movie_and_series_type_editor_fragment, container, false)
        bindViews(view)

        // The task is started only when none is held, so recreating the view does not start a
        // second load; clearing it through setLoadTask allows the next onCreateView to start a new
        // one.
        if (loadTask == null) {
            loadTask = LoadTypesTask(WeakReference(this))
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        return view
    }

    private fun bindViews(view: View) {
        this.typeEditText = view.findViewById(R.id.type)
        // Returning false leaves the keyboard's default handling of the action in place after
        // submitting.
        typeEditText!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitText()
            }
            false
        }
        // initialType is already set here, because onCreate runs before onCreateView.
        typeEditText!!.setText(initialType)
        recyclerView = view.findViewById(R.id.list)
        loadingIndicator = view.findViewById(R.id.loading_placeholder)
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboard()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Without an activity, getString could not resolve, so the menu is left untouched.
        if (activity == null) return
        // Clearing first ensures Done is the only item shown.
        menu.clear()
        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
            .setOnMenuItemClickListener { submitText();true }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun extractInitialExtras() {
        initialType = arguments?.getString(ArgumentKey.Type.name) ?: ""
    }

    private fun submitText() {
        val type = typeEditText!!.text.toString()
        returnResult(type)
    }

    /**
     * The bundle is set before the activity is notified, so a later getResultBundle returns this
     * type rather than a cancelled result.
     */
    private fun returnResult(type: String) {
        resultBundle = Bundle().apply {
            putString(ResultKey.Type.name, type)
            putBoolean(ResultKey.Cancelled.name, false)
        }
        (activity as? MainBaseActivity)?.onFragmentShown(this@MovieAndSeriesTypeEditorFragment)
    }

    fun getLoadingIndicator(): ProgressBar? {
        return loadingIndicator
    }

    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    fun showTypes(types: ArrayList<String>) {
        // Returns while no view is bound; loadingIndicator is bound in the same call as
        // recyclerView, so it is non-null when recyclerView is.
        recyclerView ?: return
        loadingIndicator!!.visibility = View.GONE
        recyclerView!!.visibility = View.VISIBLE
        // The tapped type is read from the view's tag, which TypeListAdapter sets to the row's
        // string on each bind.
        val adapter = TypeListAdapter(types, View.OnClickListener { v -> returnResult(v!!.tag as String) })
        recyclerView!!.setAdapter(adapter)
        recyclerView!!.setLayoutManager(MovieAndSeriesTypeEditorLayoutManager(context, RecyclerView.VERTICAL))
        recyclerView!!.setLayoutAnimation(
            AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.layout_animation_fall_down
            )
        )
    }

    /**
     * Lazily creates a cancelled result when nothing was chosen; once resultBundle is set, later
     * calls return that same bundle.
     */
    override fun getResultBundle(): Bundle? {
        if (resultBundle == null) {
            resultBundle = Bundle().apply {
                putBoolean(ResultKey.Cancelled.name, true)
            }
        }

        return resultBundle
    }

    fun setLoadTask(loadTask: LoadTypesTask?) {
        this.loadTask = loadTask
    }
}
