/*
 * Lists movie collections for discovery and lets the user pick some to add. onCreateView binds the
 * views and, when no load is under way, starts a CollectionsLoadTask that holds the fragment only
 * weakly. reloadCollections then shows the collections through a new MovieCollectionsListAdapter.
 * Selection changes come back through SelectionListener and drive the add panel. The add button
 * queues the selected items and starts a sync, and SyncManager callbacks redraw the rows once an
 * add ends.
 */
package app.discover

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.collection2.MovieGroup
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import app.movies.ConnectionType
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.MovieCollectionItem
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import ui.collections.CollectionsLoadTask
import java.lang.ref.WeakReference

/**
 * Discover movie collections (Screen DISCOVER_MOVIE_COLLECTIONS, from the movie-collections
 * button): CollectionsLoadTask fetches the collections the server suggests for the user, the
 * adapter marks those already owned, and the selected ones are queued for adding like search
 * results are.
 */
class DiscoverMovieCollectionsFragment : ScreenFragment(), MovieCollectionsListAdapter.SelectionListener, SyncManager.SyncListener {

    /**
     * Read by reloadCollections; the adapter gets a copy, so later changes here reach the rows
     * only when reloadCollections runs again.
     */
    val collections = ArrayList<MovieCollectionItem>()
    var collectionsContainer: RelativeLayout? = null
    var recyclerView: RecyclerView? = null
    var emptyPlaceholder: TextView? = null
    var loadingPlaceholder: ProgressBar? = null
    private var selectionPanel: LinearLayout? = null
    private var addButton: Button? = null
    /**
     * Set while a load is under way or when handed in through setLoadTask; onCreateView starts a
     * new load only when this is null, so a recreated view does not fire a second request.
     */
    private var loadTask: CollectionsLoadTask? = null

    override fun getScreen() = NavigationHelper.Screen.DISCOVER_MOVIE_COLLECTIONS

    override fun getTitleResId() = R.string.discover_movie_collections

    internal fun setLoadTask(task: CollectionsLoadTask?) {
        loadTask = task
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.discover_movie_collections_fragment, container, false)
        collectionsContainer = view.findViewById(R.id.collections_container)
        recyclerView = view.findViewById(R.id.collections_list)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        selectionPanel = view.findViewById(R.id.buttons_for_selection_panel)
        addButton = view.findViewById(R.id.add_button)
        addButton?.setOnClickListener { addSelected() }
        if (loadTask == null) {
            loadTask = CollectionsLoadTask(WeakReference(this))
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        // Paired with removeListener in onDestroy; while registered, onItemsAdded redraws the
        // rows.
        SyncManager.addListener(this)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        SyncManager.removeListener(this)
        (recyclerView?.adapter as? MovieCollectionsListAdapter)?.recycleBitmaps()
    }

    /** Shows the loaded collections, or the empty placeholder when there are none. */
    fun reloadCollections() {
        if (collections.isEmpty()) {
            showEmptyState()
            return
        }
        // A new adapter each time, so a selection held by the previous adapter is not carried
        // over; the weak reference keeps the adapter from holding the fragment alive.
        recyclerView?.adapter = MovieCollectionsListAdapter(ArrayList(collections), WeakReference(this))
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recyclerView?.visibility = View.VISIBLE
        loadingPlaceholder?.visibility = View.GONE
        emptyPlaceholder?.visibility = View.GONE
        updateAddButton()
    }

    fun showEmptyState() {
        recyclerView?.visibility = View.GONE
        loadingPlaceholder?.visibility = View.GONE
        emptyPlaceholder?.visibility = View.VISIBLE
        // The add panel is hidden too, since there is nothing to select.
        selectionPanel?.visibility = View.GONE
    }

    override fun onSelectionChanged(item: MovieCollectionItem) {
        updateAddButton()
    }

    /** An add that ended redraws the rows, as SearchListFragment does: added collections read Owned. */
    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
        // isUnavailable is checked inside the posted block, so rows are not touched if the
        // fragment is gone by the time the block runs.
        activity?.runOnUiThread { if (!isUnavailable) (recyclerView?.adapter as? MovieCollectionsListAdapter)?.markAllForRefresh() }
    }

    /** Owned collections open from the database, the others from the server. */
    override fun onItemClicked(item: MovieCollectionItem) {
        val args = Bundle()
        args.putString(ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
        // isHidden picks the local database as the source; otherwise the details screen loads from
        // the server and is given the item type plus the app's country and language settings.
        if (item.isHidden) {
            args.putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        } else {
            args.putSerializable(ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE_COLLECTION)
            args.putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
            args.putSerializable(ArgumentKey.ItemCountry.name, AppSettings.settingsCountry)
            args.putSerializable(ArgumentKey.ItemLanguage.name, AppSettings.settingsLanguage)
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
    }

    private fun updateAddButton() {
        // The count is zero when there is no adapter yet, for example before the load ends; with
        // three rows selected the button reads the add string followed by " (3)" and the panel is
        // shown.
        val count = (recyclerView?.adapter as? MovieCollectionsListAdapter)?.getSelectedMovies()?.size ?: 0
        selectionPanel?.visibility = if (count == 0) View.GONE else View.VISIBLE
        addButton?.text = getString(R.string.add) + " (" + count + ")"
    }

    /** Queues the selected collections with the default personal data, as SearchListFragment does. */
    private fun addSelected() {
        val adapter = recyclerView?.adapter as? MovieCollectionsListAdapter ?: return
        // Copied, so clearing the selection below does not change the list being queued.
        val items = ArrayList<MediaItem>(adapter.getSelectedMovies())
        if (items.isEmpty()) return
        // Each selected item is cast to MovieCollectionItem and takes the current country and
        // language settings before it is queued.
        for (item in items) {
            (item as MovieCollectionItem).country = AppSettings.settingsCountry
            item.language = AppSettings.settingsLanguage
        }
        val settings = AppSettings.defaultPersonalDataFor(ItemType.MOVIE_COLLECTION)
        // Items added here go to the owned-for-keeps group with collection number -1 instead of
        // the defaults.
        settings.group = MovieGroup.OWNED_FOR_KEEPS
        settings.collectionNumber = -1
        // A non-null result is an error message: it is shown and the method stops, leaving the
        // selection in place.
        ItemDatabase.enqueueItems(items, settings, AppSettings.settingsCountry, AppSettings.settingsLanguage)?.let { (activity as? MainBaseActivity)?.showErrorMessage(it); return }
        // Only the first item's id is passed to the sync request.
        SyncManager.startAddItems(SyncManager.AddItemsRequest(items[0].idOnServer))
        // After queueing, the selection is cleared, every row is redrawn, and updateAddButton
        // recounts the cleared selection.
        adapter.deselectAll()
        adapter.markAllForRefresh()
        updateAddButton()
    }
}
