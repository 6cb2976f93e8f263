/*
 * Shows a search screen whose query field lives in the action bar, starts a background SearchTask
 * for the typed text, and lists matching movies in a RecyclerView through SearchResultsAdapter,
 * with multiselect if the arguments allow it. onCreate reads the arguments, onCreateView binds the
 * layout views, and onPrepareOptionsMenu builds the search field and button. The shared movies
 * list is only read here; its contents arrive through the live list that getMovies returns, and
 * updateResultsVisibility turns it into a new adapter. Selected ids are saved in onPause and
 * re-applied in onResume, and the accept button puts the chosen movies into the result bundle.
 */
package app.enums

import app.itemdetails.ItemDetailsFragment
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import search.SearchTask
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Movie
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import dk.alvelor.mymoviesforandroidcore.ui.searchmovie.SearchMovieListLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import settings.AppSettings

/**
 * Acts as its own adapter listener, so item clicks from the result list arrive in onItemClick
 * below.
 */
class SearchMovieFragment : ScreenFragment(), SearchResultsAdapter.Listener {

    /**
     * Each constant's name is used as a Bundle key in readArguments.
     */
    enum class Argument {
        AllowMultiselect,
        AcceptButtonText
    }

    /**
     * ResultKey.Movies.name is the key under which the accept button stores the selected movies in
     * resultsBundle.
     */
    enum class ResultKey {
        Movies
    }

    private var emptyView: TextView? = null

    private var progressBar: ProgressBar? = null
    private var resultsContainer: RelativeLayout? = null
    private var resultsRecyclerView: RecyclerView? = null
    private var acceptButton: Button? = null
    /**
     * Passed to every SearchResultsAdapter built in updateResultsVisibility; stays false if the
     * argument is absent.
     */
    private var allowMultiselect: Boolean = false
    /**
     * Also the accept button's label whenever nothing is selected, via updateAcceptButton(0).
     */
    private var acceptButtonText: String = ""
    private var searchEditText: EditTextWithClearButton? = null
    private var searchButton: Button? = null

