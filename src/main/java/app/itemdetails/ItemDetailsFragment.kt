package app.itemdetails

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.api.SyncManager
import app.calrolia.CalroLiaEditorFragment
import app.comments.CommentsFragment
import app.contribute.tvseries.ContributeTvSeriesFragment
import app.details.CommentsViewHolder
import app.details.CoversFlowViewHolder
import app.details.ReviewsHolder
import app.details.fields.FieldDescriptor
import app.fragments.IncorrectDataReporter
import app.itemdetails2.DiscLoadTask
import app.itemdetails2.ListLikeTask
import app.itemdetails2.MovieLoadTask
import app.itemdetails2.TvSeriesLoadTask
import app.ixlenia.IxleNiaFragment
import app.lists2.ConnectedListsFragment
import app.loan.LoanInfoEditorFragment
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.Country
import app.movies.CoverImage
import app.movies.CreditEntry
import app.movies.Disc2
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Language
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.PersonalData
import app.movies.TitleListItem
import app.movies.TvSeries
import app.params.ServerCommandClient
import app.profile.UserProfileFragment
import app.share.ShareHelper
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import contribute.ContributeDiscFragment
import contribute.movie.ContributeMovieFragment
import details.CollectionNumberInfo
import details.PersonalDataEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.adapteritemviewholders.ItemCollectionViewRowItemViewHolder
import download.DownloadManager
import pelvoria.PelvoRiaFragment
import reviews.ReviewsFragment
import ui.contribute.ContributeMovieCollectionFragment
import ui.dialogs.DialogHelper
import ui.posters.SelectPosterFragment
import settings.AppSettings
import java.lang.ref.WeakReference

/**
 * The item details screen: a pager of details pages, one for each item of the list it was opened
 * from (the collection, the movie collections, the lists, or the ids in its arguments), with the
 * toolbar actions of the current item.
 */
