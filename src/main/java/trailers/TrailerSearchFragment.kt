/*
 * Lets the user type a movie title into a search field in the action bar, runs a title search
 * against the server on a background task, and lists the matching movies, where a tap opens the
 * movie's details or plays its trailer. createSearchActionView builds the field and button.
 * startSearch records searchQuery and starts SearchTask. SearchTask hides the placeholders, calls
 * the endpoint, replaces the trailers list and then calls either bindTrailerList or
 * showEmptyState. The trailers list and searchQuery are saved and restored through the
 * instance-state bundle, so a recreated view rebinds without a new call. findViews must run before
 * any binding, because those steps dereference the view fields with !!.
 */
package trailers

import android.content.Context
import android.content.Intent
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
import app.api.ApiCall
import app.api.ApiEndpoint
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import app.movies.ItemType
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import api.response.GenericApiResponseParser
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import dk.alvelor.mymoviesforandroidcore.ui.trailers.TrailerListLayoutManager
import settings.AppSettings as AppSession
import settings.SettingsDefaults as DefaultSettingsHolder
import settings.SettingKey
import trailers.TrailersListFragment.ListViewType
import java.lang.ref.WeakReference
import java.util.ArrayList

class TrailerSearchFragment : ScreenFragment() {

    /**
     * Backing list handed to the adapter; SearchTask replaces its contents, and it is saved under
     * "trailers" and restored in onCreate.
     */
    private val trailers = ArrayList<Movie>()

    private var trailerList: RecyclerView? = null

    /**
     * Kept so that each rebind removes the previous listener before adding a new one, leaving one
     * listener per list.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    private var loadingPlaceholder: ProgressBar? = null

    private var emptyPlaceholder: TextView? = null

    private var searchEditText: EditTextWithClearButton? = null
    /**
     * Non-null while a search is running; startSearch ignores requests until onPostExecute sets it
     * back to null.
     */
    private var searchTask: SearchTask? = null
    private var searchButton: Button? = null
    private var queryText: String? = null
    /**
     * Text of the last started search, read from the worker thread in doInBackground and put back
     * into the rebuilt field by createSearchActionView.
     */
    private var searchQuery = ""

    override fun getScreen(): Screen = Screen.TRAILERS_SEARCH_IN_SERVICE

    override fun getTitleResId(): Int = R.string.empty_string

    // Searches the server for movies by title and fills the trailer list with the result
    class SearchTask(private val fragment: TrailerSearchFragment) : AsyncTask<Void, Void, ApiCall>() {

        /**
         * Filled on the worker thread and copied into the fragment's list only in onPostExecute,
         * so the adapter's list changes on the main thread.
         */
        private val found = ArrayList<Movie>()

        override fun onPreExecute() {
            super.onPreExecute()

            // Runs on the main thread before the background work, so only the progress bar is
            // visible while the call runs.
            fragment.emptyPlaceholder!!.visibility = View.GONE
            fragment.trailerList!!.visibility = View.GONE
            fragment.loadingPlaceholder!!.visibility = View.VISIBLE
        }

        /**
         * Reads fragment.searchQuery, which startSearch sets just before creating the task. Only a
         * successful call adds movies, so on failure found stays empty. The ApiCall is returned so
         * onPostExecute can check success and read the error.
         */
        override fun doInBackground(vararg params: Void?): ApiCall {
            val apiCall = ApiCall(ApiEndpoint.SearchMovieByTitleV2)
            apiCall.addParam("title", fragment.searchQuery)
            apiCall.execute()

            if (apiCall.isSuccessful()) {

                // Assumes this endpoint's parser is a GenericApiResponseParser whose result is a
                // list of movies.
                @Suppress("UNCHECKED_CAST")
                val result = (apiCall.parser as GenericApiResponseParser<ArrayList<Movie>>).result
                found.addAll(result)
            }

            return apiCall
        }

