/*
 * Shows a series' or disc's seasons and episodes in one RecyclerView whose contents come from a
 * background SeriesItemsLoader; a result reaches showItemsData, which swaps in a new adapter and
 * updates the empty state, the title and the All menu item. load() records the mode and season
 * filter it was asked for in forceMode and seasons, so view recreation, back and sync callbacks
 * can repeat the same request. Row clicks either reload with a new mode or open an episode's
 * details, and the add and watched buttons start SyncManager work whose results come back through
 * a listener registered only while the fragment is resumed.
 */
package app.obvaren

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.episodes.CreateEpisodeFragment
import app.itemdetails.ItemDetailsFragment
import app.movies.ConnectionType
import app.movies.CreditEntry
import app.movies.Country
import app.movies.ItemField
import app.movies.Language
import app.movies.Disc2
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.PersonalData
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.obvaren.SeasonsEpisodesAdapter.ContentType
import app.obvaren.SeasonsEpisodesAdapter.Item
import app.obvaren.SeasonsEpisodesAdapter.ListData
import app.series.SeriesItemsLoader
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.obvaren.SeasonsAndEpisodesListLayoutManager
import java.lang.ref.WeakReference

/**
 * The seasons and episodes of a TV series (or of a disc of a series): seasons first when there
 * are many episodes; a season opens its episodes, an episode its details.
 */
class ObvaRenListFragment : ScreenFragment() {

    /**
     * While this is set, load() ignores calls and onBackPressed() declines.
     */
    var itemsLoadTask: SeriesItemsLoader? = null
    var emptyPlaceholder: TextView? = null
    var episodesList: RecyclerView? = null
    var loadingProgressBar: ProgressBar? = null
    /**
     * Kept so showItemsData can show All only while seasons are listed; null until the menu is
     * created.
     */
    var showAllMenuItem: MenuItem? = null

    private var item: MediaItem? = null
    private var itemDataSource = ConnectionType.DB
    /**
     * Mode of the last accepted load() call; UNDEFINED until a season or All is chosen.
     */
    private var forceMode = ContentType.UNDEFINED
    /**
     * Season numbers the last load was limited to; null means no limit.
     */
    private var seasons: ArrayList<Int>? = null
    /**
     * The last result given to showItemsData. While it is null, the title reads seasons and All
     * stays hidden.
     */
    private var itemsData: ListData? = null
    private var country: Country? = null
    private var language: Language? = null

    /** Headed by what the list shows: its seasons, or the episodes of a season or of all. */
    override fun getTitleResId() = if (itemsData?.type == ContentType.EPISODES) R.string.episodes else R.string.seasons