class ItemDetailsFragment : ScreenFragment(), CollectionHelper.ItemDetailsMenuListener,
    CoversFlowViewHolder.CoverClickListener, CommentsViewHolder.CommentsListener, ReviewsHolder.ReviewsListener,
    ItemCollectionViewRowItemViewHolder.ItemClickListener, ListLikeTask.ListLikeListener, ViewPager.OnPageChangeListener,
    app.api.SyncManager.SyncListener {

    /** Argument names; the constant names are the Bundle keys. */
    enum class ArgumentKey {
        InitialItemIdOnServer, InitialItemCursorPosition, InitialItemCollectionType, ItemsDataSource, ItemIdListSource,
        CollectionKind, ItemCountry, ItemLanguage, ForbidCollectionModifications, ItemIds, SeriesTitle
    }

    /** Keys of the result bundle handed back to the screen that opened the details. */
    enum class StateKey {
        WasSwiped, CurrentItemId, CurrentItemCursorPosition
    }

    /** Where the ids of the pager's pages come from. */
    enum class ItemIdsSource {
        SingleItemFromArguments, RegularCollectionData, MovieCollectionsData, ListsData, EpisodesData
    }

    private var pager: ViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var menuHelper: CollectionHelper? = null
    private val incorrectDataReporter = IncorrectDataReporter()

    private var initialItemId = ""
    private var initialPosition = 0
    private var itemIds = ArrayList<String>()
    private var itemIdsSource = ItemIdsSource.SingleItemFromArguments
    private var itemsDataSource = ConnectionType.DB
    private var itemCollectionType = ItemType.UNDEFINED
    private var itemCountry: Country = Country.UNDEFINED
    private var itemLanguage: Language = Language.UNDEFINED
    private var forbidCollectionModifications = false
    private var wasSwiped = false
    private var orderFieldsMode = false
    private var orderSectionsMode = false
    /** The item whose editor is open; the editor's answer is saved for it on return. */
    private var editedItemIds = ArrayList<String>()
    /** The watched events the watched editor opened with: a save adding one asks to share the viewing. */
    private var watchedBefore = listOf<CreditEntry>()

    override fun getTitleResId() = R.string.details

    override fun getScreen() = Screen.COLLECTION_ITEM_DETAILS

    /**
     * The item of the page shown now, once it has been loaded.
     */
    val currentItem: MediaItem?
        get() = pagerAdapter?.getItemInfo(pager?.currentItem)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
        app.api.SyncManager.addListener(this)
    }

    override fun onDestroy() {
        app.api.SyncManager.removeListener(this)
        super.onDestroy()
    }

    /** Personal data pushed and stored (a new collection number ...): the page shows it. */
    override fun onPersonalDataResult(result: app.api.SyncManager.PersonalDataResult, params: app.api.SyncManager.PersonalDataRequest) {
        activity?.runOnUiThread {
            pagerAdapter?.refreshDetails()
            // a watched event added here (stored, with no error) may be shared, as the collection's watched mark asks
            if (!isUnavailable && result.message == null && params.dataFields.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS) && params.personalData.calroLia.any { it !in watchedBefore })
                params.itemIds.singleOrNull()?.let { ShareHelper.promptShareViewing(activity as MainBaseActivity, it) }
        }
    }

    /** The add (Add in the toolbar) has ended: the page shown tells a refusal, and its Add shows the title added or still queued. */
    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
        activity?.runOnUiThread {
            if (isUnavailable) return@runOnUiThread
            result.message?.let { (activity as? MainBaseActivity)?.showErrorMessage(it) }
            currentItem?.let { menuHelper?.updateAddToCollectionItem(it) }
        }
    }

    private fun readArguments() {
        val args = arguments ?: Bundle()
        initialItemId = args.getString(ArgumentKey.InitialItemIdOnServer.name, "") ?: ""
        itemIdsSource = args.getSerializable(ArgumentKey.ItemIdListSource.name) as? ItemIdsSource ?: ItemIdsSource.SingleItemFromArguments
        itemsDataSource = args.getSerializable(ArgumentKey.ItemsDataSource.name) as? ConnectionType ?: ConnectionType.DB
        itemCollectionType = args.getSerializable(ArgumentKey.InitialItemCollectionType.name) as? ItemType ?: ItemType.UNDEFINED
        itemCountry = args.getSerializable(ArgumentKey.ItemCountry.name) as? Country ?: AppSettings.country
        itemLanguage = args.getSerializable(ArgumentKey.ItemLanguage.name) as? Language ?: AppSettings.language
        forbidCollectionModifications = args.getBoolean(ArgumentKey.ForbidCollectionModifications.name, false)
        @Suppress("UNCHECKED_CAST")
        itemIds = args.getSerializable(ArgumentKey.ItemIds.name) as? ArrayList<String> ?: arrayListOf(initialItemId)
        initialPosition = when (itemIdsSource) {
            ItemIdsSource.RegularCollectionData, ItemIdsSource.MovieCollectionsData ->
                args.getInt(ArgumentKey.InitialItemCursorPosition.name, 0)
            else -> itemIds.indexOf(initialItemId).coerceAtLeast(0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.item_details_fragment, container, false)
        pager = view.findViewById(R.id.item_details_pager)
        val editable = itemsDataSource == ConnectionType.DB && !forbidCollectionModifications
        // the pages load in the country and language the opener names; without them a stored item keeps its own
        val args = arguments ?: Bundle()
        pagerAdapter = ItemDetailsPagerAdapter(WeakReference(this), WeakReference(pager!!), itemIds, itemIdsSource, itemsDataSource,
            args.getSerializable(ArgumentKey.ItemCountry.name) as? Country ?: Country.UNDEFINED,
            args.getSerializable(ArgumentKey.ItemLanguage.name) as? Language ?: Language.UNDEFINED, itemCollectionType, 0, editable, editable, false, false,
            CoverImage.CoverSide.FRONT)
        pager?.adapter = pagerAdapter
        pager?.currentItem = initialPosition
        pager?.addOnPageChangeListener(this)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val activity = activity ?: return
        if (menuHelper == null) menuHelper = CollectionHelper(activity, this)
        menuHelper?.setMenu(menu)
        menuHelper?.rebuildMenu(currentItem, itemsDataSource, orderSectionsMode, orderFieldsMode)
        // A rebuilt menu starts with the friends' button off; the friends' status turns it on.
        currentItem?.let { menuHelper?.loadFriendCollections(it) }
    }

    fun refreshOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * The server id of the page shown now.
     */
    fun getSearchQuery(): String? {
        val position = pager?.currentItem ?: return initialItemId
        return pagerAdapter?.getItemInfo(position)?.idOnServer ?: if (position == initialPosition) initialItemId else null
    }

    fun onCurrentItemBound() {
        if (currentItem == null) return
        refreshOptionsMenu()
    }

    fun onItemBound() {
        refreshOptionsMenu()
    }

    /** The toolbar presenter of the pages; the title lists update their like state through it. */
    fun getPresenter(): ItemDetailsFragment = this

    fun updateViewsForItem(item: TitleListItem, showProgressBar: Boolean) {
        menuHelper?.updateLikeButton(item, showProgressBar)
    }

    /** True when the pager has a page before the one of this id. */
    fun isItemInCollection(itemId: String): Boolean =
        (pagerAdapter?.findPreviousIndex(itemId, pager?.currentItem ?: 0) ?: -1) >= 0

    /** True when the pager has a page after the one of this id. */
    fun isItemInPager(itemId: String): Boolean =
        (pagerAdapter?.findNextIndex(itemId, pager?.currentItem ?: 0) ?: -1) >= 0

    override fun getResultBundle(): Bundle {
        val state = Bundle()
        state.putBoolean(StateKey.WasSwiped.name, wasSwiped)
        state.putString(StateKey.CurrentItemId.name, getSearchQuery())
        val cursorBased = itemIdsSource == ItemIdsSource.RegularCollectionData || itemIdsSource == ItemIdsSource.MovieCollectionsData
        state.putInt(StateKey.CurrentItemCursorPosition.name, if (cursorBased) pager?.currentItem ?: -1 else -1)
        return state
    }

    /** Opens a screen. */
    private fun open(screen: Screen, args: Bundle) {
        (activity as? MainBaseActivity)?.openFragmentWithArgs(screen, args)
    }

    private fun detailsArgs(item: MediaItem): Bundle {
        val args = Bundle()
        args.putString(ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
        args.putSerializable(ArgumentKey.InitialItemCollectionType.name, item.itemType)
        args.putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
        args.putSerializable(ArgumentKey.ItemCountry.name, itemCountry)
        args.putSerializable(ArgumentKey.ItemLanguage.name, itemLanguage)
        return args
    }

    fun openCollectionItem(item: MovieCollectionItem) = open(Screen.COLLECTION_ITEM_DETAILS, detailsArgs(item))

    override fun onItemClicked(item: MediaItem) = open(Screen.COLLECTION_ITEM_DETAILS, detailsArgs(item))

    fun showConnectedLists(item: MediaItem) {
        val args = Bundle()
        args.putSerializable(ConnectedListsFragment.ArgumentKey.Mode.name, ConnectedListsFragment.ListMode.ConnectedLists)
        args.putString(ConnectedListsFragment.ArgumentKey.MovieId.name, item.idOnServer)
        args.putString(ConnectedListsFragment.ArgumentKey.MovieTitle.name, item.title)
        args.putInt(ConnectedListsFragment.ArgumentKey.ListsCount.name, item.rating)
        open(Screen.CONNECTED_LISTS, args)
    }

    override fun onCoverClick(item: MediaItem?) {
        val shown = item ?: return
        // a cover of the Movies section (a child of the shown item) opens that movie's details
        if (shown.idOnServer != currentItem?.idOnServer) return onItemClicked(shown)
        val args = Bundle()
        args.putString(PelvoRiaFragment.ArgumentKey.ItemIdOnServer.name, shown.idOnServer)
        args.putInt(PelvoRiaFragment.ArgumentKey.ItemCursorPosition.name, 0)
        args.putSerializable(PelvoRiaFragment.ArgumentKey.ItemType.name, shown.itemType)
        args.putSerializable(PelvoRiaFragment.ArgumentKey.CoverType.name, CoverImage.CoverSize.MEDIUM)
        args.putSerializable(PelvoRiaFragment.ArgumentKey.CoverSide.name, pagerAdapter?.getCurrentCoverRotation() ?: CoverImage.CoverSide.FRONT)
        args.putSerializable(PelvoRiaFragment.ArgumentKey.ItemIdsSource.name, PelvoRiaFragment.ItemIdsSource.SingleItemFromArguments)
        open(Screen.COVER_VIEWER, args)
    }

    /** The poster picker of movies, series and movie collections; discs have fixed covers. */
    fun openPosterSelection(item: MediaItem) {
        if (item.itemType != ItemType.MOVIE && item.itemType != ItemType.TV_SERIES && item.itemType != ItemType.MOVIE_COLLECTION) return
        val args = Bundle()
        args.putString(SelectPosterFragment.ArgumentKey.ItemIdOnServer.name, item.idOnServer)
        args.putSerializable(SelectPosterFragment.ArgumentKey.ItemCollectionType.name, item.itemType)
        args.putSerializable(SelectPosterFragment.ArgumentKey.ItemCountry.name, itemCountry)
        args.putSerializable(SelectPosterFragment.ArgumentKey.ItemLanguage.name, itemLanguage)
        args.putBoolean(SelectPosterFragment.ArgumentKey.ShowContributeButton.name, true)
        open(Screen.SELECT_POSTER, args)
    }

    /** A list's owner (its avatar and name) opens the owner's profile. */
    fun onOwnerClick(userId: String) = open(Screen.USER_PROFILE, Bundle().apply { putString(UserProfileFragment.UserArgument.USER_ID.name, userId) })

    /**
     * The button reading Play (DetailsViewHolder.bindTrailerButton) opens the remote control on the player, as the side menu's
     * Remote does; reading Trailer, the title's YouTube trailer (a disc's is its movie's) plays in the trailer player, as the
     * Trailers screens start it.
     */
    fun onTrailerClick(item: MediaItem, play: Boolean) {
        val trailer = (item as? Movie)?.youtubeTrailer ?: (item as? Disc2)?.coverPath
        if (play) (activity as? MainBaseActivity)?.openFragment(Screen.REMOTE)
        else if (!trailer.isNullOrEmpty()) startActivity(Intent(activity, YoutubeTrailerPlayerActivity::class.java).putExtra("YoutubeVideoId", trailer))
    }

    /** The backdrop picker of the header's backdrop, keyed as BackdropsFragment reads its arguments, with its Contribute as the poster picker's. */
    fun openBackdropSelection(item: MediaItem) {
        val args = Bundle()
        when (item.itemType) {
            ItemType.MOVIE -> args.putString("MOVIE_ITEM_ID", item.idOnServer)
            ItemType.TV_SERIES -> args.putString("SERIE_ITEM_ID", item.idOnServer)
            ItemType.MOVIE_COLLECTION -> args.putString("MOVIE_COLLECTION_ITEM_ID", item.idOnServer)
            else -> return
        }
        args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", true)
        args.putString("COUNTRY", itemCountry.mInnerName)
        args.putString("LANGUAGE", itemLanguage.mCode)
        open(Screen.SELECT_BACKDROP, args)
    }

    /** The connected items of a field row open the matching list screen. */
    fun onFieldClick(item: MediaItem, field: ItemDetailsField) {
        when (field) {
            ItemDetailsField.CONNECTED_EPISODES -> {
                val args = detailsArgs(item)
                args.putSerializable(ArgumentKey.ItemsDataSource.name, itemsDataSource)
                args.putString(ArgumentKey.SeriesTitle.name, (item as? TvSeries)?.sortTitle)
                open(Screen.SEASONS_AND_EPISODES_LIST, args)
            }
            ItemDetailsField.CONNECTED_DISC_TITLES, ItemDetailsField.CONNECTED_MOVIE_ITEM, ItemDetailsField.CONNECTED_TV_SERIES -> {
                val ids = ArrayList<String>()
                for (child in item.children) ids.add(child.idOnServer)
                // a disc's are its movies (its connected movie when it lists none) and the titles of its box set
                if (item is Disc2 && field == ItemDetailsField.CONNECTED_MOVIE_ITEM) {
                    ids.addAll(item.movies)
                    if (ids.isEmpty()) item.connectedMovieItemId?.let { ids.add(it) }
                }
                if (item is Disc2 && field == ItemDetailsField.CONNECTED_DISC_TITLES) for (entry in item.boxSetInfo.entries) ids.add(entry.idOnServer)
                // a disc's series, and a series' discs as the device stores them
                if (item is Disc2 && field == ItemDetailsField.CONNECTED_TV_SERIES) item.connectedSerieItemId?.let { ids.add(it) }
                if (item is TvSeries && field == ItemDetailsField.CONNECTED_DISC_TITLES) ids.addAll(ItemDatabase.getDiscIdsForSeries(item.idOnServer))
                val args = Bundle()
                args.putSerializable(IxleNiaFragment.FragmentArgument.ChildrenItemIds.name, ids)
                args.putSerializable(IxleNiaFragment.FragmentArgument.CollectionItemsType.name, when (field) {
                    ItemDetailsField.CONNECTED_DISC_TITLES -> ItemType.DISC
                    ItemDetailsField.CONNECTED_TV_SERIES -> ItemType.TV_SERIES
                    else -> ItemType.MOVIE
                })
                open(Screen.CONNECTED_ITEMS, args)
            }
            // The page is loaded again in the chosen language or country (ItemDetailsLoadTask changes it online first).
            ItemDetailsField.SETTINGS_LANGUAGE -> DialogHelper.showLanguageFilterDropDown(activity, itemLanguage, false) { language ->
                pagerAdapter?.getViewAt(pager?.currentItem)?.setItemLanguage(language)
            }
            ItemDetailsField.SETTINGS_COUNTRY_NAME -> DialogHelper.showCountryParentalDropDown(activity, itemCountry, false) { country ->
                pagerAdapter?.getViewAt(pager?.currentItem)?.setItemCountry(country)
            }
            ItemDetailsField.PERSONAL_COLLECTION_NUMBER -> {
                val number = item.crew.collectionNumber
                val mode = if (number == -1) CollectionNumberInfo.CollectionNumberMode.NOT_SET else CollectionNumberInfo.CollectionNumberMode.SET
                DialogHelper.showCollectionNumberDialog(activity, true, CollectionNumberInfo.CollectionNumberValue(mode, number), false,
                    CollectionPickListener(number, this))
            }
            else -> {}
        }
    }

    fun onRowClick(item: MediaItem, row: FieldDescriptor) = onFieldClick(item, row.fieldType)

    fun onAddMissingData(item: MediaItem) = incorrectDataReporter.checkAndReport(this, item)

    fun onReportIncorrectData(item: MediaItem) = incorrectDataReporter.reportIncorrectData(this, item)

    override fun onShowAllComments() {
        val args = Bundle()
        args.putString(CommentsFragment.ArgumentKey.ItemIdOnServer.name, getSearchQuery())
        open(Screen.COMMENTS, args)
    }

    override fun onShowAllReviews() {
        val args = Bundle()
        args.putString(ReviewsFragment.ArgumentKey.ItemIdOnServer.name, getSearchQuery())
        open(Screen.REVIEWS, args)
    }

    /* <CollectionHelper.ItemDetailsMenuListener> */

    /** The watched state is the item's list of watched events, edited on its own screen. */
    override fun onWatchedToggle() {
        val item = currentItem ?: return
        editedItemIds = arrayListOf(item.idOnServer)
        watchedBefore = ArrayList(item.crew.calroLia)
        val args = Bundle()
        args.putSerializable(CalroLiaEditorFragment.ArgumentKey.CalroLia.name, item.crew.calroLia)
        open(Screen.WATCHED_EVENTS_EDITOR, args)
    }

    /** A lent item asks whether it came back, as the collection's "lent/returned" does; any other is lent on the editor. */
    override fun onLoan() {
        val item = currentItem ?: return
        editedItemIds = arrayListOf(item.idOnServer)
        if (!item.crew.loan.isLent) return open(Screen.LOAN_INFO_EDITOR, Bundle())
        android.app.AlertDialog.Builder(activity).setTitle(R.string.ask_lent_returned).setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) { _, _ -> saveForEditedItems(PersonalData(), arrayListOf(ItemField.LENT_TO, ItemField.LENT_DUE)) }.show()
    }

    override fun onLike() {
        val item = currentItem as? TitleListItem ?: return
        menuHelper?.updateLikeButton(item, true)
        ListLikeTask(WeakReference(this), item, !item.excludedFromSync).execute()
    }

    override fun onListLikeSet(errorMessage: String?, item: MediaItem) {
        if (errorMessage != null) (activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        menuHelper?.updateLikeButton(item, false)
    }

    /** A private title is loaded whole for editing, then contributed to the service on its own screen. */
    override fun onContribute() {
        when (val item = currentItem ?: return) {
            is Disc2 -> DiscLoadTask(item.idOnServer, WeakReference(contributeLoader)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            is Movie -> MovieLoadTask(item.idOnServer, itemCountry, itemLanguage, WeakReference(contributeLoader)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            is TvSeries -> TvSeriesLoadTask(item.idOnServer, itemCountry, itemLanguage, WeakReference(contributeLoader)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            // a movie collection is at hand already: no load, no wait dialog
            is MovieCollectionItem -> return open(Screen.CONTRIBUTE_MOVIECOLLECTION_TITLE,
                Bundle().apply { putSerializable(ContributeMovieCollectionFragment.ArgumentKey.MovieCollection.name, item) })
            else -> return
        }
        (activity as? MainBaseActivity)?.showWaitDialog()
    }

    /** Opens the contribution screen of the title the load task delivered. */
    private val contributeLoader = object : DiscLoadTask.DiscLoadListener, MovieLoadTask.MovieLoadListener, TvSeriesLoadTask.TvSeriesLoadListener {
        override fun onDiscLoaded(errorMessage: String?, disc: Disc2?) =
            onTitleLoaded(errorMessage, disc, Screen.CONTRIBUTE_DISC_TITLE, ContributeDiscFragment.ArgumentKey.Disc.name)

        override fun onMovieLoaded(errorMessage: String?, movie: Movie?) =
            onTitleLoaded(errorMessage, movie, Screen.CONTRIBUTE_MOVIE_TITLE, ContributeMovieFragment.Argument.Movie.name)

        override fun onTvSeriesLoaded(errorMessage: String?, tvSeries: TvSeries?) =
            onTitleLoaded(errorMessage, tvSeries, Screen.CONTRIBUTE_TVSERIES_TITLE, ContributeTvSeriesFragment.ArgumentKey.TVSeries.name)
    }

    private fun onTitleLoaded(errorMessage: String?, title: MediaItem?, screen: Screen, key: String) {
        val mainActivity = activity as? MainBaseActivity ?: return
        mainActivity.dismissProgressDialog()
        if (title == null) return mainActivity.showErrorMessage(errorMessage)
        open(screen, Bundle().apply { putSerializable(key, title) })
    }

    override fun onEdit() {
        val item = currentItem ?: return
        editedItemIds = arrayListOf(item.idOnServer)
        val args = Bundle()
        args.putSerializable("ItemIds", editedItemIds)
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CHANGING_ITEMS)
        args.putSerializable("CollectionItemTypes", arrayListOf(item.itemType))
        open(Screen.PERSONAL_DATA_EDITOR, args)
    }

    override fun onResume() {
        super.onResume()
        takeEditorResult()
    }

    /** The answer of the personal-data, loan or watched editor opened here is saved for its item, as the collection saves them. */
    private fun takeEditorResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        val data = PersonalData()
        val fields = ArrayList<ItemField>()
        if (mainActivity.hasPendingFragment(Screen.PERSONAL_DATA_EDITOR)) {
            val changed = mainActivity.takePendingBundle()?.getString("ChangedFieldsString") ?: return
            val values = CollectionNumberInfo.parseChangedValues(changed)
            return saveForEditedItems(CollectionNumberInfo.buildPersonalData(values), CollectionNumberInfo.buildChangedFields(values))
        } else if (mainActivity.hasPendingFragment(Screen.LOAN_INFO_EDITOR)) {
            val result = mainActivity.takePendingBundle() ?: return
            if (result.getBoolean(LoanInfoEditorFragment.LoanExtra.Cancelled.name, false)) return
            data.loanInfo.lentTo = result.getString(LoanInfoEditorFragment.LoanExtra.LentTo.name)
            data.loanInfo.lentDue = result.getLong(LoanInfoEditorFragment.LoanExtra.LentDue.name)
            fields.addAll(listOf(ItemField.LENT_TO, ItemField.LENT_DUE))
        } else if (mainActivity.hasPendingFragment(Screen.WATCHED_EVENTS_EDITOR)) {
            val result = mainActivity.takePendingBundle() ?: return
            if (result.getBoolean(CalroLiaEditorFragment.ResultKey.Cancelled.name, false)) return
            @Suppress("UNCHECKED_CAST")
            data.calroLia.addAll(result.getSerializable(CalroLiaEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<CreditEntry>)
            fields.add(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
        } else return
        saveForEditedItems(data, fields)
    }

    private fun saveForEditedItems(data: PersonalData, fields: ArrayList<ItemField>) {
        if (editedItemIds.isNotEmpty()) SyncManager.startPersonalDataSync(SyncManager.PersonalDataRequest(ArrayList(editedItemIds), data, fields))
    }

    /** The item leaves the online collection and the device, as a deletion from the collection does. */
    override fun onDelete() {
        val item = currentItem ?: return
        val request = app.api.SyncManager.DownloadRequest()
        request.itemIds.add(item.idOnServer)
        app.api.SyncManager.startDownloadTask(request)
        activity?.onBackPressed()
    }

    /** A list is shared as the grid of its covers, any other title as its cover image. */
    override fun onShare() {
        val mainActivity = activity as? MainBaseActivity ?: return
        when (val item = currentItem ?: return) {
            is TitleListItem -> ShareHelper.loadCollectionList(mainActivity, item)
            else -> ShareHelper.shareItem(mainActivity, item.idOnServer)
        }
    }

    /** The home server queues the disc's copy on its video converter; a job already there is overwritten once confirmed. */
    override fun onConvert() {
        val item = currentItem ?: return
        convert(item.idOnServer, false)
    }

    private fun convert(itemId: String, overwrite: Boolean) {
        (activity as? MainBaseActivity)?.showWaitDialog()
        ServerCommandClient(converterListener).sendOverwriteCommand(itemId, ServerCommandClient.ServerCommand.CommandMovieAlvaToAddItemToConverter, overwrite, converterListener)
    }

    private val converterListener = object : ServerCommandClient.CommandListener, ServerCommandClient.ErrorListener {
        override fun onCommandResult(command: ServerCommandClient.ServerCommand, result: ArrayList<*>?, state: ServerCommandClient.ConnectionState, errorMessage: String?) {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
        }

        override fun showErrorDialog(errorMessage: String) {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
            (activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        }

        override fun showOverwritePrompt(isOverWritePossible: Boolean, message: String, itemId: String) {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
            if (isOverWritePossible) android.app.AlertDialog.Builder(activity).setMessage(message).setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> convert(itemId, true) }.show()
        }
    }

    /** The disc's movie file is fetched from the home server; the downloads screen shows its progress. */
    override fun onDownload() {
        val item = currentItem ?: return
        DownloadManager.getInstance().enqueue(activity, item.idOnServer, "1")
        open(Screen.DOWNLOADS, Bundle())
    }

    /** Configure: the first press reorders the fields, the "done" of the fields the sections. */
    override fun onConfigure() {
        orderFieldsMode = true
        pagerAdapter?.stopCurrentItem()
        refreshOptionsMenu()
    }

    override fun onAddToCollection() {
        val item = currentItem ?: return
        app.database.ItemDatabase.enqueueItems(arrayListOf(item), null, itemCountry, itemLanguage, arguments?.getString(ArgumentKey.SeriesTitle.name))?.let { (activity as? MainBaseActivity)?.showErrorMessage(it) }
        app.api.SyncManager.startAddItems(app.api.SyncManager.AddItemsRequest(item.idOnServer))
        menuHelper?.updateAddToCollectionItem(item)
    }

    override fun onFriendsCollectionsChanged(friendCollections: ArrayList<*>?) {
        val args = Bundle()
        args.putSerializable("STATUSES", friendCollections ?: ArrayList<Any>())
        open(Screen.IN_FRIENDS_COLLECTIONS, args)
    }

    override fun onFieldsOrderDone() {
        orderFieldsMode = false
        pagerAdapter?.pauseCurrentItem()
        orderSectionsMode = true
        pagerAdapter?.releaseCurrentItem()
        refreshOptionsMenu()
    }

    override fun onSectionsOrderDone() {
        orderSectionsMode = false
        pagerAdapter?.resumeCurrentItem()
        refreshOptionsMenu()
    }

    /* </CollectionHelper.ItemDetailsMenuListener> */

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        wasSwiped = true
        refreshOptionsMenu()
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