        override fun onPostExecute(apiCall: ApiCall) {
            super.onPostExecute(apiCall)
            // The result list is replaced in full, so a failed call leaves no trailers from the
            // previous search.
            fragment.trailers.clear()
            fragment.trailers.addAll(found)
            // Cleared before the activity check, so a later search can still start even when this
            // result is dropped.
            fragment.searchTask = null

            val incomingActivity = fragment.activity

            // When the activity is gone, finishing, or the fragment reports itself unavailable,
            // the views are not touched; the list still holds the new results for the next bind.
            if (incomingActivity == null || incomingActivity.isFinishing || fragment.isUnavailable) {
                return
            }

            if (apiCall.isSuccessful()) {
                fragment.bindTrailerList()
            } else {
                (fragment.activity as MainBaseActivity?)?.showErrorMessage(apiCall.error)
                fragment.showEmptyState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // A missing query falls back to the empty string; the trailers cast relies on
        // onSaveInstanceState having stored an ArrayList of Movie.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("searchQuery") ?: ""

            trailers.clear()

            @Suppress("UNCHECKED_CAST")
            val initialItems =
                    savedInstanceState.getSerializable("trailers") as ArrayList<Movie>
            trailers.addAll(initialItems)
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.trailers_search_in_service_fragment, container, false)

        findViews(view)
        // Binds only when restored results exist; otherwise the placeholders keep the visibility
        // the layout gives them.
        if (trailers.size > 0) {
            bindTrailerList()
        }

        return view
    }

    /**
     * Only bindTrailerList sets the adapter, so it is a TrailersAdapter here and is released with
     * the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        trailerList?.adapter?.let {
            (it as TrailersAdapter).release()
        }
    }

    override fun onPause() {
        super.onPause()
        searchEditText?.let {
            (activity as MainBaseActivity).hideKeyboardFor(it.editText)
        }
    }

    /**
     * The menu is cleared and rebuilt on every call, and createSearchActionView replaces
     * searchEditText and searchButton each time. The search item is then expanded and focused, and
     * the soft keyboard is toggled so the user can type at once.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if(activity == null) {
            return
        }
        menu.clear()

        val customActionView = createSearchActionView()
        val searchItem = menu.add(
            0,
            R.id.action_bar_btn_search, 0,
            getString(R.string.menu_Search)
        )

        searchItem.actionView = customActionView
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        searchItem.expandActionView()
        searchEditText!!.editText.requestFocus()

        (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Saves the query and the current results so a recreated fragment can show them without
     * searching again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("searchQuery", searchQuery)
        outState.putSerializable("trailers", trailers)
    }

    // Builds the action bar view: a search field with a clear button followed by a search button
    private fun createSearchActionView(): View {

        // The root takes weight 1 and fills the action bar width, and the inner horizontal row is
        // centered within it.
        val rootView = RelativeLayout(activity)
        var lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        lp.weight = 1.0F
        lp.gravity = Gravity.FILL

        rootView.layoutParams = lp

        val contentView = LinearLayout(activity)
        val contentLp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        contentLp.addRule(RelativeLayout.CENTER_IN_PARENT)

        contentView.orientation = LinearLayout.HORIZONTAL
        contentView.gravity = Gravity.CENTER_VERTICAL
        contentView.layoutParams = contentLp

        rootView.addView(contentView)

        searchEditText = EditTextWithClearButton(activity!!)

        // A width of 0 with weight 1 gives the field all the width left after the button.
        lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)

        lp.weight = 1.0F
        lp.setMargins(0, 0, activity!!.resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(), 0)

        searchEditText!!.layoutParams = lp
        searchEditText!!.setShapeColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
        searchEditText!!.setHint(getString(R.string.movie_name))
        searchEditText!!.setClearClickListener {

            (activity as MainBaseActivity).showKeyboard(searchEditText!!.editText)
        }


        searchEditText!!.editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // The keyboard's search key searches only when the field has text; on an empty field it
        // hides the button instead. Returning true consumes the action.
        searchEditText!!.editText.setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, keyEvent ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {

                if(TextUtils.isEmpty(searchEditText!!.editText.text)) {
                    searchButton!!.visibility = View.GONE
                } else {
                    startSearch()
                }

                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

        // Puts the previous query back into the field after the menu is rebuilt.
        if(!TextUtils.isEmpty(searchQuery)) {
            searchEditText!!.editText.setText(searchQuery)
        }

        contentView.addView(searchEditText)


        searchButton = Button(activity, null)

        lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        lp.setMargins(0, 0, activity!!.resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(), 0)
        searchButton!!.layoutParams = lp

        searchButton!!.gravity = Gravity.CENTER
        // Starts hidden; the TextWatcher below shows it once the text is non-empty. For example,
        // typing "a" shows it and clearing the field hides it again.
        searchButton!!.visibility = View.GONE
        searchButton!!.setText(R.string.menu_Search)

        searchButton!!.background = null
        searchButton!!.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))

        searchButton!!.setOnClickListener {
            if (TextUtils.isEmpty(searchEditText!!.editText.text)) {
                searchButton!!.visibility = View.GONE
            } else {
                startSearch()
            }
        }
        contentView.addView(searchButton)

        searchEditText!!.setTextWatcher(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                searchButton!!.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        return rootView
    }

    /**
     * Picks the list view type by the ordinal stored in preferences, falling back to the default
     * type's ordinal when there are no preferences. For example, a stored 1 selects the second
     * ListViewType. The old adapter is released before it is replaced, and the scroll listener
     * holds the new adapter only through a weak reference.
     */
    private fun bindTrailerList() {
        val viewTypes = ListViewType.values()

        val preferences = AppSession.getPreferences()

        val viewType = viewTypes[preferences?.getInt(
            SettingKey.TrailersListViewType.name,
            DefaultSettingsHolder.getDefaultListViewType().ordinal) ?: DefaultSettingsHolder.getDefaultListViewType().ordinal]

        (trailerList?.adapter as? TrailersAdapter)?.release()
        trailerList!!.adapter =
                TrailersAdapter(
                        WeakReference(this),
                        viewType,
                        trailers,
                        queryText,
                        View.OnClickListener { openMovieDetails(it) },
                        View.OnClickListener { openTrailerVideo(it) })

        scrollListener?.let { trailerList?.removeOnScrollListener(it) }
        scrollListener = AdapterScrollListener(WeakReference(
                        trailerList!!.adapter as TrailersAdapter))
        trailerList?.addOnScrollListener(scrollListener!!)

        trailerList!!.layoutManager = TrailerListLayoutManager(context, 1)
        trailerList!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.layout_animation_fall_down)
        // Shows the list and hides both placeholders, the reverse of showEmptyState.
        trailerList!!.visibility = View.VISIBLE
        loadingPlaceholder!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.GONE
    }

