package listscroll

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListHelper
import app.database.ListState
import app.image.BitmapLoader
import app.image.DataToViewsLoader
import app.movies.ListVisibility
import app.movies.MediaItem
import app.movies.TitleListItem
import app.ui.ThemeUtils
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import java.lang.ref.WeakReference

/**
 * The detailed list of title lists: the lists of the collection (all, personal or public ones,
 * from the database) or, for DISCOVER_LISTS, the public lists of the web service, loaded a page at
 * a time into the collection's movies. Each row shows the list's title, description, owner, the
 * number of its titles and its likes, and the cover of its first title.
 */
class CollectionListAdapter(
    private val context: Context,
    private val collectionKind: ListState.CollectionKind,
    private val visibility: ListVisibility,
    private val collection: ListState,
    private val listenerRef: WeakReference<out CollectionListListener>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataToViewsLoader.ViewBinder, DataToViewsLoader.LoadControl {

    interface CollectionListListener {
        fun onCoverClick(item: MediaItem, parentItem: TitleListItem)
        fun onCoverLongClick(item: MediaItem, parentItem: TitleListItem)
        fun onItemClick(item: MediaItem)
        fun onItemLongClick(item: MediaItem)
        fun onUserClick(creatorUserId: String)
    }

    /** One row on its way through the loader: the list, then its loaded cover. */
    class ItemData(val list: TitleListItem) : DataToViewsLoader.DataHolder.LoadCallback {
        var cover: Bitmap? = null
        var avatar: Bitmap? = null
        override fun onLoaded() {}
    }

    private class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)
        val owner: TextView = view.findViewById(R.id.owner_username)
        val info1: TextView = view.findViewById(R.id.info1)
        val info2: TextView = view.findViewById(R.id.info2)
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val selectionMark: ImageView = view.findViewById(R.id.selection_mark)
    }

    private class LoadMoreHolder(view: View) : RecyclerView.ViewHolder(view)

    private val discover = visibility == ListVisibility.DISCOVER_LISTS
    private val handler = Handler(Looper.getMainLooper())
    private var loader: DataToViewsLoader? = DataToViewsLoader(this)
    private var pageTask: PageTask? = null
    private val coverSize = context.resources.displayMetrics.widthPixels / 4
    private val avatarSize = context.resources.getDimension(R.dimen.small_avatar_width).toInt()

    init {
        loader?.pauseController()
        if (discover) {
            // each view made lists the service's public lists from the first one again, as the title's and the user's lists page theirs
            current = WeakReference(this)
            collection.limit = 0
            collection.movies.clear()
            requestMore()
        }
    }

    /** The list at the position: a loaded discover list, or the collection's list row. */
    private fun listAt(position: Int): TitleListItem? =
        if (discover) collection.movies.getOrNull(position) as? TitleListItem
        else collection.loadLists()?.getItem(position) as? TitleListItem

    private fun listCount(): Int = if (discover) collection.movies.size else collection.loadLists()?.getCount() ?: 0

    private fun hasMore(): Boolean = discover && (pageTask != null || collection.movies.size < collection.limit)

    override fun getItemCount(): Int = listCount() + if (hasMore()) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < listCount()) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) ItemHolder(inflater.inflate(R.layout.collection_detailed_list_view_item_view, parent, false))
        else LoadMoreHolder(inflater.inflate(R.layout.collection_detailed_list_view_load_more_view, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemHolder) {
            requestMore()
            return
        }
        val list = listAt(position) ?: return
        holder.itemView.tag = list
        holder.title.text = list.title
        holder.description.text = ""
        holder.owner.text = ""
        holder.info1.text = ""
        holder.info2.text = ""
        holder.thumb.setImageBitmap(null)
        holder.selectionMark.visibility =
            if (collection.isSelectedOnServer(list.idOnServer)) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener { listenerRef.get()?.onItemClick(list) }
        holder.itemView.setOnLongClickListener { listenerRef.get()?.onItemLongClick(list); true }
        // the owner's avatar (the placeholder until the owner's own is loaded) and name open the owner's profile
        holder.itemView.findViewById<ImageView>(R.id.owner_avatar).setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.profile_avatar_placeholder_drawable))
        holder.itemView.findViewById<View>(R.id.owner_info_container).setOnClickListener { list.creatorId?.let { id -> listenerRef.get()?.onUserClick(id) } }
        val container = DataToViewsLoader.ViewsContainer(list.idOnServer)
            .addView(holder.itemView)
            .addView(holder.title)
            .addView(holder.description)
            .addView(holder.owner)
            .addView(holder.info1)
            .addView(holder.info2)
            .addView(holder.thumb)
        loader?.enqueueData(ItemData(list), container)
    }

    /** Loads the list's data from the database (collection lists) and the cover of its first title. */
    override fun formatData(data: DataToViewsLoader.DataHolder, key: String?): String? {
        val itemData = data.value2 as? ItemData ?: return "Detailed list: no row data."
        val list = itemData.list
        if (!discover && list.itemId >= 0) {
            list.loadFromDatabase()?.let { return it }
            list.owner = ItemDatabase.loadUserByCreatorId(list.creatorId)
        }
        // the owner's avatar, as the list search loads it
        val ownerId = list.creatorId
        if (!ownerId.isNullOrEmpty() && ListHelper.ensureUserData(ownerId) == null)
            itemData.avatar = MediaUtils.decodeSampledBitmap(DataFolders.getUserAvatarPath(ownerId), avatarSize, avatarSize).value as Bitmap?
        val first = list.childMovies.firstOrNull() ?: return null
        itemData.cover = BitmapLoader.loadCoverBitmap(first.idOnServer, null, coverSize, (coverSize * 1.4f).toInt())
        return null
    }

    override fun renderView(viewsContainer: DataToViewsLoader.ViewsContainer, dataContainer: DataToViewsLoader.DataHolder): String? {
        val itemData = dataContainer.value2 as? ItemData ?: return null
        handler.post {
            val list = itemData.list
            // A recycled row shows another list by now.
            if (viewsContainer.findView(View.NO_ID)?.tag !== list) return@post
            (viewsContainer.findView(R.id.description) as? TextView)?.text = list.description ?: ""
            (viewsContainer.findView(R.id.owner_username) as? TextView)?.text = list.owner?.username ?: list.owner?.name ?: ""
            itemData.avatar?.let { (viewsContainer.findView(View.NO_ID) as? View)?.findViewById<ImageView>(R.id.owner_avatar)?.setImageBitmap(it) }
            (viewsContainer.findView(R.id.info1) as? TextView)?.text =
                context.resources.getQuantityString(R.plurals.titles_count, list.childMovies.size, list.childMovies.size)
            val likes = list.likes ?: 0
            (viewsContainer.findView(R.id.info2) as? TextView)?.text =
                if (likes == 1) context.getString(R.string.one_like) else if (likes > 1) String.format(context.getString(R.string.X_likes), likes) else ""
            (viewsContainer.findView(R.id.thumb) as? ImageView)?.apply {
                setImageBitmap(itemData.cover)
                val first = list.childMovies.firstOrNull()
                setOnClickListener { if (first != null) listenerRef.get()?.onCoverClick(first, list) }
                setOnLongClickListener { if (first != null) listenerRef.get()?.onCoverLongClick(first, list); true }
            }
        }
        return null
    }

    override fun pause() {
        loader?.resumeController()
    }

    override fun resume() {
        loader?.pauseController()
    }

    /** Redraws the row of the item (its selection mark), or every row when item is null. */
    fun updateItem(item: MediaItem?) {
        if (item == null) {
            notifyDataSetChanged()
            return
        }
        for (position in 0 until listCount()) {
            if (listAt(position)?.idOnServer == item.idOnServer) notifyItemChanged(position)
        }
    }

    /** Loads the next page of discover lists; nothing while one loads or all are loaded. */
    fun requestMore() {
        if (!discover || pageTask != null || (collection.limit in 1..collection.movies.size)) return
        pageTask = PageTask(WeakReference(this), collection).also { it.execute() }
    }

    fun release() {
        pageTask?.cancel(true)
        pageTask = null
        loader?.stopLoading()
        loader = null
    }

    private fun onPageLoaded(error: String?) {
        pageTask = null
        if (error != null) collection.limit = collection.movies.size
        notifyDataSetChanged()
    }

    /** Asks the web service for the list count and the next page of public lists. */
    private class PageTask(private val adapterRef: WeakReference<CollectionListAdapter>, private val collection: ListState) :
        AsyncTask<Unit, Unit, String?>() {
        private val page = ArrayList<TitleListItem>()

        override fun doInBackground(vararg params: Unit?): String? {
            val countCall = ApiCall(ApiEndpoint.GetListsCount)
            countCall.addParam("languagecode", AppSettings.language.code)
            countCall.addParam("country", AppSettings.country.displayName)
            countCall.execute()
            if (!countCall.isSuccessful()) return countCall.error
            collection.limit = (countCall.parser as? GenericApiResponseParser<*>)?.result as? Int ?: 0
            val from = collection.movies.size + 1
            val to = minOf(collection.limit, from + PAGE_SIZE - 1)
            if (to < from) return null
            val call = ApiCall(ApiEndpoint.GetLists)
            call.addParam("languagecode", AppSettings.language.code)
            call.addParam("country", AppSettings.country.displayName)
            call.addParam("fromitem", from.toString())
            call.addParam("toitem", to.toString())
            call.execute()
            if (!call.isSuccessful()) return call.error
            ((call.parser as? GenericApiResponseParser<*>)?.result as? ArrayList<*>)?.filterIsInstanceTo(page)
            return null
        }

        override fun onPostExecute(error: String?) {
            // a page asked by an earlier view's adapter (the user left before it came) is none of the lists asked again
            if (adapterRef.get() !== current?.get()) return
            collection.movies.addAll(page)
            adapterRef.get()?.onPageLoaded(error)
        }
    }

    companion object {
        private const val PAGE_SIZE = 20
        private var current: WeakReference<CollectionListAdapter>? = null
    }
}
