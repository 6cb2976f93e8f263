/*
 * Shows a scrolling page of lists: either one user's lists or the lists that contain one title, as
 * chosen by the Mode argument. onCreate reads the arguments first, because onCreateView builds the
 * title and adapter from mode, movieId and username. Each new view resets the shared paging state
 * in collectionSettings before wiring the RecyclerView, a FabScrollListener that drives paging,
 * and one-shot scroll restoration.
 */
package app.lists2

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.ItemType
import app.profile.UserProfileFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.connectedlists.ConnectedListsLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import settings.AppSettings

class ConnectedListsFragment : ScreenFragment(), CollectionDetailAdapter.ItemListener, RecyclerViewFastScroller.HandleStateListener {

    /**
     * These constant names are the Bundle keys read in readArguments. Callers must store Mode as a
     * ListMode serializable, or the fragment falls back to ConnectedLists.
     */
    enum class ArgumentKey {
        Mode,
        Username,
        MovieId,
        MovieTitle,
        ListsCount
    }

    /**
     * Picks the title string and which of username or movieId readArguments fills. The adapter
     * receives both, with the other one left null.
     */
    enum class ListMode {
        UserLists,
        ConnectedLists
    }

    private var recyclerView: RecyclerView? = null
    private var fastScroller: RecyclerViewFastScroller? = null
    private var fabScrollListener: FabScrollListener? = null
    private var emptyPlaceholder: TextView? = null
    private var loadingPlaceholder: ProgressBar? = null
    private var titleView: TextView? = null
    private var movieId: String? = null
    private var movieTitle: String? = null
    private var listsCount: Int = 0
    private var scrollToItemId: String? = null
    /**
     * Holds an adapter position and an extra pixel offset. For example, (5, 120) scrolls to item 5
     * and then 120 px further. applyScrollBy clears it after one use.
     */
    private var scrollOffset: Pair<Int, Int>? = null
    private var username: String? = null
    private var mode: ListMode = ListMode.ConnectedLists

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.connected_lists_fragment, container, false)
        bindViews(view)
        // each view made, on opening and again on Back, pages its own title's or user's lists from the first one
        ItemDatabase.collectionSettings?.apply { limit = 0; index = 0; addedIds.clear(); connectedListsDataCache.clear() }
        setupViews()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.CONNECTED_LISTS

    override fun getTitleResId(): Int = R.string.empty_string

    /**
     * Maps an id to its index in collectionSettings.addedIds. A null id or an empty addedIds gives
     * 0, and an id in third place gives 2.
     */
    private fun findListIndex(itemId: String?): Int {
        return if (itemId != null) {
            val listCount = ItemDatabase.instance.collectionSettings?.addedIds?.size ?: 0
            if (listCount > 0) {
                ItemDatabase.instance.collectionSettings?.addedIds?.indexOf(itemId) ?: 0
            }
            else {
                0
            }
        }
        else {
            0
        }
    }

    private fun setupViews() {
        when (mode) {
            ListMode.UserLists -> {
                titleView?.text = String.format(getString(R.string.X_user_lists), username)
            }
            ListMode.ConnectedLists -> {
                titleView?.text = String.format(getString(R.string.lists_with_X), movieTitle)
            }
        }
        val colorSettings = ItemDatabase.instance.collectionSettings
        if (colorSettings != null) {
            recyclerView?.apply {
                val detailAdapter = CollectionDetailAdapter(requireContext(), mode, movieId, username, colorSettings, WeakReference(this@ConnectedListsFragment))
                layoutManager = ConnectedListsLayoutManager(this@ConnectedListsFragment.context, RecyclerView.VERTICAL)
                (adapter as? CollectionDetailAdapter)?.cancelLoads()
                adapter = detailAdapter
                requireContext().apply {
                    // The null callback means this listener never touches floating buttons. Here
                    // it only pauses and resumes loading, and asks the adapter for the next page
                    // at the bottom.
                    val fabScrollListener = FabScrollListener(this, resources.getDimensionPixelOffset(R.dimen.fab_scroll_threshold), null)
                    this@ConnectedListsFragment.fabScrollListener = fabScrollListener
                    recyclerView?.addOnScrollListener(fabScrollListener)
                }
            }
        }
        // Both scroll paths are posted so they run after the new adapter has laid out its first
        // items. A pending item target takes precedence over a saved offset.
        if (scrollToItemId != null) {
            recyclerView?.post { scrollToItem() }
        }
        else {
            restoreScrollPosition()
        }
        refreshLists()
        // Posted so that computeVerticalScrollRange sees laid-out content rather than an empty
        // view.
        recyclerView?.post { updateScrollbarVisibility() }
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.connected_lists_list)
        recyclerView?.setHasFixedSize(true)
        fastScroller = view.findViewById(R.id.recycler_view_fast_scroller)
        fastScroller?.setHandleStateListener(this)
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        titleView = view.findViewById(R.id.title_name)
    }

    /**
     * Opens item details for the clicked list by its server id, marked as a TITLE_LIST from the
     * SERVER source, in the app's current country and language.
     */
    override fun onItemClicked(item: MediaItem) {
        val args = Bundle()
        args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.TITLE_LIST)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, AppSettings.country)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.language)
        (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
    }

    override fun onItemLongClicked(item: MediaItem) {
    }

    /**
     * The creator id is passed as is, including null, to the user profile screen. Nothing opens if
     * the host is not a MainBaseActivity.
     */
    override fun onOwnerClicked(creatorUserId: String?) {
        val args = Bundle().apply {
            putString(UserProfileFragment.UserArgument.USER_ID.name, creatorUserId)
        }
        ((activity as? MainBaseActivity))?.openFragmentWithArgs(NavigationHelper.Screen.USER_PROFILE, args)
    }

    /**
     * The adapter may report changes from any thread. Off the main looper, the refresh is posted
     * to the RecyclerView so it runs on the UI thread, and it is dropped if the view is gone.
     */
    override fun onDataChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshLists()
        }  else {
            recyclerView?.post { refreshListsOnUi() }
        }
    }

    private fun refreshListsOnUi() {
        refreshLists()
    }

    /**
     * Only the fields for the chosen mode are read. UserLists sets username; ConnectedLists sets
     * movieId, movieTitle and listsCount, with listsCount 0 when absent.
     */
    private fun readArguments() {
        mode = ((arguments?.getSerializable(ArgumentKey.Mode.name) as? ListMode) ?: ListMode.ConnectedLists)
        when (mode) {
            ListMode.UserLists -> { username = arguments?.getString(ArgumentKey.Username.name, null) }
            ListMode.ConnectedLists -> {
                movieId = arguments?.getString(ArgumentKey.MovieId.name, null)
                movieTitle = arguments?.getString(ArgumentKey.MovieTitle.name, null)
                listsCount = arguments?.getInt(ArgumentKey.ListsCount.name, 0) ?: 0
            }
        }
    }

    /**
     * Uses two nested posts. The first jumps to the saved position after layout; the second
     * applies the pixel offset once that jump has been laid out, then clears the pair.
     */
    private fun restoreScrollPosition() {
        if (scrollOffset != null) { 
            recyclerView?.post {
                recyclerView?.scrollToPosition(scrollOffset?.component1() ?: 0)
                recyclerView?.post { applyScrollBy() }
            }
        }
    }

    private fun applyScrollBy() {
        recyclerView?.scrollBy(0, scrollOffset?.component2() ?: 0)
        scrollOffset = null
    }

    private fun scrollToItem() {
        recyclerView?.scrollToPosition(findListIndex(scrollToItemId))
        scrollToItemId = null
    }

    override fun onEngaged() {
        super.onEngaged()
    }

    override fun onDragged(offset: Float, position: Int) {
        super.onDragged(offset, position)
    }

    override fun onReleased() {
        super.onReleased()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    private fun refreshLists() {
    }

    /**
     * Fast scrolling is enabled only when the content is taller than two screens. With a 2000 px
     * screen, a range of 4500 enables it and 3800 does not.
     */
    private fun updateScrollbarVisibility() {
        val screenHeight = requireContext().resources.displayMetrics.heightPixels
        fastScroller?.isFastScrollEnabled = ((recyclerView?.computeVerticalScrollRange() ?: 0) > screenHeight * 2)
    }
}
