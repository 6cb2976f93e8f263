/*
 * Runs the screen for searching the server and adding titles to the collection. The user picks an
 * item type and types a title or barcode, and startSearch builds an ApiCall for that type and runs
 * it in a SearchResultsTask. When the search ends, onSearchFinished does one of three things: it
 * retries a disc search without the country filter, it reports that nothing was found, or it binds
 * searchResults to a SearchItemAdapter. Selected rows go from collectSelectedItems through the
 * duplicate and box set dialogs into addItemsToCollection. That method either saves at once or
 * parks the batch in pendingAddParams while the groups screen or personal data editor is open, and
 * onResume finishes the save from the activity's pending bundle. Filters and type labels live in
 * shared preferences, while the query, results and pending batch survive recreation through the
 * saved instance state.
 */
package app.ui.additem

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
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
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.share.ShareHelper
import app.api.SyncManager.SyncListener
import app.api.SyncManager.AddItemsRequest
import app.api.SyncManager.CollectionStage
import app.api.SyncManager.CoverResult
import app.api.SyncManager.DownloadRequest
import app.api.SyncManager.EmptyRequest
import app.api.SyncManager.EmptyResult
import app.api.SyncManager.ErrorResult
import app.api.SyncManager.ExtraRequest
import app.api.SyncManager.ExtraResult
import app.api.SyncManager.ItemIdListRequest
import app.api.SyncManager.MessageResult
import app.api.SyncManager.PersonalDataRequest
import app.api.SyncManager.PersonalDataResult
import app.api.SyncManager.ProfileStage
import app.api.SyncManager.ServerCallParams
import app.api.SyncManager.ServerCallResult
import app.api.SyncManager.ServerResult
import app.api.SyncManager.StageResult
import app.api.SyncManager.SyncResult
import app.api.SyncManager.UpdateStage
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.database.ItemDatabase
import details.CollectionNumberInfo
import details.PersonalDataEditorFragment
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Country.ANY
import app.movies.Country.UNDEFINED
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemType
import app.movies.ItemType.DISC
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TITLE_LIST
import app.movies.ItemType.TV_SERIES
import app.movies.ItemType.TV_SERIES_EPISODE
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.PersonalData
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.movies.VideoSource
import personalization.PersonalizationMode
import app.popup.PopupMenuView
import app.report.ReportMissingTvSeriesTask
import app.report.ReportMovieTask
import app.search.SearchResultsTask
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey
import settings.SettingsDefaults
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.util.BarcodeChecksum
import app.util.HelpUrls
import app.util.LocalizedStrings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.additem.search.items.SearchItemListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import groups.GroupsFragment
import imdb.ImdbIdSearchFragment.ArgumentKey as ImdbArgumentKey
import imdb.ImdbIdSearchFragment.Mode as ImdbLookupMode
import imdb.ImdbIdSearchFragment.ResultKey as ImdbResultKey
import ui.dialogs.DialogHelper
import java.io.Serializable
import java.lang.ref.WeakReference

/**
 * The fragment is a SyncListener so that add-item progress resets row states, a Selectable so that
 * back first closes the results list, and the adapter's listener for row taps and check toggles.
 * It registers with SyncManager in onCreate and unregisters in onDestroy, so it keeps getting sync
 * callbacks while no view exists; every callback therefore checks isUnavailable first.
 */
@Suppress("PrivatePropertyName", "RedundantOverride")
class SearchItemFragment : ScreenFragment(), SyncListener, Selectable, SearchItemAdapter.Listener {
    /**
     * Holds a SearchItemAdapter only while results are shown; showSearchResults sets the adapter
     * to null for an empty result, so every reader casts with a null check.
     */
    var resultsRecycler: RecyclerView? = null
        private set

    /**
     * showSearchResults and resetSearchView switch these two containers so that only one is
     * visible; isSelected reads resultsContainer's visibility to decide whether back should return
     * to the settings panel.
     */
    var resultsContainer: RelativeLayout? = null
        private set
    var settingsContainer: RelativeLayout? = null
        private set

    /**
     * showSearchResults always hides the loading spinner and shows the empty text only when
     * searchResults has no entries.
     */
    var loadingPlaceholder: ProgressBar? = null
        private set
    var emptyPlaceholder: TextView? = null
        private set

    /**
     * Set once the intro message has been shown from onResume and saved in the instance state, so
     * recreating the fragment does not show it again.
     */
    private var helpDialogShown: Boolean = false
    /**
     * True when the last search went out without a country parameter; onSearchFinished uses it to
     * decide whether an empty disc result may still be retried without the filter.
     */
    private var countryNotApplied: Boolean = false
    /**
     * True during the second, country-free disc search; every search the user starts from the
     * field or the button sets it back to false first.
     */
    private var searchRetried: Boolean = false
    /**
     * The batch waiting while the groups screen or personal data editor collects its extra data;
     * the resume methods read it back, and onSaveInstanceState stores it under
     * "cached_AddItemsData" so it outlives recreation.
     */
    private var pendingAddParams: AddingItemsTaskParams? = null
    /**
     * Row states taken from the adapter in onPause; showSearchResults puts them into the next
     * adapter it creates and then sets this back to null.
     */
    private var savedSearchResults: HashMap<String, SearchItemAdapter.ItemState>? = null

    /**
     * The list the SearchItemAdapter is built from; onResume rebinds it whenever it has entries,
     * and it is serialized under "searchResult" so results survive recreation.
     */
    val searchResults = ArrayList<MediaItem>()
    /**
     * Non-null while a lookup is running, which stops a second one from starting;
     * searchByMovieImdbId sets it back to null once the lookup's search begins.
     */
    private var movieImdbTask: ReportMovieTask? = null
    private var tvSeriesImdbTask: ReportMissingTvSeriesTask? = null

    /**
     * Starts as DISC but onCreate overwrites it from preferences; it chooses the visible filter
     * rows, the search endpoint and the highlighted type button.
     */
    var searchItemType: ItemType = ItemType.DISC
        private set
    /**
     * Makes onPrepareOptionsMenu focus the search field and raise the keyboard at most once per
     * fragment instance.
     */
    private var introMessageNeeded: Boolean = true
    /**
     * While non-null, startSearch returns without doing anything, so only one search task runs at
     * a time.
     */
    var searchTask: SearchResultsTask? = null
    /**
     * Text of the last started search; createSearchActionView puts it back into the rebuilt field
     * and onSaveInstanceState stores it.
     */
    private var searchQuery: String = ""

    /**
     * The four type buttons are optional in the layout; bindViews wires each only if it is found,
     * and updateTypeButtons uses safe calls.
     */
    private var itemTypeSwitcher: LinearLayout? = null
    private var discTitleButton: TextView? = null
    private var tvSeriesButton: TextView? = null
    private var movieButton: TextView? = null
    private var movieCollectionButton: TextView? = null

    /**
     * updateAddButton shows exactly one of these bars: the report and create buttons when nothing
     * addable is selected, and the add and uncheck buttons otherwise.
     */
    private var notSelectionButtons: LinearLayout? = null
    private var selectionButtons: LinearLayout? = null
    private var uncheckAllButton: Button? = null
    private var addButton: Button? = null
    private var personalizationButton: ImageView? = null

    private var reportMissingButton: Button? = null
    private var createTitleButton: Button? = null

    private var searchEdit: EditTextWithClearButton? = null
    private var searchButton: Button? = null

    /**
     * The three popup menus are built once in bindViews and only shown or dismissed afterwards.
     */
    private var discTypeMenu: PopupMenuView? = null
    private var movieTypeMenu: PopupMenuView? = null
    private var seriesTypeMenu: PopupMenuView? = null

    /**
     * These edits live inside the movie and series popups; the show methods and the row taps keep
     * their text equal to the stored type label.
     */
    private var customMovieTypeEdit: EditTextWithClearButton? = null
    private var customSeriesTypeEdit: EditTextWithClearButton? = null

    /**
     * movieTypeValue and seriesTypeValue also carry the raw stored label as their tag, because
     * their text shows "none" in place of the undefined label; collectSelectedItems reads the tag.
     */
    private var countryValue: TextView? = null
    private var discTypeValue: TextView? = null
    private var movieTypeValue: TextView? = null
    private var seriesTypeValue: TextView? = null

    /**
     * The show methods toggle these rows per type: DISC shows country and disc type, MOVIE shows
     * movie type, TV_SERIES shows series type, and MOVIE_COLLECTION shows none.
     */
    private var countryChooser: LinearLayout? = null
    private var discTypeChooser: LinearLayout? = null
    private var movieTypeChooser: LinearLayout? = null
    private var seriesTypeChooser: LinearLayout? = null

    /**
     * One add batch: the selected items, the type label sent as the search title, and the personal
     * data applied to the batch. It is Serializable so that it can sit in the saved-instance
     * bundle while another screen is open.
     */
    class AddingItemsTaskParams : Serializable
    {
        val items: ArrayList<MediaItem> = ArrayList()
        var searchTitle: String = ""
        val collectionUpdate : PersonalData = PersonalData()

        // The first item decides the type for the whole batch, and an empty batch gives UNDEFINED;
        // for example, two selected movies give MOVIE, which then picks the default personal data
        // and the casts in saveItems.
        val itemType: ItemType
            get()
            {
                if (items.size == 0)
                    return ItemType.UNDEFINED
                else
                    return items[0].itemType
            }
    }

    /**
     * The personalization mode decides how the batch gets its personal data. DISABLED fills in the
     * defaults and saves at once. GROUP_ONLY parks the batch and opens the groups screen, and
     * resumeGroupSelection finishes the save. ENABLED opens the personal data editor, and
     * resumePersonalDataEditor finishes the save. For any other mode nothing is saved.
     */
    private fun addItemsToCollection(params: AddingItemsTaskParams)
    {
        when (AppSettings.personalizationMode)
        {
            PersonalizationMode.DISABLED ->
            {
                // The defaults are looked up for the batch's item type, so a disc batch and a
                // movie batch can start from different personal data.
                val defaultPersonalData: PersonalData = AppSettings.defaultPersonalData(params.itemType)
                params.collectionUpdate.copyFrom(defaultPersonalData)
                saveItems(params)
            }
            PersonalizationMode.GROUP_ONLY ->
            {
                // The batch must be stored before navigating away, because the group choice only
                // returns later through onResume and resumeGroupSelection.
                pendingAddParams = params

                (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, null)
            }
            PersonalizationMode.ENABLED ->
            {
                openPersonalDataEditor(params)
            }
            else -> {}
        }
    }