    private fun findViews(view: View) {
        trailerList = view.findViewById(R.id.trailer_list)
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
    }

    private fun showEmptyState() {
        trailerList!!.visibility = View.GONE
        loadingPlaceholder!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    /**
     * A request made while a task is running is dropped. searchQuery must be set before the task
     * runs because doInBackground reads it. THREAD_POOL_EXECUTOR lets the task run in parallel
     * with other AsyncTasks rather than on the serial default executor.
     */
    private fun startSearch() {
        if (searchTask == null) {
            searchQuery = searchEditText!!.editText.text.toString()

            searchTask = SearchTask(this)
            searchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }



    /**
     * Expects the clicked view's tag to hold a Movie. The country comes from the trailers country
     * preference, stored by display name, with the default country as fallback. The details screen
     * receives the movie's server id, the movie type, a server data source, that country and the
     * country's first language.
     */
    private fun openMovieDetails(view: View) {
        if(activity == null) {
            return
        }

        val data = view.tag as Movie
        val prefs = AppSession.getPreferences()

        val defaultCountry = DefaultSettingsHolder.getDefaultCountry()

        val lastSelectedCountry = prefs?.getString(
            SettingKey.TrailersCountry.name,
            defaultCountry.displayName) ?: defaultCountry.displayName

        val country = Country.fromName(lastSelectedCountry)


        val args = Bundle()

        args.putString(
            ArgumentKey.InitialItemIdOnServer.name,
            data.idOnServer
        )

        args.putSerializable(
            ArgumentKey.InitialItemCollectionType.name,
            ItemType.MOVIE
        )

        args.putSerializable(
            ArgumentKey.ItemsDataSource.name,
            ConnectionType.SERVER
        )

        args.putSerializable(
            ArgumentKey.ItemCountry.name,
            country
        )

        args.putSerializable(
            ArgumentKey.ItemLanguage.name,
            country.languages[0]
        )

        (activity as MainBaseActivity).openFragmentWithArgs(
            Screen.COLLECTION_ITEM_DETAILS,
            args)
    }

    /**
     * Expects the clicked view's tag to hold a YouTube video id; an empty id means there is no
     * trailer, so nothing opens.
     */
    private fun openTrailerVideo(view: View) {
        val videoId = (view.tag as String)
        if(TextUtils.isEmpty(videoId)) {
            return
        }

        val i = Intent(activity, YoutubeTrailerPlayerActivity::class.java)
        i.putExtra("YoutubeVideoId", videoId)

        startActivity(i)
    }
}
