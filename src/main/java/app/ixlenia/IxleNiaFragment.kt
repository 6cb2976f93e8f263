/*
 * Shows the media items connected to a parent item, loaded from ids passed in the fragment
 * arguments. onCreate reads the ids and collection type. onCreateView binds the views, shows a
 * progress bar and starts a ChildItemLoader on the thread-pool executor. The loader reports back
 * through onChildItemsLoaded, which either installs a ConnectedItemsAdapter through showItems or
 * reports the error and shows the empty state. loadTask is non-null only while a load is pending,
 * which keeps onCreateView from starting a second load.
 */
package app.ixlenia

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.ItemType
import app.movies.ConnectionType
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import childitems.ChildItemLoader
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.ixlenia.ConnectedItemsLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class IxleNiaFragment : ScreenFragment(), ChildItemLoader.ChildItemsListener {
    private var itemsList: RecyclerView? = null
    /**
     * Set when a load starts and cleared in the callback, so it marks a load in flight.
     */
    private var loadTask: ChildItemLoader? = null
    private var loadingPlaceholder: ProgressBar? = null
    private var emptyText: TextView? = null
    /**
     * Ids to load; stays an empty list when the argument is absent or has the wrong type.
     */
    private var itemIds = ArrayList<String>()
    private var collectionType = ItemType.UNDEFINED

   override fun getScreen() = Screen.CONNECTED_ITEMS
   override fun getTitleResId() = R.string.connected_items

    /**
     * The constant names serve as Bundle keys for the arguments read in readArguments.
     */
    enum class FragmentArgument {
        ChildrenItemIds, CollectionItemsType
    }

    fun showItems(items:ArrayList<MediaItem>) {
        try{
            val adapter = itemsList?.adapter
            if (adapter is ConnectedItemsAdapter) {
                // The old adapter is told to stop loading before it is replaced, so it does no
                // more work after it leaves the list.
                adapter.stopLoading()
            }
            itemsList?.adapter = ConnectedItemsAdapter(WeakReference(this), items, View.OnClickListener { this.openItemDetails(it)})
            // The listener gets the new adapter through a WeakReference, so the listener alone
            // does not keep that adapter reachable.
            itemsList?.addOnScrollListener(ConnectedItemsScrollListener(WeakReference((itemsList?.adapter as ConnectedItemsAdapter))))
            itemsList?.layoutManager = ConnectedItemsLayoutManager(context, 1)
            itemsList?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            itemsList?.visibility = View.VISIBLE
            loadingPlaceholder?.visibility = View.GONE
            emptyText?.visibility = View.GONE
        } catch (e:Exception) {

        }
    }



    /**
     * A null or empty error means success, and a null item list is shown as an empty list.
     */
    override fun onChildItemsLoaded(error: String?, items: ArrayList<MediaItem>?) {
        // Cleared first so that a later onCreateView can start a fresh load.
        loadTask = null
        // Results that arrive while isUnavailable is true are dropped without touching the views.
        if (!isUnavailable) {
            if (TextUtils.isEmpty(error)) {
                showItems(items ?: ArrayList())
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(error!!)
                showEmptyState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.connected_items_fragment, container, false)
        bindViews(view)
        // If the view is recreated while a load is pending, no second loader starts and the
        // pending callback fills the new views.
        if (loadTask == null) {
            emptyText?.visibility = View.GONE
            itemsList?.visibility = View.GONE
            loadingPlaceholder?.visibility = View.VISIBLE

            // The loader holds the fragment only weakly, so a long load does not keep a destroyed
            // fragment reachable.
            loadTask = ChildItemLoader(WeakReference(this), itemIds, collectionType)
            loadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any loading the adapter is still doing once the fragment is gone.
        if (itemsList?.adapter is ConnectedItemsAdapter) {
            (itemsList?.adapter as ConnectedItemsAdapter?)?.stopLoading()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Removes every menu entry, so this screen shows no options.
        menu.clear()
    }

    fun showEmptyState() {
        itemsList?.visibility = View.GONE
        loadingPlaceholder?.visibility = View.GONE
        emptyText?.visibility = View.VISIBLE
    }

    private fun bindViews(view: View) {
        itemsList = view.findViewById(R.id.connected_discs_list)
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyText = view.findViewById(R.id.empty_placeholder)
    }

    private fun readArguments() {
        val args = arguments
        // The type check comes before the cast, but the element type is not checked, so the cast
        // to ArrayList<String> is unchecked.
        itemIds = if (args?.getSerializable(FragmentArgument.ChildrenItemIds.name) is ArrayList<*>) {
            args.getSerializable(FragmentArgument.ChildrenItemIds.name) as ArrayList<String>
        } else {
            arrayListOf()
        }
        // The collection type is required: if it or the whole Bundle is missing, the cast of null
        // to the non-null ItemType throws.
        collectionType = args?.getSerializable(FragmentArgument.CollectionItemsType.name) as ItemType
    }

    private fun openItemDetails(cellView: View) {
        if (activity != null) {
            // The clicked cell's tag must hold a MediaItem, or the cast throws.
            val item: MediaItem = cellView.tag as MediaItem
            // Items already stored locally are opened from the database, others from the server
            val dataSource = if (ItemDatabase.instance.getItemStatus(item.idOnServer).value == true) {
                        ConnectionType.DB
                    } else {
                ConnectionType.SERVER
            }
            val arguments =  Bundle().apply {
                putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
                putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, item.itemType)
                putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, dataSource)
            }
            (activity as MainBaseActivity).openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, arguments)
        }
    }
}