    override fun getScreen() = Screen.SEASONS_AND_EPISODES_LIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Missing arguments fall back to an empty id, the database source and a TvSeries.
        val args = arguments ?: Bundle()
        val id = args.getString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, "") ?: ""
        itemDataSource = args.getSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name) as? ConnectionType ?: ConnectionType.DB
        // Only a DISC collection type makes a Disc2; any other or missing type makes a TvSeries
        // with the same id.
        item = if (args.getSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name) == ItemType.DISC) Disc2(id) else TvSeries(id)
        country = args.getSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name) as? Country
        language = args.getSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name) as? Language
        // Only a series from the database loads its IS_PERSONAL field, and it does so in onCreate,
        // before onCreateOptionsMenu tests isPrivate.
        if (itemDataSource == ConnectionType.DB && item is TvSeries) item?.loadField(ItemField.IS_PERSONAL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.seasons_and_episodes_list_fragment, container, false)
        episodesList = view.findViewById(R.id.seasons_and_episodes_list)
        loadingProgressBar = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        episodesList?.layoutManager = SeasonsAndEpisodesListLayoutManager(context, 1)
        // on the way back from an episode, the list it was opened from
        load(forceMode, seasons)
        return view
    }

    private fun load(mode: ContentType, allowedIds: ArrayList<Int>? = null) {
        // With no item there is nothing to load. A call made while a load runs is dropped together
        // with its mode and seasons, so forceMode keeps its old value.
        val shown = item ?: return
        if (itemsLoadTask != null) return
        forceMode = mode
        // Stored before the task starts, so back, sync reloads and view recreation repeat this
        // request.
        seasons = allowedIds
        // A disc from the database reads its own data here, on the calling thread, before the
        // loader gets it.
        if (itemDataSource == ConnectionType.DB && shown is Disc2) shown.loadFromDatabase()
        // The loader holds the fragment only through a WeakReference, so a running load does not
        // keep a closed screen alive.
        itemsLoadTask = SeriesItemsLoader(WeakReference(this), shown, allowedIds, itemDataSource, false, mode)
        itemsLoadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** Back (and the toolbar's arrow) from a season's or all episodes brings the seasons back, once. */
    override fun onBackPressed(): Boolean {
        // Example: after All, forceMode is EPISODES and back reloads the seasons. That load sets
        // forceMode to UNDEFINED, so the next back returns false.
        if (forceMode != ContentType.EPISODES || itemsLoadTask != null) return false
        load(ContentType.UNDEFINED)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu first means only this screen's items remain, even when the menu is
        // built again.
        menu.clear()
        showAllMenuItem = menu.add(Menu.NONE, R.id.menu_item, Menu.NONE, R.string.all)
        showAllMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        showAllMenuItem?.setOnMenuItemClickListener { load(ContentType.EPISODES); true }
        // Before the first result itemsData is null, so All starts hidden; showItemsData updates
        // it later.
        showAllMenuItem?.isVisible = itemsData?.type == ContentType.SEASONS
        // a series the user created gets its episodes here
        if (itemDataSource == ConnectionType.DB && item is TvSeries && item?.isPrivate == true) {
            menu.add(Menu.NONE, R.id.action_bar_btn_create, Menu.NONE, R.string.create_episode)
                .setOnMenuItemClickListener { createEpisode(); true }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    /** The new episode follows the last episode of the last season (the loader counts them). */
    private fun createEpisode() {
        val args = Bundle()
        args.putString(CreateEpisodeFragment.ArgumentKey.TvSerieItemId.name, item?.idOnServer)
        // A season number that is 0, negative or unknown becomes 1; an unknown episode number
        // becomes 0.
        args.putInt(CreateEpisodeFragment.ArgumentKey.LastSeasonNumber.name, itemsData?.seasonNumber?.takeIf { it > 0 } ?: 1)
        args.putInt(CreateEpisodeFragment.ArgumentKey.LastEpisodeInLastSeasonNumber.name, itemsData?.episodeNumber ?: 0)
        args.putSerializable(CreateEpisodeFragment.ArgumentKey.Country.name, country)
        args.putSerializable(CreateEpisodeFragment.ArgumentKey.Language.name, language)
        (activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.CREATE_EPISODE, args)
    }

    fun showItemsData(itemsData: ListData) {
        this.itemsData = itemsData
        loadingProgressBar?.visibility = View.GONE
        val empty = itemsData.items.isEmpty()
        emptyPlaceholder?.visibility = if (empty) View.VISIBLE else View.GONE
        episodesList?.visibility = if (empty) View.GONE else View.VISIBLE
        showAllMenuItem?.isVisible = itemsData.type == ContentType.SEASONS
        (activity as? MainBaseActivity)?.supportActionBar?.setTitle(getTitleResId())
        // Each result gets a new adapter. The three buttons carry their episode in the view tag,
        // so a button whose tag is not a TvSeriesEpisode does nothing.
        episodesList?.adapter = SeasonsEpisodesAdapter(itemsData, itemDataSource, View.OnClickListener { onItemClick(it, itemsData) },
            View.OnClickListener { v -> (v.tag as? TvSeriesEpisode)?.let { addEpisode(it) } },
            View.OnClickListener { v -> (v.tag as? TvSeriesEpisode)?.let { setWatched(it, true) } },
            View.OnClickListener { v -> (v.tag as? TvSeriesEpisode)?.let { setWatched(it, false) } })
    }

    /** An episode's add button adds it to the collection, as the details' add button does. */
    private fun addEpisode(episode: TvSeriesEpisode) {
        // A non-null return from enqueueItems is an error message: it is shown and no sync starts.
        ItemDatabase.enqueueItems(arrayListOf(episode), null, country, language)?.let { (activity as? MainBaseActivity)?.showErrorMessage(it); return }
        SyncManager.startAddItems(SyncManager.AddItemsRequest(episode.idOnServer))
        // Rows are redrawn at once, before the sync reports back.
        episodesList?.adapter?.notifyDataSetChanged()
    }

    /** Watched records a "watched by me" event today, as the collection's quick watched does; not watched clears its events. */
    private fun setWatched(episode: TvSeriesEpisode, watched: Boolean) {
        val personalData = PersonalData()
        // A watched request carries one entry stamped with the start of today, and a not-watched
        // request carries none.
        if (watched) personalData.calroLia.add(CreditEntry(MediaUtils.getTodayStartMillis(), getString(R.string.watched_by_me)))
        val request = SyncManager.PersonalDataRequest(arrayListOf(episode.idOnServer), personalData, arrayListOf(ItemField.DUMMY_FIELD_WATCHED_EVENTS))
        // completed mirrors the button: true for watched, false for not watched.
        request.completed = watched
        SyncManager.startPersonalDataSync(request)
        episodesList?.adapter?.notifyDataSetChanged()
    }

    /** Held here: SyncManager keeps its listeners weakly. An added or removed episode reloads the list, a watched change the episode's events. */
    private val syncListener = object : SyncManager.SyncListener {
        override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
            // Runs on the UI thread and only while the fragment is available, reloading with the
            // mode and seasons last asked for; onMessage does the same.
            activity?.runOnUiThread { if (!isUnavailable) load(forceMode, seasons) }
        }

        override fun onMessage(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {
            activity?.runOnUiThread { if (!isUnavailable) load(forceMode, seasons) }
        }

        override fun onPersonalDataResult(result: SyncManager.PersonalDataResult, params: SyncManager.PersonalDataRequest) {
            activity?.runOnUiThread {
                // Before the first result there is no adapter, so nothing is updated.
                val adapter = episodesList?.adapter as? SeasonsEpisodesAdapter ?: return@runOnUiThread
                // Example: the request named ids a and c and the list shows episodes a, b and c,
                // so the adapter gets [a, c]. Ids not in the current list are skipped.
                val episodes = itemsData?.items.orEmpty().filterIsInstance<Item.EpisodeItem>().map { it.getEpisode() }
                adapter.setEpisodeIds(ArrayList(episodes.filter { params.itemIds.contains(it.idOnServer) }))
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Listening lasts from resume to pause; onPause removes the same object.
        SyncManager.addListener(syncListener)
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(syncListener)
    }

    /**
     * A season opens its episodes, all seasons all; an episode opens its details, paged through
     * the episodes of the list.
     */
    private fun onItemClick(view: View, itemsData: ListData) {
        // The row's tag picks the action. An episode opens its details, a season lists its own
        // episodes, and any other tag lists every episode unfiltered.
        when (val clicked = view.tag) {
            is Item.EpisodeItem -> {
                // ids holds every episode of every season first, then the list's episodes that are
                // not already in it, in order. Example: seasons hold e1 and e2 and the list holds
                // e2 and e3, giving e1, e2, e3.
                val ids = ArrayList<String>()
                for (season in itemsData.seasons) for (episode in season.episodes) ids.add(episode.idOnServer)
                for (listItem in itemsData.items) if (listItem is Item.EpisodeItem && !ids.contains(listItem.getEpisode().idOnServer)) ids.add(listItem.getEpisode().idOnServer)
                val episode: TvSeriesEpisode = clicked.getEpisode()
                val args = Bundle()
                args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, episode.idOnServer)
                args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.TV_SERIES_EPISODE)
                args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, itemDataSource)
                args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemIdListSource.name, ItemDetailsFragment.ItemIdsSource.EpisodesData)
                args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemIds.name, ids)
                // The series title is passed on from this screen's own arguments, and it is null
                // when they had none.
                args.putString(ItemDetailsFragment.ArgumentKey.SeriesTitle.name, arguments?.getString(ItemDetailsFragment.ArgumentKey.SeriesTitle.name))
                (activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, args)
            }
            is Item.SeasonItem -> load(ContentType.EPISODES, arrayListOf(clicked.getSeason().number))
            else -> load(ContentType.EPISODES)
        }
    }
}
