/*
 * Runs a screen that searches for title lists and adds the chosen ones to the local collection.
 * Text from the action-bar field goes to startSearch, which runs a SearchTask in the background;
 * onSearchFinished copies the results into searchResult, and showResults builds a new
 * SearchListAdapter from them. Each row's selection state lives in the adapter's itemsById map,
 * and every reader locks on that map. onPause keeps a reference to it, and the next showResults
 * merges it into the new adapter. Adding goes from showAddConfirmation, through an optional
 * dialog, to addItemsToCollection, applyTypeAndSave, ItemDatabase.enqueueItems and
 * SyncManager.startAddItems, whose listener callbacks then refresh the rows.
 */
package app.search2

import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.PersonalData
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.collection2.MovieGroup
import app.database.ItemDatabase
import app.search.SearchTask
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import settings.AppSettings
import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.additem.search.lists.SearchListListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID
import android.view.inputmethod.EditorInfo
import app.search2.SearchListAdapter.CollectionState
import app.search2.SearchListAdapter.ListItemState
import app.search2.SearchListAdapter.ListActionListener
import java.util.HashMap

/**
 * One instance serves as the sync listener, the search-task callback and the adapter's action
 * listener. It registers with SyncManager in onCreate and unregisters in onDestroy, so sync
 * callbacks can arrive while the view is gone.
 */