    /**
     * Counts the selected rows that are neither in the collection nor already synced, and picks
     * the bottom bar from that count. For example, 3 selected rows with one IN_COLLECTION give
     * "Add (2)". If one of the counted rows is SIMILAR_IN_COLLECTION, the add button takes the
     * duplicate color.
     */
    private fun updateAddButton()
    {
        val adapter: SearchItemAdapter? = resultsRecycler?.getAdapter() as SearchItemAdapter?

        if (adapter == null)
            return

        var addableCount: Int = 0
        var hasSimilar: Boolean = false

        // This locks the same map that collectSelectedItems, clearSelection and showSearchResults
        // lock, so the count is not taken while one of them changes the states.
        synchronized(adapter.itemStates) {
            for (state: SearchItemAdapter.ItemState in adapter.itemStates.values)
            {
                // A row counts only when all three conditions hold; a selected row that is already
                // synced adds nothing to the count.
                if (state.status != SearchItemAdapter.CollectionStatus.IN_COLLECTION && !SyncManager.isItemSynced(state.item.idOnServer) && state.isSelected)
                {
                    ++addableCount
                    if (state.status == SearchItemAdapter.CollectionStatus.SIMILAR_IN_COLLECTION)
                        hasSimilar = true
                }
            }
        }

        // With nothing addable, the report and create buttons return in place of the add bar.
        if (addableCount == 0)
        {
            notSelectionButtons!!.visibility = View.VISIBLE
            selectionButtons!!.visibility = View.GONE
        }
        else
        {
            notSelectionButtons!!.visibility = View.GONE
            selectionButtons!!.visibility = View.VISIBLE
            addButton!!.text = getString(R.string.add) + " (" + addableCount + ")"

            // The warning color tells the user that at least one counted row looks like something
            // already owned.
            if (hasSimilar)
            {
                addButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.duplicated_itemColor))
            }
            else
            {
                addButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
        }
    }

    /**
     * Stamps the search title, sets the current country and language on every item for its type,
     * and queues the batch in ItemDatabase. It then starts a SyncManager add and clears the
     * selection. If enqueueItems returns a message, that message is shown and the method returns
     * before any sync starts or the selection is cleared.
     */
    private fun saveItems(params: AddingItemsTaskParams)
    {
        // The stored type label chosen in the movie or series menu goes into the personal data as
        // its search title.
        params.collectionUpdate.searchTitle = params.searchTitle

        // Each cast expects every item to be of the batch's type, which itemType takes from the
        // first item.
        when (params.itemType)
        {
            MOVIE ->
                for (item: MediaItem in params.items)
                {
                    val movie: Movie = item as Movie
                    movie.settingsCountry = AppSettings.country
                    movie.settingsLanguage = AppSettings.language
                }
            ItemType.TV_SERIES ->
                for (item: MediaItem in params.items)
                {
                    val series: TvSeries = item as TvSeries
                    series.settingsCountry = AppSettings.country
                    series.settingsLanguage = AppSettings.language
                }
            MOVIE_COLLECTION ->
                for (item: MediaItem in params.items)
                {
                    val collection: MovieCollectionItem = item as MovieCollectionItem
                    collection.country = AppSettings.country
                    collection.language = AppSettings.language
                }
            TITLE_LIST ->
                for (item: MediaItem in params.items)
                {
                    val list: TitleListItem = item as TitleListItem
                    list.status = AppSettings.language
                }
            TV_SERIES_EPISODE ->
                for (item: MediaItem in params.items)
                {
                    @Suppress("DuplicatedCode")
                    val episode: TvSeriesEpisode = item as TvSeriesEpisode
                    episode.settingsCountry = AppSettings.country
                    episode.settingsLanguage = AppSettings.language
                }
            else -> {}
        }

        // Disc batches use the disc-only country preference through getCountryForType; other types
        // use the global AppSettings.country.
        ItemDatabase.enqueueItems(params.items, params.collectionUpdate, getCountryForType(params.itemType), AppSettings.language)?.let { (activity as? MainBaseActivity)?.showErrorMessage(it); return }

        //trigger adding them
        val lastItemId = if (params.items.size == 1) params.items[0].idOnServer else params.items.last().idOnServer
        SyncManager.startAddItems(AddItemsRequest(lastItemId))
        // Clearing the selection resets the add button, so the same rows cannot be queued twice by
        // another tap.
        clearSelection()
    }

    /**
     * A query that passes the barcode checksum is sent to the barcode endpoint in startSearch; any
     * other text is searched as a disc title.
     */
    private fun isBarcode(candidate: String): Boolean
    {
        return BarcodeChecksum.isValidBarcode(candidate)
    }

    /**
     * Hides the keyboard and drops focus before the dropdown opens. It then stores the picked
     * country's display name under the disc-only key, which only getCountryForType(DISC) reads.
     */
    private fun pickCountry()
    {
        (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
        searchEdit!!.editText.clearFocus()

        // The dropdown opens with the current disc country; the callback runs only when the user
        // picks one.
        DialogHelper.showCountryParentalDropDown(activity, getCountryForType(searchItemType), true) { country: Country ->
            AppSettings.getPreferences()?.edit()?.putString("add_title_disc_title_country_inner_name", country.displayName)?.apply()

            // UNDEFINED is shown with the name of ANY, the same mapping showDiscFields uses.
            countryValue?.text = getString((if (country == UNDEFINED) ANY else country).nameResId)
        }
    }

    /**
     * The disc type popup's rows come from DiscTypeAdapter, which saves a tapped type and closes
     * the popup.
     */
    private fun showDiscTypeMenu()
    {
        (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
        searchEdit!!.editText.clearFocus()
        discTypeMenu!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Fills the custom field with the stored label before showing, so the popup opens on the
     * current choice.
     */
    private fun showMovieTypeMenu()
    {
        (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
        searchEdit!!.editText.clearFocus()

        // Falls back to the undefined label both when nothing is stored and when preferences are
        // unavailable.
        var movieType: String? = AppSettings.getPreferences()?.getString("add_title_movie_type", VideoSource.UNDEFINED.label)
        if (movieType == null)
            movieType = VideoSource.UNDEFINED.label

        customMovieTypeEdit!!.text = movieType
        movieTypeMenu!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Switches the screen to disc search and fills the country and disc type rows from
     * preferences. It runs on every options menu rebuild, so it must not depend on anything set
     * only by a click.
     */
    private fun showDiscFields()
    {
        searchItemType = ItemType.DISC
        searchEdit!!.setHint(getString(R.string.title_or_barcode))

        countryChooser!!.visibility = View.VISIBLE
        discTypeChooser!!.visibility = View.VISIBLE

        movieTypeChooser!!.visibility = View.GONE
        seriesTypeChooser!!.visibility = View.GONE

        // Only the label maps UNDEFINED to ANY; the stored preference keeps its own value.
        var searchingCountry: Country = getCountryForType(searchItemType)
        if (searchingCountry == UNDEFINED)
            searchingCountry = ANY
        countryValue!!.text = getString(searchingCountry.nameResId)

        // DiscType.fromLabel turns the stored label back into a type; with nothing stored it gets
        // UNDEFINED's label and so shows "any".
        val discTypeString: String = AppSettings.getPreferences()?.getString("add_title_disc_title_type", DiscType.UNDEFINED.label) ?: DiscType.UNDEFINED.label
        val discType: DiscType = DiscType.fromLabel(discTypeString)

        discTypeValue!!.text = if (DiscType.UNDEFINED == discType) getString(R.string.any) else discType.label
    }

    /**
     * Mirrors showMovieTypeMenu but reads the series key "ADD_TITLE_SERIE_TYPE".
     */
    private fun showSeriesTypeMenu()
    {
        (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
        searchEdit!!.editText.clearFocus()

        var tvSeriesType: String? = AppSettings.getPreferences()?.getString("ADD_TITLE_SERIE_TYPE", VideoSource.UNDEFINED.label)
        if (tvSeriesType == null)
            tvSeriesType = VideoSource.UNDEFINED.label

        customSeriesTypeEdit!!.text = tvSeriesType
        seriesTypeMenu!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Switches to movie search, shows only the movie type row, and loads the stored movie type
     * into the value label, its tag and the custom field.
     */
    private fun showMovieFields()
    {
        searchItemType = ItemType.MOVIE
        searchEdit!!.setHint(getString(R.string.movie_name))

        countryChooser!!.visibility = View.GONE
        discTypeChooser!!.visibility = View.GONE

        movieTypeChooser!!.visibility = View.VISIBLE
        seriesTypeChooser!!.visibility = View.GONE

        // countryValue is updated even though its row stays hidden for movies; for non-disc types
        // getCountryForType returns AppSettings.country.
        var searchingCountry: Country = getCountryForType(searchItemType)
        if (searchingCountry == UNDEFINED) searchingCountry = ANY
        countryValue!!.text = getString(searchingCountry.nameResId)

        val typeString: String = AppSettings.getPreferences()?.getString("add_title_movie_type", VideoSource.UNDEFINED.label) ?: VideoSource.UNDEFINED.label
        // The label reads "none" for the undefined label, while the tag keeps the raw value that
        // collectSelectedItems later sends as the search title.
        movieTypeValue!!.text = if (VideoSource.UNDEFINED.label == typeString) getString(R.string.none) else typeString
        movieTypeValue!!.tag = typeString
        customMovieTypeEdit!!.text = typeString
    }

    /**
     * Movie collection searches take only a title, so every filter row is hidden and no stored
     * value is read.
     */
    private fun showMovieCollectionFields()
    {
        searchItemType = MOVIE_COLLECTION
        searchEdit!!.setHint(getString(R.string.movie_name))

        countryChooser!!.visibility = View.GONE
        discTypeChooser!!.visibility = View.GONE
        movieTypeChooser!!.visibility = View.GONE
        seriesTypeChooser!!.visibility = View.GONE
    }

    /**
     * Switches to TV series search and shows only the series type row, filled from
     * "ADD_TITLE_SERIE_TYPE" in the same way showMovieFields fills the movie row.
     */
    private fun showTvSeriesFields()
    {
        searchItemType = ItemType.TV_SERIES
        searchEdit!!.setHint(getString(R.string.tv_serie_name))

        countryChooser!!.visibility = View.GONE
        discTypeChooser!!.visibility = View.GONE
        movieTypeChooser!!.visibility = View.GONE
        seriesTypeChooser!!.visibility = View.VISIBLE

        var searchingCountry: Country = getCountryForType(searchItemType)
        if (searchingCountry == UNDEFINED) searchingCountry = ANY
        countryValue!!.text = getString(searchingCountry.nameResId)

        val typeString: String = AppSettings.getPreferences()?.getString("ADD_TITLE_SERIE_TYPE", VideoSource.UNDEFINED.label)
            ?: VideoSource.UNDEFINED.label

        seriesTypeValue!!.text = if (VideoSource.UNDEFINED.label == typeString) getString(R.string.none) else typeString
        seriesTypeValue!!.tag = typeString
        customSeriesTypeEdit!!.text = typeString
    }

    private fun askPersonalizationSettings()
    {
        (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, null)
    }

    // Movie IMDb lookup
    private fun startMovieImdbLookup(imdbId: String?)
    {
        // Only one movie lookup runs at a time. The id must not be null, because the !! throws on
        // null before the task is created.
        if (movieImdbTask == null)
        {
            movieImdbTask = ReportMovieTask(WeakReference(this), imdbId!!)
            movieImdbTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun onReportMissingTitle()
    {
        showReportMissingDialog()
    }

    private fun onCreateTitle()
    {
        showCreateTitleDialog()
    }

    // TV Series IMDb lookup
    private fun startTvSeriesImdbLookup(imdbId: String?)
    {
        // The same single-task rule applies to TV series; searchByTvSeriesImdbId sets the field
        // back to null once its search starts.
        if (tvSeriesImdbTask == null)
        {
            tvSeriesImdbTask = ReportMissingTvSeriesTask(WeakReference(this), imdbId!!)
            tvSeriesImdbTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Disc searches use their own stored country, which is United States when nothing is stored;
     * for example, an empty preference gives Country.fromName of that display name. Every other
     * type uses the global AppSettings.country.
     */
    private fun getCountryForType(type: ItemType): Country
    {
        when (type)
        {
            ItemType.DISC -> {
                val countryNameString: String = AppSettings.getPreferences()?.getString("add_title_disc_title_country_inner_name", Country.UNITED_STATES.displayName) ?: Country.UNITED_STATES.displayName
                return Country.fromName(countryNameString)
            }
            else -> return AppSettings.country
        }
    }

    // Report missing movie
    private fun askMovieInImdb()
    {
        // Yes opens the IMDb id screen tagged with the movie mode, and resumeImdbLookup later
        // reads that mode back; No goes straight to the missing movie report form.
        AlertDialog.Builder(activity).setMessage(R.string.dialog_can_you_locate_movie_in_imdb).setCancelable(true).setPositiveButton(R.string.yes) { dlg, _ ->
            val bundle: Bundle = Bundle()
            bundle.putSerializable(ImdbArgumentKey.Mode.name, ImdbLookupMode.GETTING_MOVIE_IMDB_ID)
            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.GET_IMDB_ID, bundle)
            dlg.cancel()
        }.setNegativeButton(R.string.no) { dlg, _ ->
            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.REPORT_MISSING_MOVIE, null)
            dlg.cancel()
        }.create().show()
    }

    // Missing TV Series
    private fun askTvSeriesInImdb()
    {
        // This is the TV series twin of askMovieInImdb; the mode in the bundle lets
        // resumeImdbLookup start a series lookup in place of a movie lookup.
        AlertDialog.Builder(activity).setMessage(R.string.dialog_can_you_locate_tv_series_in_imdb).setCancelable(true).setPositiveButton(R.string.yes) { dlg, _ ->
            val bundle: Bundle = Bundle()
            bundle.putSerializable(ImdbArgumentKey.Mode.name, ImdbLookupMode.GETTING_TV_SERIES_IMDB_ID)
            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.GET_IMDB_ID, bundle)
            dlg.cancel()
        }.setNegativeButton(R.string.no) { dlg, _ ->
            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.REPORT_MISSING_TV_SERIES, null)
            dlg.cancel()
        }.create().show()
    }

    /**
     * Offers four create screens and a help link; each choice navigates first and then dismisses
     * the dialog.
     */
    private fun showCreateTitleDialog()
    {
        val layout: View = View.inflate(activity, R.layout.dialog_create_title, null)
        val dialogBuilder3: AlertDialog.Builder = AlertDialog.Builder(activity)
        dialogBuilder3.setTitle(R.string.create_title)
        dialogBuilder3.setView(layout)
        dialogBuilder3.setNegativeButton(R.string.cancel) { dlg, _ -> dlg.dismiss() }
        val dialog3: AlertDialog = dialogBuilder3.create()
        layout.findViewById<View>(R.id.create_disc_title).setOnClickListener i@{ _ ->
            (activity as MainBaseActivity).openFragment(NavigationHelper.Screen.CREATE_DISC_TITLE)
            dialog3.dismiss()
        }
        layout.findViewById<View>(R.id.create_movie).setOnClickListener i@{ _ ->
            (activity as MainBaseActivity).openFragment(NavigationHelper.Screen.CREATE_MOVIE)
            dialog3.dismiss()
        }
        layout.findViewById<View>(R.id.create_tvseries).setOnClickListener i@{ _ ->
            (activity as MainBaseActivity).openFragment(NavigationHelper.Screen.CREATE_TVSERIES)
            dialog3.dismiss()
        }
        layout.findViewById<View>(R.id.create_moviecollection).setOnClickListener i@{ _ ->
            (activity as MainBaseActivity).openFragment(NavigationHelper.Screen.CREATE_MOVIE_COLLECTION)
            dialog3.dismiss()
        }
        // The help page URL is built from the localized locale name and the app language code, and
        // the web view opens with back navigation turned off.
        layout.findViewById<View>(R.id.hint_link).setOnClickListener i@{ _ ->
            val bundle = Bundle()
            bundle.putString("URL_TO_SHOW", HelpUrls.getDiscTitleSupportUrl(LocalizedStrings.localizedLocaleName, AppSettings.language.code))
            bundle.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false)
            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, bundle)
            dialog3.dismiss()
        }
        dialog3.show()
    }

    private fun resumeImdbLookup()
    {
        if (activity == null)
            return

        // Each resume method checks a different pending screen before calling takePendingBundle,
        // so the bundle goes only to the method whose screen produced it.
        if ((activity as MainBaseActivity).hasPendingFragment(NavigationHelper.Screen.GET_IMDB_ID))
        {
            val bundle: Bundle? = (activity as MainBaseActivity).takePendingBundle()
            if (bundle != null)
            {
                val mode: ImdbLookupMode? = bundle.getSerializable(ImdbResultKey.Mode.name) as ImdbLookupMode?
                val imdbId: String? = bundle.getString(ImdbResultKey.ImdbId.name)

                when (mode)
                {
                    ImdbLookupMode.GETTING_MOVIE_IMDB_ID ->
                        startMovieImdbLookup(imdbId)

                    ImdbLookupMode.GETTING_TV_SERIES_IMDB_ID ->
                        startTvSeriesImdbLookup(imdbId)

                    else ->
                        TODO("Search item resume after imdb not implemented for $mode")
                }
            }
        }
    }

    /**
     * Finishes a GROUP_ONLY add after the groups screen returns. If the user cancelled, it returns
     * and leaves pendingAddParams as it is. Otherwise it fills in the default personal data and
     * assigns the first chosen group. It then either shows the group warning or saves at once.
     */
    private fun resumeGroupSelection()
    {
        val mainActivity: MainBaseActivity? = activity as? MainBaseActivity

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.GROUPS))
        {
            val bundle: Bundle? = mainActivity.takePendingBundle()

            if (bundle != null)
            {
                if (bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false))
                    return

                try
                {
                    // Only the first group in the returned list is used; an empty list throws, and
                    // the catch below turns that into an error message.
                    val selectedGroupsList = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<MovieGroup>

                    val defaultPersonalData: PersonalData = AppSettings.defaultPersonalData(pendingAddParams!!.itemType)
                    pendingAddParams!!.collectionUpdate.copyFrom(defaultPersonalData)
                    pendingAddParams!!.collectionUpdate.group = selectedGroupsList[0]

                    // The one-time flag defaults to true, so the warning appears until the user
                    // ticks "don't show again" in showGroupWarning.
                    if (AppSettings.getPreferences()?.getBoolean(OneTimeFlag.CanShowGroupWarningDialogWhenAddingItem.name, true) ?: true)
                    {
                        // Only these six groups bring up the warning; any other group saves
                        // straight away.
                        if (selectedGroupsList[0] == MovieGroup.PREVIOUSLY_OWNED ||
                            selectedGroupsList[0] == MovieGroup.SEEN ||
                            selectedGroupsList[0] == MovieGroup.ORDERED ||
                            selectedGroupsList[0] == MovieGroup.WISHED ||
                            selectedGroupsList[0] == MovieGroup.INTERESTED ||
                            selectedGroupsList[0] == MovieGroup.PREVIOUSLY_RENTED)
                        {
                            showGroupWarning(pendingAddParams!!, selectedGroupsList[0])
                        }
                        else
                        {
                            saveItems(pendingAddParams!!)
                        }
                    }
                    else
                    {
                        saveItems(pendingAddParams!!)
                    }
                }
                catch (error: Exception)
                {
                    // Any failure while reading the result or saving is shown as an error message,
                    // and the batch stays in pendingAddParams.
                    mainActivity.showErrorMessage(error.message)
                }
            }
        }
    }

    /**
     * Finishes an ENABLED-mode add after the personal data editor returns. It hides the keyboard,
     * parses the editor's "ChangedFieldsString" into a field map and applies it to the pending
     * batch. If that string is absent, nothing is saved.
     */
    private fun resumePersonalDataEditor()
    {
        if (activity == null)
            return

        if ((activity as MainBaseActivity).hasPendingFragment(NavigationHelper.Screen.PERSONAL_DATA_EDITOR))
        {
            val bundle: Bundle? = (activity as MainBaseActivity).takePendingBundle()
            if (bundle != null)
            {
                if (searchEdit != null)
                {
                    val mainActivity: MainBaseActivity? = activity as? MainBaseActivity
                    mainActivity?.hideKeyboardFor(searchEdit!!.editText)
                }

                val keyValueString: String? = bundle.getString("ChangedFieldsString")
                if (keyValueString != null)
                {
                    val changedFields: MutableMap<String, String> = CollectionNumberInfo.parseChangedFields(keyValueString)
                    // openPersonalDataEditor stored the batch in pendingAddParams, so this is the
                    // same batch that was selected before the editor opened.
                    applyChangedFields(pendingAddParams!!, changedFields)
                }
            }
        }
    }

    /**
     * Turns the changed-field map into PersonalData and copies it over the pending batch's
     * collection update before saving. On this path params and pendingAddParams refer to the same
     * batch.
     */
    private fun applyChangedFields(params: AddingItemsTaskParams, changedFields: MutableMap<String, String>)
    {
        val fields: PersonalData = CollectionNumberInfo.toPersonalData(changedFields)
        pendingAddParams!!.collectionUpdate.copyFrom(fields)

        saveItems(params)
    }

    /**
     * A missing disc goes straight to its report screen, while missing movies and series first ask
     * whether the user can find the title on IMDb.
     */
    private fun showReportMissingDialog()
    {
        val layout: View = View.inflate(activity, R.layout.dialog_report_missing_title, null)
        val dialogBuilder2: AlertDialog.Builder = AlertDialog.Builder(activity)
        dialogBuilder2.setTitle(R.string.report_missing_title)
        dialogBuilder2.setView(layout)
        dialogBuilder2.setNegativeButton(R.string.cancel) { dlg, _ -> dlg.dismiss() }
        val dialog2: AlertDialog = dialogBuilder2.create()

        layout.findViewById<View>(R.id.report_missing_disc).setOnClickListener { _ ->
            (activity as MainBaseActivity).openFragment(NavigationHelper.Screen.REPORT_MISSING_DISC_TITLE)
            dialog2.dismiss()
        }
        layout.findViewById<View>(R.id.report_missing_movie).setOnClickListener { _ ->
            askMovieInImdb()
            dialog2.dismiss()
        }
        layout.findViewById<View>(R.id.report_missing_tv_series).setOnClickListener { _ ->
            askTvSeriesInImdb()
            dialog2.dismiss()
        }
        layout.findViewById<View>(R.id.hint_link).setOnClickListener { _ ->
            val bundle: Bundle = Bundle()
            bundle.putString("URL_TO_SHOW", HelpUrls.getDiscTitleSupportUrl(LocalizedStrings.localizedLocaleName, AppSettings.language.code))
            bundle.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false)
            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, bundle)
            dialog2.dismiss()
        }
        dialog2.show()
    }

    // Duplicates
    private fun showDuplicateWarning(params: AddingItemsTaskParams, moviesWithManyCopies: HashMap<String, Int>)
    {
        // Asks before adding titles that are already in the collection. With one selected item
        // matching exactly one existing copy, it shows a short yes or no message; otherwise it
        // lists each title with its count. Yes continues into checkBoxSetsAndAdd, and No leaves
        // the selection as it is.
        if (params.items.size==1 &&
            moviesWithManyCopies.size == 1 &&
            moviesWithManyCopies.entries.first().value==1)
        {
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
            dialogBuilder
                .setTitle(getString(R.string.adding_titles))
                .setMessage(getString(R.string.imdb_AlreadyExists))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes)) { _, _ -> checkBoxSetsAndAdd(params) }
                .setNegativeButton(getString(R.string.no), null)
                .create().show()
        }
        else
        {
            // The list sits in a ScrollView so that many duplicate titles still fit in the dialog.
            val scrollView: ScrollView = ScrollView(context)
            scrollView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val container: LinearLayout = LinearLayout(context)
            container.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            container.setOrientation(LinearLayout.VERTICAL)
            container.setPadding(resources.getDimension(R.dimen.content_horizontal_huge_margin).toInt(), resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), resources.getDimension(R.dimen.content_horizontal_huge_margin).toInt(), resources.getDimension(R.dimen.content_vertical_small_margin).toInt())
            val title: TextView = TextView(context)
            // The heading counts distinct titles; for example, titles "A" with count 1 and "B"
            // with count 2 give 2 in the heading and two rows below.
            title.text = String.format(getString(R.string.X_movies_are_already_in_collection_as_other_title) + ":", moviesWithManyCopies.size.toString())
            title.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            container.addView(title)

            // Rows are numbered from 1 in the map's own order, which a HashMap does not fix.
            var currentRow: Int = 1
            for (movie: Map.Entry<String, Int> in moviesWithManyCopies.entries)
            {
                val row: TextView = TextView(context)
                row.text = currentRow.toString() + ". " + movie.key + " (" + movie.value + ")"
                row.setPadding(0, resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
                row.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                container.addView(row)
                ++currentRow
            }

            val foot: TextView = TextView(context)
            foot.text = getString(R.string.add_anyway)
            foot.setPadding(0, resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
            foot.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            container.addView(foot)

            scrollView.addView(container)

            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
            dialogBuilder
                .setTitle(getString(R.string.adding_titles))
                .setView(scrollView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes)) { _, _ -> checkBoxSetsAndAdd(params) }
                .setNegativeButton(getString(R.string.no), null)
                .create().show()
        }
    }

    /**
     * Builds the batch from every selected row, under the adapter's lock. For each item it takes
     * an IMDb id by type: the disc's own id, or the "IMDB" remote id for movies and series. It
     * counts titles whose id already exists in the collection, then sends the batch either to the
     * duplicate warning or straight to the box set check.
     */
    private fun collectSelectedItems()
    {
        if (resultsRecycler != null && resultsRecycler!!.adapter != null)
        {
            val params: AddingItemsTaskParams = AddingItemsTaskParams()
            // For movies and series, the search title is the raw stored type label carried in the
            // value view's tag; other types send an empty string.
            params.searchTitle = when(searchItemType)
            {
                MOVIE -> movieTypeValue?.tag as? String ?: ""
                ItemType.TV_SERIES -> seriesTypeValue?.tag as? String ?: ""
                else -> ""
            }

            val moviesWithManyCopies: HashMap<String, Int> = HashMap()
            val adapter: SearchItemAdapter = resultsRecycler?.adapter as SearchItemAdapter
            // The loop below casts the adapter again, but it is the same adapter object that this
            // block locks.
            synchronized(adapter.itemStates)
            {
                for (state: SearchItemAdapter.ItemState in (resultsRecycler?.adapter as SearchItemAdapter).itemStates.values)
                {
                    if (state.isSelected)
                    {
                        var imdbId: String = ""
                        val item: MediaItem = state.item
                        when (item.itemType)
                        {
                            ItemType.DISC ->
                                imdbId = (item as Disc2).imdbId ?: ""
                            MOVIE ->
                                imdbId = (item as Movie).remoteIds["IMDB"] ?: ""
                            ItemType.TV_SERIES ->
                                imdbId = (item as TvSeries).remoteIds["IMDB"] ?: ""
                            else -> {}
                        }

                        // A match is an existing disc with this IMDb id, except when a disc
                        // result's id also has TV series episodes stored, which does not count as
                        // a duplicate.
                        val sameItemExisting: Boolean = (ItemDatabase.hasDiscItemByImdbId(imdbId) && !((item.itemType==ItemType.DISC) && ItemDatabase.hasTvSeriesEpisodes(imdbId)))
                        if (sameItemExisting)
                        {
                            val title: String = item.title ?: ""
                            if (!title.isEmpty())
                            {
                                // Counts repeats per title: the first match stores 1 (null gives
                                // 1, plus 0), the second stores 1 + 1 = 2, and the third stores 2
                                // + 1 = 3. Titles that are empty are never counted.
                                moviesWithManyCopies[title] = (moviesWithManyCopies[title]   ?: 1 )+ (if (moviesWithManyCopies.containsKey(title)) 1 else 0)
                            }
                        }

                        // Every selected item joins the batch whether or not it is a duplicate;
                        // the warning only asks the user to confirm.
                        params.items.add(item)
                    }
                }
            }

            // Any duplicate sends the batch through the warning dialog first, whose Yes then
            // continues to the same box set step.
            if (moviesWithManyCopies.size > 0)
                showDuplicateWarning(params, moviesWithManyCopies)
            else
                checkBoxSetsAndAdd(params)
        }
    }

    // Show box set adding scenario dialogs, if needed, and continue adding.
    private fun checkBoxSetsAndAdd(params: AddingItemsTaskParams)
    {
        // Finds the first disc that is a box set or lists box set entries. If the collection
        // already has box sets, it may warn about inconsistent collection numbers, but only while
        // the database is ready for sync and the one-time flag allows it. Otherwise it asks once
        // whether to turn on automatic box sets. Every path ends in addItemsToCollection.
        val discs: MutableList<Disc2> = mutableListOf<Disc2>()
        for (item in params.items)
        {
            if (item is Disc2)
                discs.add(item)
        }
        val discCollectionOrBoxSet = discs.firstOrNull { (it.boxSetInfo.hasEntries() || it.boxSetInfo.isBoxSet) }

        if (discCollectionOrBoxSet != null)
        {
            if (ItemDatabase.hasBoxSets())
            {
                val mayShowDialog: Boolean =
                    AppSettings.getPreferences()?.getBoolean(OneTimeFlag.CanShowBoxSetChildrenInconsistentCollectionNumbersDialogWhenAddingItem.name, true) ?: true
                if (mayShowDialog && ItemDatabase.isReadyForSync())
                {
                    // The inflated view holds the "don't show again" check box that the OK handler
                    // reads.
                    val layout: View = (requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
                    val dontAskAgain: CheckBox = layout.findViewById<CheckBox>(R.id.dont_show_again_checkbox)

                    AlertDialog.Builder(context)
                        .setView(layout)
                        .setTitle(R.string.adding_titles)
                        .setMessage(getString(R.string.dialog_message_adding_box_set_having_inconsistent_col_num_for_children))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            if (dontAskAgain.isChecked)
                                // Only a ticked box clears the flag, so an unticked OK keeps the
                                // warning for the next box set.
                                AppSettings.getPreferences()?.edit()?.putBoolean(OneTimeFlag.CanShowBoxSetChildrenInconsistentCollectionNumbersDialogWhenAddingItem.name, false)?.apply()

                            addItemsToCollection(params)
                        }
                        .show()
                }
                else
                {
                    addItemsToCollection(params)
                }
            }
            else
            {
                // first box set being added: ask whether to use auto box set generation
                val mayShowDialog: Boolean = AppSettings.getPreferences()?.getBoolean(OneTimeFlag.CanShowFirstTimeAddingBoxSetInfoDialog.name, true) ?: true
                if (mayShowDialog)
                {
                    // The flag is cleared before the dialog is shown, so this first-time question
                    // appears at most once even if the screen goes away while it is open.
                    AppSettings.getPreferences()?.edit()?.putBoolean(OneTimeFlag.CanShowFirstTimeAddingBoxSetInfoDialog.name, false)?.apply()

                    AlertDialog.Builder(context)
                        .setTitle(getString(R.string.adding_titles))
                        .setMessage(getString(R.string.dialog_message_first_time_adding_box_set))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes)) { _, _ ->
                            AppSettings.setAutoBoxSetEnabled(true)
                            // Both answers continue the add; they differ only in the automatic box
                            // set setting they store.
                            addItemsToCollection(params)
                        }
                        .setNegativeButton(getString(R.string.no)) { _, _ ->
                            AppSettings.setAutoBoxSetEnabled(false)
                            addItemsToCollection(params)
                        }
                        .create().show()
                }
                else
                {
                    addItemsToCollection(params)
                }
            }
        }
        else
        {
            addItemsToCollection(params)
        }
    }

    /**
     * Names the chosen group through GroupConfigManager and saves on OK. The dialog cannot be
     * cancelled and has no other button, so closing it always saves the batch. A ticked check box
     * turns the warning off for later adds.
     */
    private fun showGroupWarning(params: AddingItemsTaskParams, group: MovieGroup)
    {
        val layout: View = (requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
        val dontAskAgain: CheckBox = layout.findViewById<CheckBox>(R.id.dont_show_again_checkbox)

        AlertDialog.Builder(context)
            .setView(layout)
            .setTitle(R.string.details_group)
            .setMessage(getString(R.string.add_to_group_warning, GroupConfigManager.getDisplayName(context, group)))
            .setPositiveButton(R.string.ok) { _, _ ->
                if (dontAskAgain.isChecked)
                    AppSettings.getPreferences()?.edit()?.putBoolean(OneTimeFlag.CanShowGroupWarningDialogWhenAddingItem.name, false)?.apply()

                saveItems(params)

            }
            .setCancelable(false)
            .show()
    }

    /**
     * Returns from the results list to the search settings. It clears the selection and stops the
     * adapter's loading, then shows the settings panel and type switcher. The search button comes
     * back only if the field still has text.
     */
    private fun resetSearchView()
    {
        clearSelection()
        if (resultsRecycler?.adapter != null)
            (resultsRecycler?.adapter as SearchItemAdapter).cancelLoading()

        this.updateAddButton()
        resultsContainer!!.visibility = View.GONE
        settingsContainer!!.visibility = View.VISIBLE
        itemTypeSwitcher!!.visibility = View.VISIBLE

        if (!TextUtils.isEmpty(searchEdit!!.editText.text))
            searchButton!!.visibility = View.VISIBLE
    }

    /**
     * Stops the old adapter's loading before replacing it. With no results it removes the adapter
     * and shows the empty text. Otherwise it creates a new adapter over searchResults and restores
     * the row states from onPause. It then refreshes the add bar and sets the layout manager and
     * the fall-down animation.
     */
    private fun showSearchResults()
    {
        val adapter: SearchItemAdapter? = (resultsRecycler?.adapter as? SearchItemAdapter)
        adapter?.cancelLoading()

        if (searchResults.isEmpty())
        {
            resultsRecycler!!.adapter = null

            settingsContainer!!.visibility = View.GONE
            resultsContainer!!.visibility = View.VISIBLE
            resultsRecycler!!.visibility = View.GONE

            loadingPlaceholder!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.VISIBLE
        }
        else
        {
            resultsRecycler!!.adapter = SearchItemAdapter(WeakReference(this), searchResults, this)

            //only from this point we can restore selection
            if (savedSearchResults != null)
            {
                // putAll replaces the new adapter's states with the saved ones for the same keys;
                // savedSearchResults is then set to null so later rebinds start without stale
                // selections.
                synchronized((resultsRecycler!!.adapter as? SearchItemAdapter)!!.itemStates) {
                    (resultsRecycler?.adapter as? SearchItemAdapter)?.itemStates?.putAll(savedSearchResults!!)
                }

                savedSearchResults = null
            }

            updateAddButton()

            resultsRecycler!!.layoutManager = SearchItemListLayoutManager(context, LinearLayoutManager.VERTICAL)
            resultsRecycler!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)

            settingsContainer!!.visibility = View.GONE
            resultsContainer!!.visibility = View.VISIBLE
            resultsRecycler!!.visibility = View.VISIBLE

            loadingPlaceholder!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.GONE
        }
    }

    /**
     * Used when the user declines the results of a retried search; it changes only the list,
     * spinner and empty text, not which container is showing.
     */
    fun showEmptyState()
    {
        resultsRecycler!!.visibility = View.GONE
        loadingPlaceholder!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    /**
     * Builds the ApiCall for the current type and starts the search task, unless one is already
     * running. Disc searches use the barcode endpoint when the query passes the checksum and the
     * title endpoint otherwise. They add the country unless it is UNDEFINED or this is a retry,
     * and they always add the stored disc type. Every other type sends only the title and marks
     * the country as not applied, so no retry follows.
     */
    private fun startSearch()
    {
        //protect from parallel search
        if (searchTask != null)
            return

        this.searchQuery = searchEdit!!.editText.text.toString()

        val searchCall: ApiCall
        when (searchItemType)
        {
            ItemType.DISC ->
            {
                if (isBarcode(searchQuery))
                {
                    searchCall = ApiCall(ApiEndpoint.SearchDiscTitleByBarcodeV2)
                    searchCall.addParam("barcode", searchQuery)
                }
                else
                {
                    searchCall = ApiCall(ApiEndpoint.SearchDiscTitleByTitleV2)
                    searchCall.addParam("title", searchQuery)
                }

                val searchCountry: Country = getCountryForType(searchItemType)
                // On the retry the country parameter is left out and countryNotApplied becomes
                // true, so onSearchFinished will not retry a second time.
                if (searchCountry != UNDEFINED && !this.searchRetried)
                {
                    searchCall.addParam("country", searchCountry.displayName)
                    countryNotApplied = false
                }
                else
                {
                    countryNotApplied = true
                }

                // With no stored disc type, the undefined label is sent as the type parameter.
                var searchType: String? = AppSettings.getPreferences()?.getString("add_title_disc_title_type", DiscType.UNDEFINED.label)
                if (searchType == null)
                    searchType = DiscType.UNDEFINED.label

                searchCall.addParam("type", searchType)
            }
            MOVIE ->
            {
                this.countryNotApplied = true
                searchCall = ApiCall(ApiEndpoint.SearchMovieByTitleV2)
                searchCall.addParam("title", searchQuery)
            }
            ItemType.TV_SERIES ->
            {
                this.countryNotApplied = true
                searchCall = ApiCall(ApiEndpoint.SearchSeries)
                searchCall.addParam("title", searchQuery)
            }
            MOVIE_COLLECTION ->
            {
                this.countryNotApplied = true
                searchCall = ApiCall(ApiEndpoint.SearchMovieCollectionByTitle)
                searchCall.addParam("title", searchQuery)
            }
            TITLE_LIST ->
            {
                this.countryNotApplied = true
                searchCall = ApiCall(ApiEndpoint.SearchListByTitle)
                searchCall.addParam("title", searchQuery)
            }
            else ->
            {
                TODO("Search item no implemented for $searchItemType")
            }
        }

        // The task holds the fragment only through a WeakReference and calls back into it when the
        // search ends.
        searchTask = SearchResultsTask(WeakReference(this), searchCall)
        @Suppress("DEPRECATION")
        searchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The same key is read by showMovieFields, showMovieTypeMenu and the movie adapter's
     * highlight.
     */
    private fun saveMovieType(movieType: String)
    {
        AppSettings.getPreferences()?.edit()?.putString("add_title_movie_type", movieType)?.apply()
    }

    /**
     * The same key is read by showTvSeriesFields, showSeriesTypeMenu and the series adapter's
     * highlight.
     */
    private fun saveSerieType(serieType: String)
    {
        AppSettings.getPreferences()?.edit()?.putString("ADD_TITLE_SERIE_TYPE", serieType)?.apply()
    }

    /**
     * Stores the batch before navigating, because the editor's result comes back later through
     * resumePersonalDataEditor. The editor gets the ADDING_ITEM mode and a one-element list
     * holding the batch's item type.
     */
    private fun openPersonalDataEditor(params: AddingItemsTaskParams)
    {
        this.pendingAddParams = params

        val args: Bundle = Bundle()
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
        args.putSerializable("CollectionItemTypes", arrayListOf<ItemType>(params.itemType))

        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.PERSONAL_DATA_EDITOR, args)
    }

    /**
     * Unselects every row under the adapter's lock, redraws the list so the check boxes update,
     * and then refreshes the bottom bar. With no adapter, the list is not redrawn but the bar is
     * still refreshed.
     */
    private fun clearSelection()
    {
        val adapter: SearchItemAdapter? = resultsRecycler?.getAdapter() as? SearchItemAdapter

        if (adapter != null)
        {
            val itemStates = adapter.itemStates
            if (itemStates != null)
            {
                synchronized(itemStates) {
                    (resultsRecycler?.getAdapter() as? SearchItemAdapter)?.itemStates?.values?.forEach { state: SearchItemAdapter.ItemState ->
                        state.isSelected = false
                    }
                }
            }
        }

        resultsRecycler?.getAdapter()?.notifyDataSetChanged()
        updateAddButton()
    }

    /**
     * Gives the selected style to the button matching the type and the plain style to the rest; a
     * type without a button, such as TITLE_LIST, leaves all four plain.
     */
    private fun updateTypeButtons(type: ItemType)
    {
        if (type == ItemType.DISC)
        {
            discTitleButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            discTitleButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        }
        else
        {
            discTitleButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            discTitleButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        }
        if (type == ItemType.TV_SERIES)
        {
            tvSeriesButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            tvSeriesButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        }
        else
        {
            tvSeriesButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            tvSeriesButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        }
        if (type == MOVIE)
        {
            movieButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            movieButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        }
        else
        {
            movieButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            movieButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        }
        if (type == MOVIE_COLLECTION)
        {
            movieCollectionButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            movieCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        }
        else
        {
            movieCollectionButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            movieCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        }
    }

    /**
     * Takes the window token from the focused view, or from a new view when nothing has focus, so
     * there is always a view to pass in.
     */
    private fun hideKeyboard(activity: Activity)
    {
        val inputManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view: View? = activity.currentFocus

        if (view == null)
            view = View(activity)

        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Builds the toolbar search field and Search button in code. onPrepareOptionsMenu calls this
     * on every menu rebuild, which replaces searchEdit and searchButton, so the listeners below
     * are set again each time.
     */
    private fun createSearchActionView(): View
    {
        val layout: RelativeLayout = RelativeLayout(activity)
        val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.weight = 1f
        layoutParams.gravity = Gravity.FILL
        layout.layoutParams = layoutParams

        val container: LinearLayout = LinearLayout(activity)
        val rl: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rl.addRule(RelativeLayout.CENTER_IN_PARENT)
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER_VERTICAL
        container.layoutParams = rl
        layout.addView(container)

        searchEdit = EditTextWithClearButton(requireActivity())
        val paramsSearchEdit: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        paramsSearchEdit.weight = 1f
        paramsSearchEdit.setMargins(0, 0, requireActivity().resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(), 0)
        searchEdit!!.layoutParams = paramsSearchEdit
        searchEdit!!.setShapeColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
        // The clear button brings the keyboard back and returns to the settings panel, ready for a
        // new query.
        searchEdit!!.setClearClickListener {
            (activity as MainBaseActivity).showKeyboard(searchEdit!!.editText)
            this.resetSearchView()
        }
        searchEdit!!.editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH)
        // The keyboard's search action starts a search the same way the Search button does. An
        // empty field only hides the button. Returning true tells the editor the action was
        // handled.
        searchEdit!!.editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId)
            {
                (EditorInfo.IME_ACTION_SEARCH) ->
                {
                    if (TextUtils.isEmpty(searchEdit!!.editText.text))
                    {
                        searchButton!!.visibility = View.GONE
                        return@setOnEditorActionListener true
                    }

                    // Each search started by the user is a first attempt, so the country filter
                    // applies again.
                    this.searchRetried = false
                    startSearch()

                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }

        // Tapping the field while results are shown goes back to the settings panel.
        searchEdit!!.editText.setOnClickListener {
            this.resetSearchView()
        }

        // Puts the last query back into the field, since the view is rebuilt on every options menu
        // preparation.
        if (!TextUtils.isEmpty(this.searchQuery))
            searchEdit!!.editText.setText(this.searchQuery)

        container.addView(searchEdit)

        searchButton = Button(activity, null)
        val searchButtonParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        searchButtonParams.setMargins(0, 0, requireActivity().resources.getDimension(R.dimen.lists_divider_vertical_padding).toInt(), 0)
        searchButton!!.layoutParams = searchButtonParams
        searchButton!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        searchButton!!.visibility = View.GONE
        searchButton!!.setText(R.string.menu_Search)
        // Removing the background makes the button look like plain toolbar text.
        searchButton!!.background = null
        searchButton!!.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        searchButton!!.setOnClickListener {
            if (TextUtils.isEmpty(searchEdit!!.editText.text))
            {
                searchButton!!.visibility = View.GONE
                return@setOnClickListener
            }

            this.searchRetried = false
            startSearch()
        }
        container.addView(searchButton)

        // The Search button is visible only while the field has text.
        searchEdit!!.setTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
            {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
            {
            }

            override fun afterTextChanged(s: Editable)
            {
                searchButton!!.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })

        return layout
    }

    /**
     * Finds the layout's views and wires their listeners. The chooser rows and bottom buttons are
     * required and dereferenced with !!, while the type buttons are optional. It also builds the
     * three type popups, which must exist before onPrepareOptionsMenu calls the show methods,
     * because those methods write into the popups' custom fields.
     */
    private fun bindViews(view: View)
    {
        // The results list, placeholders and type switcher are looked up first; their visibility
        // is managed later by showSearchResults and resetSearchView.
        resultsContainer = view.findViewById<RelativeLayout?>(R.id.search_result_list_container)

        loadingPlaceholder = view.findViewById<ProgressBar?>(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById<TextView?>(R.id.empty_placeholder)

        resultsRecycler = view.findViewById<RecyclerView?>(R.id.search_result_recycler_view)

        itemTypeSwitcher = view.findViewById<LinearLayout?>(R.id.item_type_switcher)

        // Item type switcher
        discTitleButton = view.findViewById<TextView?>(R.id.disc_title_button)
        if (discTitleButton != null)
        {
            discTitleButton!!.setOnClickListener { _ ->
                (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
                searchItemType = ItemType.DISC
                showDiscFields()
                updateTypeButtons(searchItemType)

                // Stored as an ordinal under this key. onCreate reads it back as an index into
                // ItemType.values().
                AppSettings.getPreferences()?.edit()?.putInt("search_tiem_type", searchItemType.ordinal)?.apply()
            }
        }
        tvSeriesButton = view.findViewById<TextView?>(R.id.tv_series_button)
        if (tvSeriesButton != null)
        {
            tvSeriesButton!!.setOnClickListener { _ ->
                (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
                searchItemType = ItemType.TV_SERIES
                showTvSeriesFields()
                updateTypeButtons(searchItemType)

                AppSettings.getPreferences()?.edit()?.putInt("search_tiem_type", searchItemType.ordinal)?.apply()
            }
        }
        movieButton = view.findViewById<TextView?>(R.id.movie_button)
        if (movieButton != null)
        {
            movieButton!!.setOnClickListener { _ ->
                (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
                searchItemType = MOVIE
                showMovieFields()
                updateTypeButtons(searchItemType)

                AppSettings.getPreferences()?.edit()?.putInt("search_tiem_type", searchItemType.ordinal)?.apply()
            }
        }
        movieCollectionButton = view.findViewById<TextView?>(R.id.movie_collection_button)
        if (movieCollectionButton != null)
        {
            movieCollectionButton!!.setOnClickListener { _ ->
                (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)
                searchItemType = MOVIE_COLLECTION
                showMovieCollectionFields()
                updateTypeButtons(searchItemType)

                AppSettings.getPreferences()?.edit()?.putInt("search_tiem_type", searchItemType.ordinal)?.apply()
            }
        }

        // Search panel view and it's fields
        settingsContainer = view.findViewById<RelativeLayout?>(R.id.search_settings_container)

        countryChooser = view.findViewById<LinearLayout?>(R.id.choose_country)
        // Each chooser row opens its own picker; the value labels bound below are what the pickers
        // update.
        countryChooser!!.setOnClickListener { _ -> pickCountry() }

        discTypeChooser = view.findViewById<LinearLayout?>(R.id.choose_disc_type)
        discTypeChooser!!.setOnClickListener { _ -> showDiscTypeMenu() }

        movieTypeChooser = view.findViewById<LinearLayout?>(R.id.choose_movie_type)
        movieTypeChooser!!.setOnClickListener { _ -> showMovieTypeMenu() }

        seriesTypeChooser = view.findViewById<LinearLayout?>(R.id.choose_serie_type)
        seriesTypeChooser!!.setOnClickListener { _ -> showSeriesTypeMenu() }

        countryValue = view.findViewById<TextView?>(R.id.choose_country_value)
        discTypeValue = view.findViewById<TextView?>(R.id.choose_disc_type_value)
        movieTypeValue = view.findViewById<TextView?>(R.id.choose_movie_type_value)
        seriesTypeValue = view.findViewById<TextView?>(R.id.choose_serie_type_value)

        // Bottom buttons
        // Buttons visible when nothing is selected
        notSelectionButtons = view.findViewById<LinearLayout?>(R.id.buttons_for_not_selection_panel)

        uncheckAllButton = view.findViewById<Button?>(R.id.uncheck_all_button)
        // Uncheck all runs clearSelection, which also switches back to the other bottom bar.
        uncheckAllButton!!.setOnClickListener { _ -> this.clearSelection() }

        addButton = view.findViewById<Button?>(R.id.add_button)
        // The add button starts the chain of collectSelectedItems, the duplicate warning, the box
        // set check and then addItemsToCollection.
        addButton!!.setOnClickListener { _ -> addSelectedItems() }

        personalizationButton = view.findViewById<ImageView?>(R.id.prompt_for_personalization_settings_button)
        personalizationButton!!.setOnClickListener {
            askPersonalizationSettings()
        }

        // Buttons visible when at least one item is selected
        selectionButtons = view.findViewById<LinearLayout?>(R.id.buttons_for_selection_panel)

        reportMissingButton = view.findViewById<Button?>(R.id.report_missing_title_button)
        reportMissingButton!!.setOnClickListener { _ -> onReportMissingTitle() }

        createTitleButton = view.findViewById<Button?>(R.id.create_title_button)
        createTitleButton!!.setOnClickListener { _ -> onCreateTitle() }

        // All three popups are created here, once per view, and reused each time their chooser is
        // tapped.
        initDiscTypeMenu()
        initMovieTypeMenu()
        initSeriesTypeMenu()

        // Highlights the type loaded in onCreate, because no click has set the buttons yet.
        this.updateTypeButtons(this.searchItemType)
    }

    private fun addSelectedItems()
    {
        this.collectSelectedItems()
    }

    // Init disc types menu
    private fun initDiscTypeMenu()
    {
        // Lists every DiscType in a fixed-width popup; DiscTypeAdapter's row listener saves the
        // choice and closes the popup.
        discTypeMenu = PopupMenuView(activity)

        val container: LinearLayout = discTypeMenu!!.inflateContent(R.layout.drop_down_menu_add_title_disc_types, null) as LinearLayout
        val itemList: ListView = container.findViewById<ListView>(R.id.disc_types_list)

        itemList.adapter = DiscTypeAdapter()

        discTypeMenu!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        discTypeMenu!!.setPopupWidth(resources.getDimension(R.dimen.drop_down_menu_item_width).toInt())
    }

    // Init movie types menu
    private fun initMovieTypeMenu()
    {
        // Builds the movie type popup: a list of known labels and a custom field. The Done key and
        // the OK button both save the typed label in the same way.
        movieTypeMenu = PopupMenuView(activity)

        val container: LinearLayout = movieTypeMenu!!.inflateContent(R.layout.drop_down_menu_add_title_movie_types, null) as LinearLayout
        val itemList: ListView = container.findViewById<ListView>(R.id.movie_types_list)

        customMovieTypeEdit = container.findViewById<EditTextWithClearButton?>(R.id.custom_movie_type_edit)
        customMovieTypeEdit!!.editText.setImeOptions(EditorInfo.IME_ACTION_DONE)

        customMovieTypeEdit!!.editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    (activity as MainBaseActivity).hideKeyboardFor(customMovieTypeEdit!!.editText)

                    // The typed text is saved as is; only the undefined label is shown as "none".
                    val s: String = customMovieTypeEdit!!.text
                    saveMovieType(s)
                    movieTypeValue!!.text = if (VideoSource.UNDEFINED.label == s) getString(R.string.none) else s
                    movieTypeValue!!.tag = s

                    movieTypeMenu!!.dismiss()

                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }

        customMovieTypeEdit!!.setHint(getString(R.string.custom_type))
        customMovieTypeEdit!!.setShapeColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))

        // The OK button repeats the Done-key handler so that users without that key can still save
        // a custom type.
        val okButton: Button = container.findViewById<Button>(R.id.custom_movie_type_button)
        okButton.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        okButton.setOnClickListener { _ ->
            (activity as MainBaseActivity).hideKeyboardFor(customMovieTypeEdit!!.editText)

            val s: String = customMovieTypeEdit!!.text
            saveMovieType(s)
            movieTypeValue!!.text = if (VideoSource.UNDEFINED.label == s) getString(R.string.none) else s
            movieTypeValue!!.tag = s

            movieTypeMenu!!.dismiss()
        }

        // The list is shown read-only; each row saves its own label through the click listener set
        // in MovieTypeAdapter.getView.
        itemList.adapter = MovieTypeAdapter()
        movieTypeMenu!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        // The popup spans the screen side that matches the current orientation, minus the padding
        // on both sides; for example, a side of 1080 with padding 24 gives 1080 - 48 = 1032.
        val fixedWidth: Int = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) MyMoviesApp.shorterSide else MyMoviesApp.longerSide
        movieTypeMenu!!.setPopupWidth(fixedWidth - resources.getDimension(R.dimen.overflow_menu_padding).toInt() * 2)
    }

    // Init tv series types menu
    private fun initSeriesTypeMenu()
    {
        // Same structure as the movie popup, but it saves under the series key and updates the
        // series value label.
        seriesTypeMenu = PopupMenuView(activity)

        val container: LinearLayout = seriesTypeMenu!!.inflateContent(R.layout.drop_down_menu_add_title_serie_types, null) as LinearLayout
        val itemList: ListView = container.findViewById<ListView>(R.id.serie_types_list)

        customSeriesTypeEdit = container.findViewById<EditTextWithClearButton?>(R.id.custom_serie_type_edit)
        customSeriesTypeEdit!!.editText.setImeOptions(EditorInfo.IME_ACTION_DONE)

        customSeriesTypeEdit!!.editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId)
            {
                EditorInfo.IME_ACTION_DONE -> {
                    (activity as MainBaseActivity).hideKeyboardFor(customSeriesTypeEdit!!.editText)

                    val s: String = customSeriesTypeEdit!!.text
                    saveSerieType(s)
                    seriesTypeValue!!.text = if (VideoSource.UNDEFINED.label == s) getString(R.string.none) else s
                    seriesTypeValue!!.tag = s

                    seriesTypeMenu!!.dismiss()

                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }

        customSeriesTypeEdit!!.setHint(getString(R.string.custom_type))
        customSeriesTypeEdit!!.setShapeColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))

        val okButton: Button = container.findViewById<Button>(R.id.custom_serie_type_button)
        okButton.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        okButton.setOnClickListener { _ ->
            (activity as MainBaseActivity).hideKeyboardFor(customSeriesTypeEdit!!.editText)

            val s: String = customSeriesTypeEdit!!.text
            saveSerieType(s)
            seriesTypeValue!!.text = if (VideoSource.UNDEFINED.label == s) getString(R.string.none) else s
            seriesTypeValue!!.tag = s

            seriesTypeMenu!!.dismiss()
        }

        // series = true makes the shared adapter save and highlight using the series key and
        // views.
        itemList.adapter = MovieTypeAdapter(series = true)
        seriesTypeMenu!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        val fixedWidth: Int = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) MyMoviesApp.shorterSide else MyMoviesApp.longerSide
        seriesTypeMenu!!.setPopupWidth(fixedWidth - resources.getDimension(R.dimen.overflow_menu_padding).toInt() * 2)
    }

    /**
     * The help dialog opens from the intro popup and has only an OK button.
     */
    private fun showIntroHelp()
    {
        val dialogBuilder2: AlertDialog.Builder = AlertDialog.Builder(activity)
        dialogBuilder2.setTitle(R.string.help)
        dialogBuilder2.setMessage(R.string.add_item_introduce_help_message_v2)
        dialogBuilder2.setNegativeButton(R.string.ok) { dlg, _ -> dlg.dismiss() }
        dialogBuilder2.setCancelable(true).create().show()
    }

    /**
     * Offers a first choice of disc, movie or TV series search. However the popup closes, its
     * dismiss listener stores whether to show it again, focuses the search field, raises the
     * keyboard and saves the current type.
     */
    private fun showIntroMessage()
    {
        val chooseType2Menu: PopupMenuView = PopupMenuView(context)
        val layout: ConstraintLayout = chooseType2Menu.inflateContent(R.layout.dialog_add_item_introduce_message, null) as ConstraintLayout

        chooseType2Menu.setDismissListener {
            val dontShowAgain: CheckBox? = layout.findViewById<CheckBox?>(R.id.dont_show_again_checkbox)
            if (dontShowAgain != null)
                // The preference stores "show again", so a ticked "don't show again" box is saved
                // as false.
                AppSettings.getPreferences()?.edit()?.putBoolean(SettingKey.ShowAddItemIntroduceMessage.name, !dontShowAgain.isChecked)?.apply()

            searchEdit?.editText?.requestFocus()

            val inputManager: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)

            AppSettings.getPreferences()?.edit()?.putInt("search_tiem_type", searchItemType.ordinal)?.apply()
        }

        // A tap anywhere on the popup outside the option views simply closes it.
        layout.setOnClickListener {
            chooseType2Menu.dismiss()
        }

        // Each option switches the type and its fields before dismissing, so the dismiss listener
        // saves the newly chosen type.
        layout.findViewById<View>(R.id.disc).setOnClickListener {
            searchItemType = ItemType.DISC
            showDiscFields()
            updateTypeButtons(searchItemType)
            chooseType2Menu.dismiss()
        }
        layout.findViewById<View>(R.id.movie).setOnClickListener {
            searchItemType = MOVIE
            showMovieFields()
            updateTypeButtons(searchItemType)
            chooseType2Menu.dismiss()
        }
        layout.findViewById<View>(R.id.tv_series).setOnClickListener {
            searchItemType = ItemType.TV_SERIES
            showTvSeriesFields()
            updateTypeButtons(searchItemType)
            chooseType2Menu.dismiss()
        }
        layout.findViewById<View>(R.id.help).setOnClickListener {
            this.showIntroHelp()
        }
        // Tapping the text next to the check box toggles it, so the whole row works as one
        // control.
        layout.findViewById<View>(R.id.do_not_show_again).setOnClickListener {
            val dontShowAgain: CheckBox = layout.findViewById<CheckBox>(R.id.dont_show_again_checkbox)
            dontShowAgain.isChecked = !dontShowAgain.isChecked
        }

        layout.findViewById<View>(R.id.dont_show_again_checkbox).setOnClickListener {
            val dontShowAgain: CheckBox = layout.findViewById<CheckBox>(R.id.dont_show_again_checkbox)
            dontShowAgain.isChecked = dontShowAgain.isChecked
        }

        chooseType2Menu.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        chooseType2Menu.setPopupWidth(ViewGroup.LayoutParams.WRAP_CONTENT)

        // The keyboard is hidden before the popup opens and brought back by the dismiss listener.
        this.hideKeyboard(requireActivity())

        chooseType2Menu.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Enables the options menu, which carries the search field, and registers for sync callbacks.
     * It restores the query, the intro flag, the results and the pending batch from saved state,
     * and then loads the last search type from preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        SyncManager.addListener(this)

        if (savedInstanceState != null)
        {
            this.searchQuery = savedInstanceState.getString("searchQuery") ?: ""
            this.helpDialogShown = savedInstanceState.getBoolean("introduceHelpDialogWasShownAtStartup")

            if (savedInstanceState.containsKey("searchResult"))
            {
                searchResults.clear()
                // The saved results are cast back to a MediaItem list and replace anything already
                // in searchResults.
                searchResults.addAll(savedInstanceState.getSerializable("searchResult") as ArrayList<MediaItem>)
            }

            val savedPendingParams = savedInstanceState.getSerializable("cached_AddItemsData")
            // The safe cast leaves pendingAddParams null when nothing of that type was saved.
            this.pendingAddParams = savedPendingParams as? AddingItemsTaskParams
        }

        // The stored value is an ordinal, so reordering ItemType changes which type a saved
        // value selects, and a value past the end throws. This runs after state restore, so the
        // last chosen type always wins over anything else.
        searchItemType = ItemType.values()[AppSettings.getPreferences()?.getInt("search_tiem_type", DISC.ordinal) ?: DISC.ordinal]
    }

    /**
     * The view is inflated without attaching it to the container, and bindViews wires it before it
     * is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val layoutRoot = inflater.inflate(R.layout.search_item_fragment, container, false)

        this.bindViews(layoutRoot)

        return layoutRoot
    }

    /**
     * Unregistering here balances addListener in onCreate. The adapter's loading is also stopped
     * so that it no longer works for a destroyed fragment.
     */
    override fun onDestroy()
    {
        super.onDestroy()
        SyncManager.removeListener(this)

        searchEdit?.clearListeners()

        (resultsRecycler?.getAdapter() as? SearchItemAdapter)?.cancelLoading()
    }

    /**
     * Keeps the adapter's row states so that showSearchResults can reapply them to the adapter it
     * creates on resume.
     */
    override fun onPause()
    {
        super.onPause()
        (activity as MainBaseActivity).hideKeyboardFor(searchEdit?.editText)

        val adapter: SearchItemAdapter? = resultsRecycler?.getAdapter() as? SearchItemAdapter
        savedSearchResults = adapter?.itemStates
    }

    override fun onPrepareOptionsMenu(menu: Menu)
    {
        if (activity == null)
            return

        menu.clear()

        val searchMenuItem: MenuItem = menu.add(0, R.id.action_bar_view_for_add_title_fragment, 0, getString(R.string.menu_Search))
        searchMenuItem.setActionView(this.createSearchActionView()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        searchMenuItem.expandActionView()

        when(searchItemType)
        {
            DISC -> this.showDiscFields()
            MOVIE -> this.showMovieFields()
            ItemType.TV_SERIES -> this.showTvSeriesFields()
            MOVIE_COLLECTION -> this.showMovieCollectionFields()
            else -> TODO("Adjusting screen for search item $searchItemType not implemented")
        }

        // True only when preferences exist and the intro message is switched off, which is when
        // the keyboard is raised here instead of after the intro popup.
        val notYetAcquaintedWithThisWhiteCardBoardWorld: Boolean = (AppSettings.getPreferences() != null &&
                !AppSettings.getPreferences()!!.getBoolean(SettingKey.ShowAddItemIntroduceMessage.name, SettingsDefaults.defaultShowAddItemIntroduceMessage()))
        if (notYetAcquaintedWithThisWhiteCardBoardWorld && introMessageNeeded)
        {
            introMessageNeeded = false

            searchEdit?.editText?.requestFocus()

            val inputManager: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Rebinds any kept results and shows the intro popup once. It locks the navigation drawer,
     * then lets the three resume methods pick up results from the personal data editor, the IMDb
     * lookup or the group screen.
     */
    override fun onResume()
    {
        super.onResume()

        if (searchResults.isNotEmpty())
            this.showSearchResults()

        val introduceMessage: Boolean = (AppSettings.getPreferences() != null &&
                AppSettings.getPreferences()!!.getBoolean(SettingKey.ShowAddItemIntroduceMessage.name, SettingsDefaults.defaultShowAddItemIntroduceMessage()))

        // helpDialogShown survives recreation, so the intro appears once per saved fragment state,
        // not on every resume.
        if (introduceMessage && !this.helpDialogShown)
        {
            this.helpDialogShown = true

            this.showIntroMessage()
        }

        val mainActivity: MainBaseActivity? = (activity as? MainBaseActivity)
        mainActivity?.lockDrawerClosed()

        // These run on every resume; each one acts only if its own screen is pending in the
        // activity.
        this.resumePersonalDataEditor()
        this.resumeImdbLookup()
        this.resumeGroupSelection()
    }

    /**
     * Stores the query, intro flag, results list and pending batch under the keys onCreate reads
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putString("searchQuery", searchQuery)
        outState.putBoolean("introduceHelpDialogWasShownAtStartup", helpDialogShown)
        outState.putSerializable("introduceHelpDialogWasShownAtStartup", helpDialogShown)
        outState.putSerializable("searchResult", searchResults)

        outState.putSerializable("cached_AddItemsData", pendingAddParams)
    }

    override fun getResultBundle(): Bundle = Bundle()

    override fun getTitleResId(): Int = R.string.empty_string
    override fun getScreen(): NavigationHelper.Screen? = NavigationHelper.Screen.SEARCH_ITEM
    /**
     * Returning true tells the caller that back has been handled here; false leaves the back press
     * to the caller.
     */
    override fun isSelected(): Boolean
    {
        // the results list is showing: go back to the search settings
        if (this.resultsContainer!!.visibility == View.VISIBLE)
        {
            this.resetSearchView()
            return true
        }
        else
            return false
    }

    /**
     * An item whose database status is true opens its details from the local database. Any other
     * item opens from the server, with its type and the current country and language passed along.
     */
    override fun onItemClick(item: MediaItem)
    {
        val itemStatus = ItemDatabase.getItemStatus(item.idOnServer)
        itemStatus.hasError()
        // Comparing with true treats a null status value the same as false, so such items open
        // from the server.
        if (itemStatus.value == true)
        {
            val args: Bundle = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)

            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        }
        else
        {
            val args: Bundle = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, item.itemType)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, AppSettings.country)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.language)

            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        }
    }

    /**
     * Toggling a row only changes the count and color of the bottom bar.
     */
    override fun onItemToggle(item: MediaItem)
    {
        updateAddButton()
    }

    // Search movies
    fun onSearchFinished()
    {
        // Decides what happens after a search ends. For example, a disc search filtered by a
        // country that finds nothing sets searchRetried and searches again without the country. If
        // that retry is empty, the user is told nothing was found; if it finds results, the user
        // is asked whether to see them. Movie collection and TV series searches never retry.
        if (activity is MainBaseActivity)
            (activity as MainBaseActivity).hideKeyboardFor(searchEdit!!.editText)

        if (searchResults.isEmpty())
        {
            // An empty movie collection search ends with its own message, and OK returns to the
            // settings panel.
            if (searchItemType == MOVIE_COLLECTION)
            {
                val dialog = AlertDialog.Builder(activity)
                    .setMessage(R.string.no_movies_found).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        resetSearchView()
                    }.create()

                dialog.show()

                return
            }

            // The message changes after a retry, so the user learns that even the wider search was
            // empty.
            if (countryNotApplied || searchItemType == TV_SERIES)
            {
                val dlgBuilder = AlertDialog.Builder(activity).setMessage(if (!searchRetried) R.string.no_results else R.string.no_movies_found).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        resetSearchView()
                    }
                val dlg = dlgBuilder.create()
                dlg.show()

                return
            }

            // This is reached only by a disc search that had the country filter applied.
            if (!countryNotApplied)
            {
                searchRetried = true //no need to ask twice - the second time we didn't apply the country filter
                startSearch()

                return
            }
        }
        else
        {
            // Results from a retry were found without the user's country, so the user decides
            // whether to see them or keep the empty state.
            if (searchRetried)
            {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.search_again_title)
                    .setMessage(R.string.search_again_prompt)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes)) { dlg, _ ->
                        dlg.dismiss()

                        showSearchResults()
                    }
                    .setNegativeButton(getString(R.string.no)) { dlg, _ ->
                        dlg.dismiss()

                        showEmptyState()
                    }
                    .create().show()
            }
            else
            {
                showSearchResults()
            }
        }
    }
    /**
     * Used after a movie IMDb lookup: it switches to movie search, puts the id in the field and
     * searches for it. It then clears movieImdbTask so that a later lookup can start.
     */
    fun searchByMovieImdbId(movieImdbId: String)
    {
        this.searchItemType = MOVIE
        this.showMovieFields()
        this.updateTypeButtons(this.searchItemType)

        searchEdit!!.editText.setText(movieImdbId)

        this.startSearch()

        this.movieImdbTask = null
    }
    /**
     * The TV series version of searchByMovieImdbId; it clears tvSeriesImdbTask so that a later
     * series lookup can start.
     */
    fun searchByTvSeriesImdbId(tvSeriesImdbId: String)
    {
        this.searchItemType = ItemType.TV_SERIES
        this.showTvSeriesFields()
        this.updateTypeButtons(this.searchItemType)

        searchEdit!!.editText.setText(tvSeriesImdbId)

        this.startSearch()

        this.tvSeriesImdbTask = null
    }

    /**
     * Sync callbacks are moved onto the UI thread and dropped if the fragment is unavailable. They
     * reset the row states so the rows show their new status. When the whole queue has finished
     * and an item id is known, the user is offered a share prompt for that title.
     */
    override fun onItemsAdded(result: ErrorResult, params: AddItemsRequest)
    {
        activity?.runOnUiThread() {
            if (isUnavailable()) return@runOnUiThread

            (resultsRecycler?.getAdapter() as? SearchItemAdapter)?.resetStates()
            // every queued title was added: the user may share the addition
            if (result.reason == SyncManager.StopReason.QUEUE_IS_EMPTY && params.itemId != null) ShareHelper.promptShareTitle(activity as MainBaseActivity, params.itemId)
        }
    }
    /**
     * Resets the row states when adding starts, so the rows show their new status from then on.
     */
    override fun onAddItemsStarted(params: AddItemsRequest)
    {
        activity?.runOnUiThread() {
            if (isUnavailable()) return@runOnUiThread

            (resultsRecycler?.getAdapter() as? SearchItemAdapter)?.resetStates()
        }
    }
    /**
     * After a sync error the row states are reset; the message itself is not shown here.
     */
    override fun onErrorMessage(message: String?, resId: Int, initialTaskId: Int)
    {
        activity?.runOnUiThread() {
            if (isUnavailable()) return@runOnUiThread

            (resultsRecycler?.getAdapter() as? SearchItemAdapter)?.resetStates()
        }
    }

    /**
     * Type menu rows: built-in sources plus types already stored in the database. A tap saves the
     * choice under "add_title_movie_type", or under "ADD_TITLE_SERIE_TYPE" for the series menu.
     */
    private inner class MovieTypeAdapter(private val series: Boolean = false) : BaseAdapter()
    {
        /**
         * The list starts with the built-in labels, and each stored type that is not yet listed is
         * inserted at the front. For example, labels [A, B] with series types [S1, S2] give [S2,
         * S1, A, B], and a movie type M1 then gives [M1, S2, S1, A, B]. Both popups get this same
         * combined list.
         */
        private val types: MutableList<String?> = ArrayList<String?>()

        init
        {
            this.types.addAll(VideoSource.getLabels())

            val tvShowItemTypes = ItemDatabase.getSerieItemTypes()
            // Stored series types are added only when the pair's second element is empty; the
            // movie types below follow the same rule.
            if (TextUtils.isEmpty(tvShowItemTypes.second))
            {
                for (type: String in tvShowItemTypes.first)
                {
                    if (!types.contains(type))
                        types.add(0, type)
                }
            }

            val movieItemTypes: Pair<MutableList<String>, String> = ItemDatabase.getMovieItemTypes()
            if (TextUtils.isEmpty(movieItemTypes.second))
            {
                for (type: String in movieItemTypes.first)
                {
                    if (!types.contains(type))
                        types.add(0, type)
                }
            }
        }

        override fun getCount(): Int = this.types.size

        override fun getItem(position: Int): String? = this.types[position]

        override fun getItemId(position: Int): Long = position.toLong()

        @SuppressLint("RestrictedApi")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val view: View
            val holder: TextView
            // A click listener is attached only when a new row view is created. It reads the tag
            // at click time, so a reused view still saves the label of the row it currently shows.
            if (convertView == null)
            {
                val inflater: LayoutInflater = LayoutInflater.from(parent.context)
                val layout: View? = inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false)

                holder = layout as TextView
                holder.setOnClickListener {
                    val v: View = it
                    val type: String = v.tag as String

                    // The tapped label is saved under the key for this menu and copied into the
                    // value label, its tag and the custom field, so all three agree.
                    if (series) saveSerieType(type) else saveMovieType(type)
                    val typeValue: TextView = if (series) seriesTypeValue!! else movieTypeValue!!
                    typeValue.text = if (VideoSource.UNDEFINED.label == type) getString(R.string.none) else type
                    typeValue.setTag(type)

                    (if (series) customSeriesTypeEdit!! else customMovieTypeEdit!!).text = type

                    (if (series) seriesTypeMenu!! else movieTypeMenu!!).dismiss()
                }

                view = layout
            }
            else
            {
                view = convertView
                holder = view as TextView
            }

            // Entries come from VideoSource.getLabels() and the database lists, and a null
            // entry throws here.
            val type: String = types[position]!!
            holder.text = type
            holder.tag = type

            // The row matching the stored label for this menu is drawn in the selected color.
            val currentMovieType = AppSettings.getPreferences()?.getString(if (series) "ADD_TITLE_SERIE_TYPE" else "add_title_movie_type", VideoSource.UNDEFINED.label) ?: VideoSource.UNDEFINED.label
            if (type == currentMovieType)
            {
                holder.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.blue_selectedColor))
            }
            else
            {
                holder.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }

            return view
        }

        /**
         * All rows are disabled for ListView item clicks; taps reach only the click listener on
         * each row view.
         */
        override fun isEnabled(position: Int): Boolean = false
    }
    /**
     * Lists every DiscType in declaration order, with UNDEFINED shown as "any". A tap saves the
     * type's label under "add_title_disc_title_type" and closes the popup.
     */
    private inner class DiscTypeAdapter : BaseAdapter()
    {
        override fun getCount(): Int = DiscType.values().size

        override fun getItem(position: Int): DiscType? = DiscType.values()[position]

        override fun getItemId(position: Int): Long = position.toLong()

        @SuppressLint("RestrictedApi")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val view: View
            val holder: TextView
            if (convertView==null)
            {
                val inflater: LayoutInflater = LayoutInflater.from(parent.context)
                val layout: View? = inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false)

                holder = layout as TextView
                holder.setOnClickListener {
                    val v: View = it
                    // The tag holds the DiscType itself, while the preference stores its label,
                    // which showDiscFields and startSearch read back.
                    val type: DiscType = v.tag as DiscType

                    AppSettings.getPreferences()?.edit()?.putString("add_title_disc_title_type", type.label)?.apply()

                    discTypeValue!!.text = if (type == DiscType.UNDEFINED) getString(R.string.any) else type.label
                    discTypeMenu!!.dismiss()
                }

                view = layout
            }
            else
            {
                view = convertView
                holder = view as TextView
            }

            val type : DiscType = DiscType.values()[position]
            holder.text = if (type == DiscType.UNDEFINED) getString(R.string.any) else type.label
            holder.tag = type

            val currentDiscTypeString = AppSettings.getPreferences()?.getString("add_title_disc_title_type", DiscType.UNDEFINED.label) ?: DiscType.UNDEFINED.label
            // The stored label is turned back into a type so that the matching row can be drawn in
            // the selected color.
            val currentDiscType: DiscType? = DiscType.fromLabel(currentDiscTypeString)
            if (type == currentDiscType)
                holder.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.blue_selectedColor))
            else
                holder.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))

            return view
        }

        override fun isEnabled(position: Int): Boolean = false
    }
}