    /**
     * While non-null, startSearch returns at once, so only one search runs. This class only
     * assigns it through setSearchTask and never passes null itself, so it blocks further searches
     * until a caller clears it.
     */
    private var searchTask: SearchTask? = null
    /**
     * Nothing in this class adds to this list; its contents come from whoever fills the list
     * returned by getMovies.
     */
    private val movies = ArrayList<Movie>()
    /**
     * Holds server ids only between onPause and the next onResume, because the adapter holding the
     * selection is replaced when the results are rebuilt.
     */
    private val selectedIds = ArrayList<String>()
    /**
     * Kept so that the new edit text created on each menu rebuild can be refilled with the last
     * submitted query.
     */
    private var searchQuery = ""
    /**
     * Stays empty until the accept button is tapped.
     */
    private var resultsBundle: Bundle = Bundle()
    /**
     * Set to false only in onItemClick and never reset, so once an item has been opened the
     * keyboard is no longer raised on later menu rebuilds.
     */
    private var focusSearchOnShow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The search field is an action view, so the fragment must take part in the options menu.
        setHasOptionsMenu(true)
        // Runs before onCreateView, so acceptButtonText is already set when bindViews labels the
        // button.
        readArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.search_movie_fragment, container, false)

        bindViews(view)
        // On a recreated view this rebuilds the list from the movies that are still held, or shows
        // the empty placeholder.
        updateResultsVisibility()

        return view
    }

    override fun onPause() {
        super.onPause()

        // Example: with two movies selected, two ids are stored here; onResume hands them to the
        // new adapter and the button reads "Add (2)".
        selectedIds.clear()
        (resultsRecyclerView?.adapter as? SearchResultsAdapter)?.let {
            it.getSelectedMovies()?.let { selected ->
                for (movie in selected) selectedIds.add(movie.idOnServer)
            }
        }
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText?.editText)
    }

    /**
     * Items whose database status is true open in the details screen with the DB source. Any other
     * item opens with the SERVER source plus its type, the app's country and language, and
     * collection changes forbidden.
     */
    override fun onItemClick(item: MediaItem) {
        focusSearchOnShow = false
        //open movie detail view
        val isInDatabase = ItemDatabase.instance.getItemStatus(item.idOnServer).value
        // Comparing with true treats a null status value the same as not in the database.
        if (isInDatabase == true) {
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                Bundle().apply {
                    putString(ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
                    putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
                }
            )
        } else {
            (activity as MainBaseActivity).openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                Bundle().apply {
                    putString(ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
                    putSerializable(
                        ArgumentKey.InitialItemCollectionType.name, item.itemType
                    )
                    putSerializable(
                        ArgumentKey.ItemsDataSource.name,
                        ConnectionType.SERVER
                    )
                    putSerializable(
                        ArgumentKey.ItemCountry.name,
                        AppSettings.instance.country
                    )
                    putSerializable(
                        ArgumentKey.ItemLanguage.name,
                        AppSettings.instance.language
                    )
                    putBoolean(
                        ItemDetailsFragment.ArgumentKey.ForbidCollectionModifications.name,
                        true
                    )
                }
            )
        }

    }

    /**
     * Left empty because the selection is read from the adapter only when needed, on accept and in
     * onPause.
     */
    override fun onSelectionChanged(item: MediaItem) {
    }

    override fun getResultBundle(): Bundle {
        return resultsBundle
    }

    override fun getTitleResId(): Int {
        return R.string.empty_string
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.SEARCH_MOVIE
    }

    /**
     * Runs on every menu refresh: the menu is cleared and one item is added, with a freshly built
     * action view that is expanded at once, so searchEditText and searchButton point to new views
     * each time.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Without an activity, getString and the view constructors below could not run.
        if (activity == null) return

        menu.clear()

        val menuItem = menu.add(
            0,
            R.id.action_bar_view_for_add_title_fragment, 0, getString(R.string.menu_Search)
        )

        menuItem.setActionView(createActionView())
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menuItem.expandActionView()
        // Only on the first show: focus the field and raise the soft keyboard so the user can type
        // straight away.
        if (focusSearchOnShow) {
            searchEditText?.editText?.requestFocus()
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()

        // With no results there is nothing to restore, and onCreateView has already shown the
        // empty placeholder.
        if (movies.isEmpty()) return
        updateResultsVisibility()
        applySelectedIds()
    }

    /**
     * If movies is empty, shows a non-cancelable "no results" alert with an OK button and sets the
     * placeholder text. In either case the results area is rebuilt afterwards.
     */
    fun showNoResults() {
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.editText)
        if (movies.isEmpty()) {
            val builder = AlertDialog.Builder(activity)
            val alertDialog = builder.setMessage(R.string.no_results)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .create()


            alertDialog.show()
            emptyView?.text = getString(R.string.no_results)
        } else {
            movies.size
        }
        updateResultsVisibility()
    }


    /**
     * The field has weight 1 and width 0, so it takes all width left over after the Search button.
     * That button stays hidden until the field has text.
     */
    private fun createActionView(): View {
        val backView = RelativeLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                weight = 1f
                gravity = Gravity.FILL
            }
        }

        val frontView = LinearLayout(activity).apply {
            layoutParams =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        backView.addView(frontView)

        searchEditText =
            EditTextWithClearButton(requireActivity()).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        weight = 1f
                        setMargins(
                            0,
                            0,
                            requireActivity().resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(),
                            0
                        )
                    }

                setShapeColor(
                    ThemeUtils.getThemeColor(
                        activity,
                        R.attr.toolbarColor
                    )
                )

                // Clearing the text keeps the keyboard open so the user can type a new query at
                // once.
                setClearClickListener {
                    (activity as MainBaseActivity).showKeyboard(searchEditText!!.editText)
                }

                editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
                // The keyboard's search action is consumed by returning true. With empty text it
                // only hides the button; otherwise it starts a search. Other actions return false
                // and keep their default handling.
                editText.setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (TextUtils.isEmpty(searchEditText!!.editText.text)) {
                            searchButton!!.visibility = View.GONE
                        } else {
                            startSearch()
                        }
                        return@setOnEditorActionListener true
                    }
                    return@setOnEditorActionListener false
                }

                // intentionally a no-op click listener
                editText.setOnClickListener {}

                setHint(getString(R.string.search))
                // Refills the query after the menu rebuild replaced the old field.
                if (!TextUtils.isEmpty(searchQuery)) editText.setText(searchQuery)
            }

        frontView.addView(searchEditText)


        searchButton = Button(activity, null).apply {

            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                    .apply {
                        setMargins(
                            0,
                            0,
                            requireActivity().resources.getDimension(R.dimen.lists_divider_vertical_padding)
                                .toInt(),
                            0
                        )
                    }
            gravity = Gravity.CENTER
            // Stays hidden until the text watcher below sees non-empty text.
            visibility = View.GONE
            setText(R.string.menu_Search)
            // With no background, the button looks like plain text in the toolbar.
            background = null
            setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))

            setOnClickListener {
                if (TextUtils.isEmpty(searchEditText!!.editText.text)) {
                    searchButton!!.visibility = View.GONE
                } else {
                    startSearch()
                }
            }
        }

        frontView.addView(
            searchButton
        )
        // Example: typing "a" makes the button visible, and deleting it again hides it.
        searchEditText!!.setTextWatcher(
            object :
                TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    searchButton!!.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })

        return backView
    }


    /**
     * Saves the query before the task starts, so a later menu rebuild shows the searched text. The
     * task gets only a weak reference to the fragment, and the thread pool executor lets it run
     * alongside other AsyncTasks instead of waiting in the default serial queue.
     */
    private fun startSearch() {
        if (searchTask != null) {
            return
        }

        searchQuery = searchEditText!!.editText.text.toString()

        val searchTask =
            SearchTask(
                WeakReference(this),
                searchQuery
            )
        setSearchTask(searchTask)
        searchTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * The accept button stores the adapter's selected movies under ResultKey.Movies, which is null
     * when no adapter is set, and then calls the activity's onFragmentShown with this fragment. It
     * starts disabled through updateAcceptButton(0).
     */
    private fun bindViews(view: View) {

        acceptButton = view.findViewById(R.id.accept_button)
        acceptButton?.text = acceptButtonText
        acceptButton?.setOnClickListener {
            resultsBundle.putSerializable(
                ResultKey.Movies.name,
                (resultsRecyclerView?.adapter as? SearchResultsAdapter)?.getSelectedMovies()
            )
            (activity as? MainBaseActivity)?.onFragmentShown(this)
        }
        updateAcceptButton(0)
        resultsContainer = view.findViewById(R.id.search_result_list_container)
        progressBar = view.findViewById(R.id.loading_placeholder)
        emptyView = view.findViewById(R.id.empty_placeholder)
        resultsRecyclerView = view.findViewById(R.id.search_result_recycler_view)
    }

    private fun readArguments() {
        // A missing bundle or missing key falls back to false here and to the "done" string below.
        allowMultiselect = arguments?.getBoolean(Argument.AllowMultiselect.name, false) ?: false
        acceptButtonText = arguments?.getString(Argument.AcceptButtonText.name, getString(R.string.done))
            ?: getString(R.string.done)
    }

    /**
     * The count is copied before selectedIds.clear(), because the posted runnable runs after the
     * clear. Posting delays the label update until the RecyclerView handles its queue, after the
     * new adapter has been set.
     */
    private fun applySelectedIds() {
        if (!selectedIds.isEmpty()) {
            val size = selectedIds.size
            resultsRecyclerView?.post {
                updateAcceptButton(size)
            }

            (resultsRecyclerView?.adapter as? SearchResultsAdapter)?.let {
                it.selectMovies(selectedIds)
            }
            selectedIds.clear()
        }
    }

    /**
     * Stops the old adapter first. An empty movies list removes the adapter and shows the
     * placeholder; otherwise a new adapter, layout manager and fall-down animation are set. The
     * non-null assertions mean it may only run while the bound views exist.
     */
    private fun updateResultsVisibility() {

        (resultsRecyclerView?.adapter as? SearchResultsAdapter)?.stop()

        if (movies.isEmpty()) {
            resultsRecyclerView!!.adapter = null
            resultsContainer!!.visibility = View.VISIBLE
            resultsRecyclerView!!.visibility = View.GONE
            progressBar!!.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        } else {
            val adapter = SearchResultsAdapter(
                WeakReference(this),
                ArrayList<MediaItem>(movies),
                this, allowMultiselect
            )
            resultsRecyclerView!!.adapter = adapter
            resultsRecyclerView!!.layoutManager = SearchMovieListLayoutManager(context, RecyclerView.VERTICAL)
            resultsRecyclerView!!.layoutAnimation =
                AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            resultsContainer!!.visibility = View.VISIBLE
            resultsRecyclerView!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.GONE
            emptyView!!.visibility = View.GONE
        }
    }

    fun setSearchTask(task: SearchTask?) {
        this.searchTask = task
    }

    /**
     * Unlike updateResultsVisibility, this leaves the adapter and the container's visibility as
     * they are.
     */
    fun showEmptyState() {
        resultsRecyclerView!!.visibility = View.GONE
        progressBar!!.visibility = View.GONE
        emptyView!!.visibility = View.VISIBLE
    }

    /**
     * These getters return null before onCreateView has bound the views.
     */
    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    /**
     * Returns the live list, not a copy, so whatever callers add to it is what
     * updateResultsVisibility shows next.
     */
    fun getMovies(): ArrayList<Movie> {
        return movies
    }

    fun getEmptyView(): TextView? {
        return emptyView
    }

    fun getResultsContainer(): RelativeLayout? {
        return resultsContainer
    }

    fun getResultsRecyclerView(): RecyclerView? {
        return resultsRecyclerView
    }

    /**
     * A positive count enables the button with the add label plus the count, e.g. 3 gives "<add>
     * (3)" in text_1Color. Zero or less disables it, shows acceptButtonText, and uses text_7Color.
     */
    fun updateAcceptButton(itemCount: Int) {
        if (itemCount > 0) {
            acceptButton?.isEnabled = true
            acceptButton?.text = getString(R.string.add)+" ("+itemCount+")"
            acceptButton?.setTextColor(
                ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_1Color
                )
            )
        } else {
            acceptButton?.isEnabled = false
            acceptButton?.text = acceptButtonText
            acceptButton?.setTextColor(
                ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_7Color
                )
            )
        }
    }

}