class SearchListFragment : ScreenFragment(), SyncListener, Selectable,
    ListActionListener, SearchTask.Callback {
    private var addButton: Button? = null
    private var personalizationButton: ImageView? = null
    private var countryValue: TextView? = null
    private var discTypeValue: TextView? = null
    /**
     * Written to the saved state under "cached_AddItemsData" and read back in onCreate; the add
     * flow builds its own fresh AddItemsParams and does not use this field.
     */
    private var addItemsParams: AddItemsParams? = null
    /**
     * Holds the adapter's selection map between onPause and the next showResults. It is the same
     * map object, not a copy, and is set back to null once merged.
     */
    private var cachedAdapterMap: HashMap<String?, ListItemState>? = null
    private var loadingPlaceholder: ProgressBar? = null
    private var emptyPlaceholder: TextView? = null
    private var movieTypeValue: TextView? = null
    private var searchButton: Button? = null
    private var movieSearchEditText: EditTextWithClearButton? = null
    private var recyclerView: RecyclerView? = null
    private var searchResultContainer: RelativeLayout? = null
    /**
     * Non-null while a search is running. startSearch ignores new requests until onSearchFinished
     * sets it back to null.
     */
    private var searchTask: SearchTask? = null
    /**
     * The text of the last search started, not the live field text. It is saved across recreation
     * and put back into a new search field.
     */
    private var searchQuery: String = ""
    private var serieTypeValue: TextView? = null
    private var selectionPanel: LinearLayout? = null
    private var uncheckAllButton: Button? = null
    private var autoFocusOnSeriesSearch = true
    /**
     * The current results. They are filled only in onSearchFinished or onCreate, cleared when a
     * search starts, and read by showResults to build each new adapter.
     */
    private val searchResult = ArrayList<TitleListItem>()

    /**
     * Must run from onCreateView before any other method touches these views. The three clickable
     * views are dereferenced with !!, so the layout must contain them or this throws
     * NullPointerException.
     */
    private fun bindViews(rootView: View) {
        searchResultContainer =
            rootView.findViewById(R.id.search_result_list_container) as RelativeLayout?
        loadingPlaceholder = rootView.findViewById(R.id.loading_placeholder) as ProgressBar?
        emptyPlaceholder = rootView.findViewById(R.id.empty_placeholder) as TextView?
        recyclerView =
            rootView.findViewById(R.id.search_result_recycler_view) as RecyclerView?
        countryValue = rootView.findViewById(R.id.choose_country_value) as TextView?
        discTypeValue = rootView.findViewById(R.id.choose_disc_type_value) as TextView?
        movieTypeValue = rootView.findViewById(R.id.choose_movie_type_value) as TextView?
        serieTypeValue = rootView.findViewById(R.id.choose_serie_type_value) as TextView?
        val button = rootView.findViewById(R.id.uncheck_all_button) as Button?
        uncheckAllButton = button
        button!!.setOnClickListener({ clearSelection() })
        val button2 = rootView.findViewById(R.id.add_button) as Button?
        addButton = button2
        button2!!.setOnClickListener({ onAddSelectedClick() })
        val imageView =
            rootView.findViewById(R.id.prompt_for_personalization_settings_button) as ImageView?
        personalizationButton = imageView
        imageView!!.setOnClickListener({
            openPersonalizationSettings()
        })
        selectionPanel =
            rootView.findViewById(R.id.buttons_for_selection_panel) as LinearLayout?
    }

    /**
     * Unchecks every row in the current adapter, then redraws the rows and recounts the add
     * button. With no adapter it only does the last two steps, and both of those tolerate a
     * missing adapter.
     */
    private fun clearSelection() {
        val serieSearchListAdapter =
            if (recyclerView?.adapter as? SearchListAdapter != null) {
                (recyclerView!!.adapter as SearchListAdapter?)!!.itemsById
            } else {
                null
            }
        if (serieSearchListAdapter != null) {
            // Locks the map itself, the same monitor used by updateAddButton, showResults and
            // showAddConfirmation. The map is looked up again inside the lock because the adapter
            // may have been replaced between the two reads.
            synchronized(
                serieSearchListAdapter,
                block = {
                    val serieSearchListAdapter2 =
                        if (recyclerView?.adapter as? SearchListAdapter != null) {
                            (recyclerView!!.adapter as SearchListAdapter?)!!.itemsById
                        } else {
                            null
                        }
                    if (serieSearchListAdapter2 != null) {
                        serieSearchListAdapter2.entries.forEach {
                            it.value.isSelected = false
                        }
                    }
                },
            )
        }
        // The flags are changed directly in the map, so the adapter must be told to rebind the
        // rows before the checkboxes show as cleared.
        recyclerView?.adapter?.notifyDataSetChanged()
        // With nothing selected the count becomes zero, which hides the selection panel.
        updateAddButton()
    }

    /**
     * Returns the screen to the entry state: selection cleared, adapter released, results hidden.
     * It is called from the clear button, from a tap on the field, from the "no lists" dialog and
     * from isSelected.
     */
    private fun resetSearchView() {
        clearSelection()
        if (recyclerView?.adapter != null) {
            (recyclerView?.adapter as SearchListAdapter).release()
        }
        updateAddButton()
        searchResultContainer!!.visibility = View.GONE
        // The search button reappears only when the field still holds text, the same rule the text
        // watcher applies.
        if (!TextUtils.isEmpty(movieSearchEditText!!.editText.text)) {
            searchButton!!.visibility = View.VISIBLE
        }
    }

    private fun openPersonalizationSettings() {
        (activity as MainBaseActivity).openFragmentWithArgs(
            Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS,
            null,
        )
    }

    /**
     * Used after a failed search. It leaves the result container's visibility alone, because
     * startSearch has already made it visible.
     */
    fun showEmptyPlaceholder() {
        recyclerView!!.visibility = View.GONE
        loadingPlaceholder!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    /**
     * Rebuilds the list from searchResult every time it is called, from showSearchResults and from
     * onResume, and releases the previous adapter first.
     */
    private fun showResults() {
        (recyclerView?.adapter as? SearchListAdapter)?.release()
        // An empty result detaches the adapter and shows the empty placeholder inside the visible
        // container.
        if (searchResult.isEmpty()) {
            recyclerView!!.adapter = null
            searchResultContainer!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
            loadingPlaceholder!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.VISIBLE
        } else {
            // The fragment is passed both inside a WeakReference and directly as the row-click
            // listener.
            val searchListAdapter =
                SearchListAdapter(
                    context = requireContext(),
                    listenerRef = WeakReference(this),
                    lists = searchResult,
                    onChildItemClickListener = this,
                )
            recyclerView!!.adapter = searchListAdapter
            // A map cached in onPause is merged with putAll, so its entries replace the fresh
            // adapter's entries that have the same keys.
            if (cachedAdapterMap != null) {
                // Restores the selection state kept in onPause
                val serieSearchListAdapter =
                    (recyclerView!!.adapter as? SearchListAdapter)!!.itemsById
                synchronized(
                    serieSearchListAdapter,
                    block = {
                        val serieSearchListAdapter2 =
                            if (recyclerView?.adapter as? SearchListAdapter != null)
                                (recyclerView!!.adapter as SearchListAdapter?)!!.itemsById
                            else null
                        if (serieSearchListAdapter2 != null) {
                            serieSearchListAdapter2.putAll(cachedAdapterMap!!)
                        }
                    },
                )
                // Cleared so the cached map is merged only into the first adapter built after the
                // pause; the next onPause captures a new one.
                cachedAdapterMap = null
            }
            // Runs after the merge so the selection panel counts the restored selections.
            updateAddButton()
            recyclerView!!.layoutManager =
                SearchListListLayoutManager(context, 1)
            // A new layout animation is set on each rebuild, so the rows animate in again on every
            // showResults.
            recyclerView!!.layoutAnimation =
                AnimationUtils.loadLayoutAnimation(
                    context,
                    R.anim.layout_animation_fall_down,
                )
            searchResultContainer!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.VISIBLE
            loadingPlaceholder!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.GONE
        }
    }

    /**
     * Does nothing while a search is running, so repeated taps or IME actions start only one task.
     */
    private fun startSearch() {
        if (searchTask == null) {
            searchResultContainer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            emptyPlaceholder?.visibility = View.GONE
            loadingPlaceholder?.visibility = View.VISIBLE
            // Old results are dropped before the task starts, so state saved during the search
            // holds an empty list rather than stale rows.
            searchResult.clear()
            searchQuery = movieSearchEditText?.editText?.text?.toString() ?: ""
            // The task gets only a weak reference to the fragment; onSearchFinished is the
            // callback that clears searchTask again.
            searchTask = SearchTask(WeakReference(this), searchQuery)
            searchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Shows the selection panel with an "Add (n)" label, or hides it, where n counts rows that are
     * selected, not IN_COLLECTION and not yet synced. Example: three selected rows, one in the
     * collection and one already synced, give "Add (1)". showAddConfirmation counts every selected
     * row, so the label can be lower than the number of items actually added.
     */
    private fun updateAddButton() {
        if (recyclerView == null ||
            recyclerView!!.adapter == null
        ) {
            return
        }
        var i = 0
        synchronized(
            (recyclerView!!.adapter as SearchListAdapter).itemsById,
            block = {
                // Counts the selected lists that are not in the collection yet
                (recyclerView!!.adapter as SearchListAdapter).itemsById.entries.forEach {
                    if (it.value.state != CollectionState.IN_COLLECTION) {
                        // A row that is not in the collection must have a non-null listId, because
                        // it is dereferenced with !!. return@forEach skips just this entry, like
                        // continue.
                        if (SyncManager.isItemSynced(it.value.listId!!) || !it.value.isSelected) {
                            return@forEach
                        }
                        i++
                    }
                }
            },
        )
        // No countable row means nothing to add, so the whole panel is hidden rather than a zero
        // label shown.
        if (i == 0) {
            selectionPanel!!.visibility = View.GONE
            return
        }
        selectionPanel!!.visibility = View.VISIBLE
        addButton?.text = getString(R.string.add) + " (" + i + ")"
        addButton?.setTextColor(
            ThemeUtils.getThemeColor(activity, R.attr.text_1Color),
        )
    }

    private fun onAddSelectedClick() {
        showAddConfirmation()
    }

    /**
     * Counts the selected rows and those whose list is not the user's own creation. If any
     * selected list belongs to someone else, a dialog asks whether to add the lists as they are or
     * as copies. Otherwise they are added directly. With nothing selected, nothing happens.
     */
    private fun showAddConfirmation() {
        if (recyclerView == null ||
            recyclerView!!.adapter == null
        ) {
            return
        }
        // A single params object is filled by whichever path runs below, and items are added in
        // the map's iteration order.
        val addItemsParams = AddItemsParams()
        // The dialogs are only built inside the lock. Their button lambdas run later, outside it,
        // and walk the map again, so they add whatever is selected at click time. Java monitors
        // are reentrant, so the direct paths can call addItemsToCollection, and through it
        // clearSelection, on the same map without blocking.
        synchronized(
            (recyclerView?.adapter as SearchListAdapter).itemsById,
            block = {
                var selectedCount = 0
                var othersCount = 0
                (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                    if (it.value.isSelected) {
                        selectedCount++
                        if (!it.value.list!!.ownCreation) {
                            othersCount++
                        }
                    }
                }
                // Lists of other users can be added as they are or as own copies
                if (selectedCount > 1) {
                    // Several rows with at least one from another user ask for a choice. Example:
                    // three selected, one foreign, gives the multiple-list dialog; three selected,
                    // none foreign, adds directly.
                    if (othersCount > 0) {
                        AlertDialog.Builder(
                            context,
                        ).setTitle(getString(R.string.list_add_title))
                            .setMessage(getString(R.string.list_add_message_multiple))
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.add_these_lists),
                                { dialogInterface, i3 ->
                                    (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                                        if (it.value.isSelected) {
                                            addItemsParams
                                                .items
                                                .add(it.value.list!!)
                                        }
                                    }
                                    // Adds the selected lists themselves, keeping their server
                                    // ids.
                                    addItemsToCollection(addItemsParams)
                                },
                            )
                            .setNegativeButton(
                                getString(R.string.add_copy),
                                { dialogInterface, i3 ->
                                    (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                                        if (it.value.isSelected) {
                                            val sourceList = it.value.list!!
                                            // A copy gets a new random UUID as its id, takes its
                                            // content from the source, is marked with
                                            // personsComplete set to true, and records the
                                            // source's server id in descriptionSource.
                                            val titleListItem =
                                                TitleListItem(UUID.randomUUID().toString())
                                            titleListItem.copyFrom(sourceList)
                                            titleListItem.personsComplete = true
                                            titleListItem.descriptionSource =
                                                sourceList.idOnServer
                                            addItemsParams
                                                .items
                                                .add(titleListItem)
                                        }
                                    }
                                    addItemsToCollection(addItemsParams)
                                },
                            ).create().show()
                    } else {
                        (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                            if (it.value.isSelected) {
                                addItemsParams.items.add(it.value.list!!)
                            }
                        }
                        addItemsToCollection(addItemsParams)
                    }
                } else if (selectedCount == 1) {
                    // With exactly one selected row, the dialog appears only when that row belongs
                    // to someone else.
                    if (othersCount == 1) {
                        AlertDialog.Builder(
                            context,
                        ).setTitle(getString(R.string.list_add_title))
                            .setMessage(getString(R.string.list_add_message))
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.add_this_list),
                                { dialogInterface, i3 ->
                                    (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                                        if (it.value.isSelected) {
                                            addItemsParams.items.add(
                                                it.value.list!!,
                                            )
                                        }
                                    }
                                    addItemsToCollection(addItemsParams)
                                },
                            )
                            .setNegativeButton(
                                getString(R.string.add_copy),
                                { dialogInterface, i3 ->
                                    (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                                        if (it.value.isSelected) {
                                            val sourceList = it.value.list!!
                                            val titleListItem =
                                                TitleListItem(UUID.randomUUID().toString())
                                            titleListItem.copyFrom(sourceList)
                                            titleListItem.personsComplete = true
                                            titleListItem.descriptionSource =
                                                sourceList.idOnServer
                                            addItemsParams
                                                .items
                                                .add(titleListItem)
                                        }
                                    }
                                    addItemsToCollection(addItemsParams)
                                },
                            ).create().show()
                    } else {
                        (recyclerView?.adapter as SearchListAdapter).itemsById.entries.forEach {
                            if (it.value.isSelected) {
                                addItemsParams.items.add(it.value.list!!)
                            }
                        }
                        addItemsToCollection(addItemsParams)
                    }
                }
            },
        )
    }

    /**
     * Expects at least one item: the media type comes from the first item, and applyTypeAndSave
     * reads the first item's server id. The defaults for that type are copied in, then the group
     * and collection number are overridden for every item in the batch.
     */
    private fun addItemsToCollection(addItemsParams: AddItemsParams) {
        addItemsParams.settings.copyFrom(
            AppSettings
                .defaultPersonalDataFor(addItemsParams.mediaType),
        )
        addItemsParams.settings.group = MovieGroup.OWNED_FOR_KEEPS
        addItemsParams.settings.collectionNumber = -1
        applyTypeAndSave(addItemsParams)
    }

    /**
     * Casts every item to the class that matches the first item's type. A batch mixing types would
     * throw ClassCastException, and UNDEFINED or other types skip this step.
     */
    private fun applyTypeAndSave(addItemsParams: AddItemsParams) {
        when (addItemsParams.mediaType) {
            ItemType.MOVIE -> {
                for (item in addItemsParams.items) {
                    val movie = item as Movie
                    movie.settingsCountry = AppSettings.settingsCountry
                    movie.settingsLanguage = AppSettings.settingsLanguage
                }
            }
            ItemType.TV_SERIES -> {
                for (item in addItemsParams.items) {
                    val tvSeries = item as TvSeries
                    tvSeries.settingsCountry = AppSettings.settingsCountry
                    tvSeries.settingsLanguage = AppSettings.settingsLanguage
                }
            }
            ItemType.TV_SERIES_EPISODE -> {
                for (item in addItemsParams.items) {
                    val tvSeriesEpisode = item as TvSeriesEpisode
                    tvSeriesEpisode.settingsCountry = AppSettings.settingsCountry
                    tvSeriesEpisode.settingsLanguage = AppSettings.settingsLanguage
                }
            }
            ItemType.MOVIE_COLLECTION -> {
                for (item in addItemsParams.items) {
                    val movieCollectionItem = item as MovieCollectionItem
                    movieCollectionItem.country = AppSettings.settingsCountry
                    movieCollectionItem.language = AppSettings.settingsLanguage
                }
            }
            ItemType.TITLE_LIST -> {
                for (item in addItemsParams.items) {
                    (item as TitleListItem).status = AppSettings.settingsLanguage
                }
            }
            else -> {
            }
        }
        val list = addItemsParams.items
        val settings = addItemsParams.settings
        // A non-null return from enqueueItems is an error message. It is shown, and the method
        // returns before any sync starts, so the selection stays in place.
        ItemDatabase.enqueueItems(
            list,
            settings,
            AppSettings.settingsCountry,
            AppSettings.settingsLanguage,
        )?.let { (activity as? MainBaseActivity)?.showErrorMessage(it); return }
        // The sync request carries one server id: the only item's id, or for several items the id
        // of the first item.
        val idOnServer =
            if (addItemsParams.items.size == 1) {
                addItemsParams.items[0].idOnServer
            } else {
                addItemsParams.items.first().idOnServer
            }
        // Once the items are enqueued the sync starts and the selection is cleared, which also
        // hides the panel.
        SyncManager.startAddItems(SyncManager.AddItemsRequest(idOnServer))
        clearSelection()
    }

    /**
     * Builds the action-bar search view in code: a horizontal row with a search field of width 0
     * and weight 1, which takes the remaining space, and a search button sized to its text. It is
     * called on every onPrepareOptionsMenu, so movieSearchEditText and searchButton always point
     * to the newest views.
     */
    private fun createSearchActionView() =
        RelativeLayout(
            activity,
        ).apply {
            val relativeLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            relativeLayoutParams.weight = 1.0f
            relativeLayoutParams.gravity = Gravity.FILL
            layoutParams = relativeLayoutParams
            val linearLayout = LinearLayout(activity)
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.gravity = Gravity.CENTER_VERTICAL
            linearLayout.layoutParams = layoutParams
            addView(linearLayout)
            movieSearchEditText = EditTextWithClearButton(requireActivity())
            val relativeLayoutParams2 =
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            relativeLayoutParams2.weight = 1.0f
            relativeLayoutParams2.setMargins(
                0,
                0,
                requireActivity().resources.getDimension(
                    R.dimen.lists_divider_vertical_padding,
                ).toInt(),
                0,
            )
            movieSearchEditText!!.layoutParams = relativeLayoutParams2
            movieSearchEditText!!.setShapeColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.toolbarColor,
                ),
            )
            // Clearing the field keeps the keyboard open and hides any shown results.
            movieSearchEditText!!.setClearClickListener {
                (activity as MainBaseActivity).showKeyboard(movieSearchEditText!!.editText)
                resetSearchView()
            }
            movieSearchEditText!!.editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Only the IME search action is handled. Returning false for other actions leaves them
            // to the default handling.
            movieSearchEditText!!.editText.setOnEditorActionListener(
                { textView, actionId, keyEvent ->
                    if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                        return@setOnEditorActionListener false
                    }
                    if (TextUtils.isEmpty(movieSearchEditText!!.editText.text)) {
                        searchButton!!.visibility = View.GONE
                    } else {
                        startSearch()
                    }
                    return@setOnEditorActionListener true
                },
            )
            // Tapping the field to edit it hides the current results and selection.
            movieSearchEditText!!.editText.setOnClickListener { resetSearchView() }
            val movieTitleHint = getString(R.string.search_term)
            movieSearchEditText!!.setHint(movieTitleHint)
            // Puts the last searched query back after recreation or a menu rebuild. Text typed but
            // not searched is not carried over.
            if (!TextUtils.isEmpty(searchQuery)) {
                movieSearchEditText!!.editText.setText(searchQuery)
            }
            linearLayout.addView(movieSearchEditText)
            searchButton = Button(activity, null)
            val marginLayoutParams: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            marginLayoutParams.setMargins(
                0, 0,
                requireActivity().resources
                    .getDimension(R.dimen.lists_divider_vertical_padding)
                    .toInt(), 0
            )
            searchButton!!.layoutParams = marginLayoutParams
            searchButton!!.gravity = Gravity.CENTER
            // Starts hidden; the text watcher below shows it once the field holds text.
            searchButton!!.visibility = View.GONE
            searchButton!!.setText(R.string.menu_Search)
            searchButton!!.background = null
            searchButton!!.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_1Color,
                ),
            )
            searchButton!!.setOnClickListener(View.OnClickListener {
                if (TextUtils.isEmpty(movieSearchEditText!!.editText.text)) {
                    searchButton!!.visibility = View.GONE
                } else {
                    startSearch()
                }
            })
            linearLayout.addView(searchButton)
            movieSearchEditText!!.setTextWatcher(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i2: Int,
                    i3: Int,
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i2: Int,
                    i3: Int,
                ) {
                }

                // Shows the search button exactly when the field is not empty, so an empty query
                // cannot be submitted.
                override fun afterTextChanged(editable: Editable) {
                    searchButton!!.visibility =
                        if (editable.isEmpty()) View.GONE else View.VISIBLE
                }
            })
        }

    /**
     * The argument is checked only for emptiness; showResults reads the searchResult field, which
     * is the same list when called from onSearchFinished. An empty result shows a modal notice
     * whose OK button resets the view.
     */
    fun showSearchResults(searchResult: ArrayList<TitleListItem>) {
        (activity as? MainBaseActivity)?.hideKeyboardFor(movieSearchEditText!!.editText)
        if (searchResult.isEmpty()) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.no_lists_found).setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ok),
                    { dialogInterface, i ->
                        resetSearchView()
                    },
                ).create().show()
        } else {
            searchResult.size
            showResults()
        }
    }

    /**
     * A database status whose value is true opens the details from the local database. Any other
     * value, including null, opens them from the server with the item type and the current country
     * and language.
     */
    override fun onListClicked(item: TitleListItem) {
        val itemStatus =
            ItemDatabase.getItemStatus(item.idOnServer)
        itemStatus.hasError()
        if (itemStatus.value == true) {
            val bundle = Bundle()
            bundle.putString(
                ArgumentKey.InitialItemIdOnServer.name,
                item.idOnServer,
            )
            bundle.putSerializable(
                ArgumentKey.ItemsDataSource.name,
                ConnectionType.DB,
            )
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                Screen.COLLECTION_ITEM_DETAILS,
                bundle,
            )
            return
        }
        val bundle2 = Bundle()
        bundle2.putString(ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
        bundle2.putSerializable(
            ArgumentKey.InitialItemCollectionType.name,
            item.itemType,
        )
        bundle2.putSerializable(
            ArgumentKey.ItemsDataSource.name,
            ConnectionType.SERVER,
        )
        bundle2.putSerializable(
            ArgumentKey.ItemCountry.name,
            AppSettings.settingsCountry
        )
        bundle2.putSerializable(
            ArgumentKey.ItemLanguage.name,
            AppSettings.settingsLanguage,
        )
        (activity as MainBaseActivity).openFragmentWithArgs(
            Screen.COLLECTION_ITEM_DETAILS,
            bundle2
        )
    }

    override fun getTitleResId() = R.string.empty_string

    /**
     * searchTask is cleared first, so a new search can start even if the fragment is gone and the
     * result is dropped.
     */
    override fun onSearchFinished(errorMessage: String?, result: ArrayList<TitleListItem>) {
        searchTask = null
        if (activity == null) {
            return
        }
        if (isUnavailable) {
            return
        }
        // The result is copied even when an error comes back, so onResume can later show those
        // rows although this call shows the empty placeholder.
        searchResult.clear()
        searchResult.addAll(result)
        if (TextUtils.isEmpty(errorMessage)) {
            showSearchResults(searchResult)
            return
        }
        (activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        showEmptyPlaceholder()
    }

    /**
     * This callback and the next two all post to the UI thread and make the adapter rebind.
     * isUnavailable is checked inside the posted block because the view may be gone by the time it
     * runs, and with no activity the update is dropped.
     */
    override fun onItemsAdded(
        result: SyncManager.ErrorResult,
        params: SyncManager.AddItemsRequest,
    ) {
        activity?.runOnUiThread(
            {
                if (isUnavailable) {
                    return@runOnUiThread
                }
                val serieSearchListAdapter =
                    recyclerView?.adapter as? SearchListAdapter
                if (serieSearchListAdapter != null) {
                    serieSearchListAdapter.invalidateAll()
                }
            },
        )
    }

    /**
     * Identifies this screen to the navigation code.
     */
    override fun getScreen() = Screen.SEARCH_LIST

    override fun onSelectionChanged(item: TitleListItem) {
        updateAddButton()
    }

    /**
     * Owner clicks from the adapter are ignored on this screen.
     */
    override fun onOwnerClicked(creatorUserId: String) {}

    override fun getResultBundle(): Bundle? {
        return null
    }

    /**
     * Returns true and collapses the result list when results are visible, otherwise false. A
     * second call right after a true one therefore returns false.
     */
    override fun isSelected(): Boolean {
        if (searchResultContainer!!.visibility != View.VISIBLE) {
            return false
        }
        resetSearchView()
        return true
    }

    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) {
        activity?.runOnUiThread(
            {
                if (isUnavailable) {
                    return@runOnUiThread
                }
                val serieSearchListAdapter =
                    recyclerView?.adapter as? SearchListAdapter
                if (serieSearchListAdapter != null) {
                    serieSearchListAdapter.invalidateAll()
                }
            },
        )
    }

    /**
     * Sync errors only refresh the rows here; the message and progress counts are not shown by
     * this screen.
     */
    override fun onErrorMessage(message: String?, done: Int, total: Int) {
        activity?.runOnUiThread(
            {
                if (isUnavailable) {
                    return@runOnUiThread
                }
                val serieSearchListAdapter =
                    recyclerView?.adapter as? SearchListAdapter
                if (serieSearchListAdapter != null) {
                    serieSearchListAdapter.invalidateAll()
                }
            },
        )
    }

    /**
     * The keys read here must match those written in onSaveInstanceState. Restored results are
     * displayed by onResume, which rebuilds the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        SyncManager.addListener(this)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("searchQuery") ?: ""
            // Results are restored only when the key exists, and they replace whatever the list
            // held.
            if (savedInstanceState.containsKey("searchResult")) {
                searchResult.clear()
                searchResult.addAll(
                    savedInstanceState.getSerializable("searchResult") as ArrayList<TitleListItem>,
                )
            }
            addItemsParams =
                savedInstanceState.getSerializable("cached_AddItemsData") as? AddItemsParams
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.search_list_fragment, container, false).also { rootView ->
        bindViews(rootView)
    }

    /**
     * Unregisters from SyncManager, the reverse of onCreate, and releases the adapter so the
     * listeners set on this instance do not outlive it.
     */
    override fun onDestroy() {
        super.onDestroy()
        SyncManager.removeListener(this)
        movieSearchEditText?.clearListeners()
        val serieSearchListAdapter = recyclerView?.adapter as? SearchListAdapter
        serieSearchListAdapter?.release()
    }

    /**
     * Keeps a reference to the adapter's selection map so that the adapter built in the next
     * showResults starts with the same checked rows.
     */
    override fun onPause() {
        super.onPause()
        (activity as MainBaseActivity).hideKeyboardFor(movieSearchEditText?.editText)
        cachedAdapterMap = (recyclerView?.adapter as? SearchListAdapter)?.itemsById
    }

    /**
     * Replaces the whole menu with one search item each time the menu is prepared. It builds a new
     * action view, expands it, focuses the field and asks for the soft keyboard.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }
        menu.clear()
        val item =
            menu.add(
                0, R.id.action_bar_view_for_add_title_fragment, 0,
                getString(R.string.menu_Search)
            )
        item.setActionView(createSearchActionView()).setShowAsAction(2)
        item.expandActionView()
        autoFocusOnSeriesSearch = false
        movieSearchEditText?.editText?.requestFocus()
        (requireActivity().getSystemService("input_method") as InputMethodManager).toggleSoftInput(
            1,
            2
        )
    }

    /**
     * Rebuilds the list only when results exist, merging any selection kept in onPause, and keeps
     * the navigation drawer closed while this screen is shown.
     */
    override fun onResume() {
        super.onResume()
        if (searchResult.isNotEmpty()) {
            showResults()
        }
        (activity as? MainBaseActivity)?.lockDrawerClosed()
    }

    /**
     * searchResult is written as a Serializable ArrayList, so every TitleListItem in it must be
     * serializable for the state to be saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("searchQuery", searchQuery)
        outState.putSerializable("searchResult", searchResult)
        outState.putSerializable("cached_AddItemsData", addItemsParams)
    }

    /**
     * Carries one add batch: the items and the personal settings applied to all of them.
     * Serializable so it can be stored in the saved-instance bundle.
     */
    class AddItemsParams : Serializable {
        val items: ArrayList<MediaItem> = ArrayList()
        val settings: PersonalData = PersonalData()

        /**
         * Derived from the first item only. An empty list gives UNDEFINED, so applyTypeAndSave
         * leaves the items untouched, and the defaults passed to addItemsToCollection are those
         * for UNDEFINED.
         */
        val mediaType: ItemType
            get() = if (items.size == 0) ItemType.UNDEFINED else items[0].itemType
    }
}
