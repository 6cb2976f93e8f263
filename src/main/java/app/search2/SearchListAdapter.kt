/*
 * Shows search results for title lists in a RecyclerView and fills each row in two passes.
 * onBindViewHolder sets the title at once. If itemsById has no ListItemState for the list yet, it
 * shows placeholders and enqueues a new state, with the row's views, on the DataToViewsLoader.
 * formatData then fetches or reuses the cached cover, loads the list details and owner data,
 * counts the movies already stored locally, works out the collection state and stores the state in
 * itemsById. renderView posts the same drawing that onBindViewHolder does for a loaded state.
 * invalidateAll marks states pending so the next load only rechecks the collection state, and
 * release recycles the stored bitmaps and calls stopLoading on the loader.
 */
package app.search2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.common.Pair
import app.crashreport.CrashReportState
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListHelper
import app.image.CoverImages
import app.image.DataToViewsLoader
import app.movies.MediaItem
import app.movies.Language
import app.movies.Movie
import app.movies.TitleListItem
import app.ui.ThemeUtils
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.io.File
import java.lang.ref.WeakReference
import settings.AppSettings
import settings.SettingsDefaults

/**
 * Adapter that displays lists with description, owner, cover, and counts.
 */
class SearchListAdapter(
    private val context: Context,
    private val listenerRef: WeakReference<ListActionListener>,
    private val lists: ArrayList<TitleListItem>,
    private val onChildItemClickListener: ListActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataToViewsLoader.ViewBinder {

    /**
     * Callbacks are reached through listenerRef, which is weak, so a call is skipped once the
     * listener has been collected. onListClicked fires from the card, the cover container and its
     * placeholder. onSelectionChanged fires after a select toggle, and onOwnerClicked fires only
     * with a non-empty owner id.
     */
    interface ListActionListener {
        fun onListClicked(list: TitleListItem)
        fun onSelectionChanged(list: TitleListItem)
        fun onOwnerClicked(ownerId: String)
    }

    /**
     * Loaded states, keyed by the list's idOnServer. formatData writes to it, and bind, click and
     * lifecycle code read it. Every access in this class locks on the map itself. A key appears
     * only after formatData has finished a full load for that list.
     */
    val itemsById = HashMap<String?, ListItemState>()
    /**
     * Holders are kept through weak references, so this list does not keep rows alive after the
     * RecyclerView drops them. Entries are only ever added.
     */
    private val viewHolders = ArrayList<WeakReference<ListViewHolder>>()
    private val thumbWidth: Float
    private val thumbHeight: Float
    /**
     * Sizes in pixels, as getDimension returns them, used to decode the owner avatar in
     * formatData.
     */
    private val avatarWidth: Float
    private val avatarHeight: Float
    /**
     * Sent to the server as the thumbnail height and stored in the cover metadata. It is truncated
     * to Int first, so 150.75 px becomes 150.
     */
    private val posterThumbHeight: Float
    private val loader: DataToViewsLoader

    init {
        thumbWidth = context.getResources().getDimension(R.dimen.list_item_thumb_image_width)
        thumbHeight = context.getResources().getDimension(R.dimen.list_item_thumb_image_height)
        avatarWidth = context.getResources().getDimension(R.dimen.small_avatar_width)
        avatarHeight = context.getResources().getDimension(R.dimen.small_avatar_height)
        posterThumbHeight = context.getResources().getDimension(R.dimen.poster_thumb_image_height)
        // The loader calls back into this adapter's formatData and renderView through the
        // ViewBinder interface.
        loader = DataToViewsLoader(this)
        // pauseController is called once at construction, before any row enqueues data.
        loader.pauseController()
    }

    /**
     * Non-nullable languages: prefer item language, fallback to settings language
     */
    private fun resolveLanguage(source: String, itemLanguage: Language): Language {
        if (itemLanguage != Language.UNDEFINED) {
            return itemLanguage
        }
        // The fallback order is item language, then AppSettings, then SettingsDefaults. source only
        // labels the log entry written when AppSettings has no language.
        var language = Language.UNDEFINED
        val settingsCache = AppSettings
        if (settingsCache.language != Language.UNDEFINED) {
            language = settingsCache.language
        } else {
            CrashReportState.logAitEvent(
                source + ": " + "Settings language is UNDEFINED, preferences are null = " + (settingsCache.getPreferences() == null)
            )
            language = SettingsDefaults.getLanguage()
        }
        return language
    }

    /**
     * List item state holder
     */
    class ListItemState : DataToViewsLoader.DataHolder.LoadCallback {
        /**
         * One state per list id. formatData fills it away from the row, and onBindViewHolder and
         * renderView read it. The same object stays in itemsById and is reused after
         * invalidateAll.
         */
        var list: TitleListItem? = null
        var listId: String? = null
        /**
         * Set from the list's dbId at enqueue time and compared with the third line of the cover
         * metadata. formatData treats null as 0.
         */
        var lastModified: Long? = 0L
        /**
         * Set from the list's status at enqueue time. UNDEFINED makes resolveLanguage fall back to
         * the settings language.
         */
        var listLanguage: Language = Language.UNDEFINED
        var avatarBitmap: Bitmap? = null
        var coverBitmap: Bitmap? = null
        var ownerUsername: String? = null
        var description: String? = null
        /**
         * totalCount is the number of child movies and collectionCount is how many of them are
         * stored locally. Both stay null until a full load.
         */
        var totalCount: Int? = null
        var likeCount: Int? = null
        var collectionCount: Int? = null
        var ownerId: String? = null
        private var listCoverCache: Bitmap? = null
        /**
         * Chosen by formatData from the local database and the sync state. It is UNDEFINED only
         * before the first full load.
         */
        var state: CollectionState = CollectionState.UNDEFINED
        var isSelected: Boolean = false
        /**
         * Set by invalidateAll. When true, the next formatData call only rechecks the collection
         * state and leaves the text and bitmaps from the earlier load as they are.
         */
        var isLoadPending: Boolean = false

        /**
         * Recycles each bitmap that is set and not yet recycled. release calls this for every
         * stored state; after that, bind and renderView show the placeholder avatar because they
         * check isRecycled.
         */
        override fun onLoaded() {
            if (avatarBitmap != null && !avatarBitmap!!.isRecycled()) {
                avatarBitmap!!.recycle()
            }
            if (listCoverCache != null && !listCoverCache!!.isRecycled()) {
                listCoverCache!!.recycle()
            }
            if (coverBitmap != null && !coverBitmap!!.isRecycled()) {
                coverBitmap!!.recycle()
            }
        }
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * Each new row starts with the child recycler hidden and the count container shown, and
     * binding never changes either of them.
     */
    @Override
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.search_list_item, parent, false)
        val holder = ListViewHolder(view)
        holder.childrenRecyclerView.setVisibility(View.GONE)
        holder.childrenNumberContainer.setVisibility(View.VISIBLE)
        // Tracked weakly, so this list does not keep recycled rows alive.
        viewHolders.add(WeakReference(holder))
        return holder
    }

    @Override
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val list = lists[position]
        val viewHolder = holder as ListViewHolder
        // The click handlers, including onOwnerInfoClick, find the list bound to this row through
        // this tag.
        viewHolder.view.setTag(list)
        viewHolder.titleView.setText(list.sortTitle)

        val state: ListItemState?
        synchronized(itemsById) {
            // Read under the lock because formatData writes the map under the same lock.
            state = itemsById.get(list.idOnServer)
        }

        // No state means no full load has finished for this list. Until one does, every bind of
        // the list builds and enqueues a fresh ListItemState with this row's views.
        if (state == null) {
            // No state yet — enqueue for background loading
            viewHolder.selectProgress.setVisibility(View.VISIBLE)
            viewHolder.selectIcon.setVisibility(View.GONE)
            viewHolder.selectWord.setVisibility(View.GONE)
            viewHolder.ownerUsernameView.setText("")
            viewHolder.ownerAvatarView.setImageDrawable(
                ThemeUtils.getThemeDrawable(viewHolder.view.getContext(), R.attr.profile_avatar_placeholder_drawable)
            )
            viewHolder.info1View.setText("")
            viewHolder.info2View.setText("")
            viewHolder.childrenSummaryScroll.setVisibility(View.GONE)
            viewHolder.childrenSummaryPlaceholder.setVisibility(View.VISIBLE)
            viewHolder.childrenSummaryProgress.setVisibility(View.INVISIBLE)

            // These eleven views are the ones renderView updates. The title is set directly above and
            // is not part of the container.
            val duplicates = DataToViewsLoader.ViewsContainer()
            duplicates.addView(viewHolder.descriptionView)
            duplicates.addView(viewHolder.ownerAvatarView)
            duplicates.addView(viewHolder.ownerUsernameView)
            duplicates.addView(viewHolder.selectIcon)
            duplicates.addView(viewHolder.selectProgress)
            duplicates.addView(viewHolder.selectWord)
            duplicates.addView(viewHolder.childrenSummaryScroll)
            duplicates.addView(viewHolder.childrenSummaryImage)
            duplicates.addView(viewHolder.childrenSummaryPlaceholder)
            duplicates.addView(viewHolder.info1View)
            duplicates.addView(viewHolder.info2View)

            // The new state is not put into itemsById here. isLoadPending stays false so that
            // formatData runs the full load, and formatData puts the state into the map only at
            // its end.
            val newState = ListItemState()
            newState.list = list
            newState.listId = list.idOnServer
            newState.lastModified = list.dbId
            newState.listLanguage = list.status
            // The row keeps its placeholders until renderView draws the loaded state into the
            // views in this container.
            loader.enqueueData(newState, duplicates)
        } else {
            // A pending state, left by invalidateAll, goes back to the loader with this row's
            // views, while the values already loaded are drawn below at once.
            if (state!!.isLoadPending) {
                val viewsContainer = DataToViewsLoader.ViewsContainer()
                viewsContainer.addView(viewHolder.descriptionView)
                viewsContainer.addView(viewHolder.ownerAvatarView)
                viewsContainer.addView(viewHolder.ownerUsernameView)
                viewsContainer.addView(viewHolder.selectIcon)
                viewsContainer.addView(viewHolder.selectProgress)
                viewsContainer.addView(viewHolder.selectWord)
                viewsContainer.addView(viewHolder.childrenSummaryScroll)
                viewsContainer.addView(viewHolder.childrenSummaryImage)
                viewsContainer.addView(viewHolder.childrenSummaryPlaceholder)
                viewsContainer.addView(viewHolder.info1View)
                viewsContainer.addView(viewHolder.info2View)
                loader.enqueueData(state, viewsContainer)
            }

            // NOT_IN_COLLECTION shows the selected or unselected mark, depending on isSelected.
            // IN_COLLECTION shows the denied mark. UNDEFINED and ADDING_TO_COLLECTION give -1,
            // which shows the progress bar instead and clears any selection. renderView repeats
            // this mapping, so the two must change together.
            val selectIcon: Int
            if (state!!.state == CollectionState.NOT_IN_COLLECTION) {
                selectIcon = if (state!!.isSelected) R.drawable.mark_selected else R.drawable.mark_not_selected
            } else if (state!!.state == CollectionState.IN_COLLECTION) {
                selectIcon = R.drawable.mark_denied
            } else {
                selectIcon = -1
                state!!.isSelected = false
            }

            if (selectIcon != -1) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE)
                viewHolder.selectIcon.setImageResource(selectIcon)
                viewHolder.selectProgress.setVisibility(View.GONE)
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE)
                viewHolder.selectProgress.setVisibility(View.VISIBLE)
            }
            // The word under the mark says what a finger on it does; an owned list's mark selects nothing.
            viewHolder.selectWord.setVisibility(viewHolder.selectIcon.getVisibility())
            viewHolder.selectWord.setText(if (state!!.state == CollectionState.IN_COLLECTION) R.string.Owned else R.string.select)

            val ctx = viewHolder.view.getContext()
            // A recycled avatar, as after release, falls back to the theme placeholder instead of
            // drawing the recycled bitmap.
            if (state!!.avatarBitmap != null && !state!!.avatarBitmap!!.isRecycled()) {
                viewHolder.ownerAvatarView.setImageBitmap(state!!.avatarBitmap)
            } else {
                viewHolder.ownerAvatarView.setImageDrawable(
                    ThemeUtils.getThemeDrawable(ctx, R.attr.profile_avatar_placeholder_drawable)
                )
            }
            viewHolder.ownerUsernameView.setText(state!!.ownerUsername)

            // Movie count info: e.g. "X movies" or "X movies Y in your collection" or "all X movies are in your collection"
            if (state!!.collectionCount != null && state!!.collectionCount!! > 0) {
                // Examples: total 5 with collection 5 gives the all-X text with 5; total 1 with
                // collection 1 gives the one-movie text; total 5 with collection 2 gives the
                // X-with-Y text with 5 and 2. A null or 0 collection count shows only the total.
                if (state!!.totalCount != null && state!!.collectionCount == state!!.totalCount) {
                    viewHolder.info1View.setText(
                        if (state!!.totalCount == 1) ctx.getString(R.string.the_one_movie_is_in_your_collection) else String.format(ctx.getString(R.string.all_X_movies_are_in_your_collection), state!!.totalCount)
                    )
                } else {
                    viewHolder.info1View.setText(
                        String.format(ctx.getString(R.string.X_movies_Y_in_collection), state!!.totalCount, state!!.collectionCount)
                    )
                }
            } else {
                // States in itemsById come from a full load, which always sets totalCount, so the
                // number here is the count of child movies.
                viewHolder.info1View.setText(if (state!!.totalCount == 1) ctx.getString(R.string.one_movie) else String.format(ctx.getString(R.string.X_movies), state!!.totalCount))
            }

            // Likes count (info2View)
            if (state!!.likeCount != null && state!!.likeCount!! > 0) {
                if (state!!.likeCount == 1) {
                    viewHolder.info2View.setText(ctx.getString(R.string.one_like))
                } else {
                    viewHolder.info2View.setText(String.format(ctx.getString(R.string.X_likes), state!!.likeCount))
                }
                // INVISIBLE rather than GONE keeps the likes slot's space when there are no likes.
                viewHolder.info2View.setVisibility(View.VISIBLE)
            } else {
                viewHolder.info2View.setText("")
                viewHolder.info2View.setVisibility(View.INVISIBLE)
            }

            // Description
            if (TextUtils.isEmpty(state!!.description)) {
                viewHolder.descriptionView.setText("")
                // GONE removes the description's space entirely when it is null or empty.
                viewHolder.descriptionView.setVisibility(View.GONE)
            } else {
                viewHolder.descriptionView.setText(state!!.description)
                viewHolder.descriptionView.setVisibility(View.VISIBLE)
            }

            // Cover image
            viewHolder.childrenSummaryPlaceholder.setVisibility(View.GONE)
            viewHolder.childrenSummaryScroll.setVisibility(View.VISIBLE)
            if (state!!.coverBitmap == null) {
                viewHolder.childrenSummaryImage.setImageDrawable(null)
            } else {
                // The image view's width is set to the bitmap's pixel width, for example 900 for a
                // cover 900 pixels wide, so the surrounding HorizontalScrollView can scroll across
                // a cover wider than the row.
                val params = viewHolder.childrenSummaryImage.getLayoutParams()
                params.width = state!!.coverBitmap!!.getWidth()
                viewHolder.childrenSummaryImage.setLayoutParams(params)
                viewHolder.childrenSummaryImage.setImageBitmap(state!!.coverBitmap)
            }
        }
    }

    // --- DataToViewsLoader.ViewBinder implementation ---

    /**
     * Loads cover image + list details + owner info from API.
     */
    @Override
    override fun formatData(data: DataToViewsLoader.DataHolder, tag: String?): String? {
        // Runs the slow part of a row's load. It returns null on success, or an error text that
        // ends the load at that step, so the later steps do not run. The ListItemState is taken
        // from value2.
        val state = data.value2 as ListItemState

        // A pending state only refreshes its collection state. It keeps the cover, details and
        // owner from its earlier full load and is already in itemsById.
        if (state.isLoadPending) {
            // Selection state check
            val listDbApiId = state.listId
            // Only a value of true counts as stored locally. Any other value, including null,
            // leads to the sync check.
            val existsError = ItemDatabase.checkListItemExists(listDbApiId!!)
            // A list already stored locally is IN_COLLECTION and loses any selection. Otherwise a
            // synced item shows as ADDING_TO_COLLECTION.
            if (existsError.value == true) {
                state.isSelected = false
                state.state = CollectionState.IN_COLLECTION
            } else {
                val isSynced = SyncManager.isItemSynced(listDbApiId)
                state.state = if (isSynced) CollectionState.ADDING_TO_COLLECTION else CollectionState.NOT_IN_COLLECTION
            }
        } else {
            val listApiId = state.listId
            // A null lastModified counts as 0, so when the stored time is 0 or more, the modified
            // check below never triggers a refetch.
            val lastModified = if (state.lastModified != null) state.lastModified!! else 0L
            val thumbHeight = posterThumbHeight.toInt()
            val language = resolveLanguage("SearchListsThumbsLoad", state.listLanguage)

            // An empty or null id ends the load before any path or request is built.
            if (TextUtils.isEmpty(listApiId)) {
                return "Error loading list cover bitmap: listId is null"
            }

            // The cover and its metadata file live at paths derived from the list id, so every row
            // for the same list shares them.
            val coverPath = DataFolders.getListCoverPath(listApiId!!)
            val coverFile = File(coverPath)

            // With no cover on disk, the thumbnail is downloaded for the resolved language and the
            // integer thumbnail height.
            if (!coverFile.exists()) {
                // No cached cover — fetch from API
                var call = ApiCall(ApiEndpoint.GetListThumbnail)
                call.addParam("id", listApiId)
                call.addParam("languagecode", language.code)
                call.addParam("height", thumbHeight.toString())
                call.execute()
                // A failed request returns the call's error, so the list details and owner data
                // are not loaded on this pass.
                if (!call.isSuccessful()) {
                    return call.error
                }
                val bitmap = call.parser?.image
                // A successful call without an image saves nothing, leaves coverBitmap null and
                // moves on to the list details.
                if (bitmap != null) {
                    CoverImages.saveBitmapToFile(bitmap, coverPath)
                    val metaPath = DataFolders.getListMetaPath(listApiId)
                    val metaFile = File(metaPath)
                    // The old metadata file is deleted before writing, so it describes the cover
                    // that was just saved.
                    if (metaFile.exists()) { metaFile.delete() }
                    ListHelper.writeListFile(metaPath, language, thumbHeight, lastModified)
                    state.coverBitmap = bitmap
                }
            } else {
                // Cover exists on disk — validate against metadata
                val metaPath = DataFolders.getListMetaPath(listApiId)
                val metaFile = File(metaPath)
                // A cover without metadata gets metadata for the current settings and is kept
                // without a refetch.
                if (!metaFile.exists()) {
                    ListHelper.writeListFile(metaPath, language, thumbHeight, lastModified)
                } else {
                    // Metadata file exists — check if it needs refresh from API
                    val items = metaFile.useLines { it.toList() }
                    // The metadata is read as three lines: language code, thumbnail height and
                    // modified time. Any one of these triggers a refetch: a stored height of 120
                    // against a current 150, a different language, or a stored time of 1000
                    // against a lastModified of 2000. Equal or newer values keep the cached cover.
                    if (items.size == 3) {
                        val fromServerLang = Language.findByCode(items[0])
                        val fromServerThumbHeight = items[1].toInt()
                        val fromServerModified = items[2].toLong()
                        if (fromServerLang != language || fromServerThumbHeight != thumbHeight || fromServerModified < lastModified) {
                            // Metadata mismatch — re-fetch cover
                            var call = ApiCall(ApiEndpoint.GetListThumbnail)
                            call.addParam("id", listApiId)
                            call.addParam("languagecode", language.code)
                            call.addParam("height", thumbHeight.toString())
                            call.execute()
                            if (!call.isSuccessful()) {
                                return call.error
                            }
                            val bitmap = call.parser?.image
                            if (bitmap != null) {
                                // The new cover overwrites the cached file, and the decode below
                                // then assigns coverBitmap again from that file.
                                CoverImages.saveBitmapToFile(bitmap, coverPath)
                                val metaPathReq = DataFolders.getListMetaPath(listApiId)
                                val metaFileReq = File(metaPathReq)
                                if (metaFileReq.exists()) { metaFileReq.delete() }
                                ListHelper.writeListFile(metaPathReq, language, thumbHeight, lastModified)
                                state.coverBitmap = bitmap
                            }
                        }
                    } else {
                        // Metadata that does not have exactly three lines is rewritten for the
                        // current settings, and the cached cover is kept.
                        metaFile.delete()
                        ListHelper.writeListFile(metaPath, language, thumbHeight, lastModified)
                    }
                }

                // Decode the cached cover bitmap
                val sampleOpts = BitmapFactory.Options()
                sampleOpts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(coverPath, sampleOpts)
                // This decode runs whenever a cover file existed at the start, including after a
                // refetch. RGB_565 stores two bytes per pixel instead of four, which halves the
                // memory for a cover.
                val decodeOpts = BitmapFactory.Options()
                decodeOpts.inJustDecodeBounds = false
                decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565
                decodeOpts.inDither = true
                try {
                    // A decode that returns null sets coverBitmap to null, and bind and renderView
                    // then show an empty image.
                    state.coverBitmap = BitmapFactory.decodeFile(coverPath, decodeOpts)
                } catch (e: Exception) {
                    // Silently ignore decode errors
                }
            }

            // Load list details from server
            var call = ApiCall(ApiEndpoint.LoadList)
            call.addParam("listid", listApiId)
            call.addParam("languagecode", language.code)
            call.addParam("loadtype", "SearchTitle")
            call.addParam("includemovieposters", "true")
            call.execute()
            if (!call.isSuccessful()) {
                return "Error loading list data: " + call.error
            }

            // The parser result pairs an error text with the parsed list. A non-empty first
            // element ends the load even if a list was parsed.
            @Suppress("UNCHECKED_CAST")
            val resultPair = (call.parser as GenericApiResponseParser<Pair<String?, TitleListItem?>>).result
            if (!TextUtils.isEmpty(resultPair.first)) {
                return "Error parsing list data from xml: " + resultPair.first
            }
            val list = resultPair.second
            if (list == null) {
                return "Error parsing list data from xml."
            }

            // Map list fields
            state.description = list.description
            state.likeCount = list.likes
            // totalCount is the number of child movies returned in this response.
            state.totalCount = list.childMovies.size
            state.ownerId = list.creatorId

            // Count how many movies are in local collection
            state.collectionCount = 0
            for (childMovieObj in list.childMovies) {
                val childMovie = childMovieObj as Movie
                val existsError = ItemDatabase.checkMovieExists(childMovie.idOnServer)
                // A movie stored locally counts as in the collection. Every child is cast to Movie,
                // so childMovies must hold only Movie instances.
                if (existsError.value == true) {
                    state.collectionCount = state.collectionCount!! + 1
                }
            }

            // Load owner info
            val creatorIdFixed: String
            // The list must carry a creator id, or the non-null assertion throws. A non-null
            // result from ensureUserData ends the load with that text.
            creatorIdFixed = state.ownerId!!
            val userError = ListHelper.ensureUserData(creatorIdFixed)
            if (userError != null) {
                return "Error loading user info: " + userError
            }

            // With no user record, the avatar and username stay null, and the row shows the
            // placeholder avatar and no username.
            val user = ItemDatabase.loadUserByCreatorId(creatorIdFixed)
            if (user != null) {
                val avatarFile = DataFolders.getUserAvatarPath(user.userId!!)
                // The avatar is decoded from the file stored for that user, sized by the avatar
                // dimensions truncated to Int.
                val avatarResult = MediaUtils.decodeSampledBitmap(avatarFile, avatarWidth.toInt(), avatarHeight.toInt())
                state.avatarBitmap = avatarResult.value as Bitmap?
                state.ownerUsername = user.username
            }

            // Final selection state check
            val dbIdFixed2 = state.listId
            // The collection state is checked after the slow requests, just before the state is
            // published, so it reflects the database as late as this method can.
            val existsFinal = ItemDatabase.checkListItemExists(dbIdFixed2!!)
            if (existsFinal.value == true) {
                state.isSelected = false
                state.state = CollectionState.IN_COLLECTION
            } else {
                val isSynced2 = SyncManager.isItemSynced(dbIdFixed2)
                state.state = if (isSynced2) CollectionState.ADDING_TO_COLLECTION else CollectionState.NOT_IN_COLLECTION
            }

            // The state is published last, so onBindViewHolder never sees a half-filled state.
            // Until this put, every bind of this list enqueues a fresh state.
            synchronized(itemsById) {
                itemsById.put(dbIdFixed2, state)
            }
        }

        return null
    }

    @Override
    override fun renderView(viewsContainer: DataToViewsLoader.ViewsContainer, dataContainer: DataToViewsLoader.DataHolder): String? {
        // Views may only be touched on the main thread, so the drawing is posted to the main
        // looper and renderView returns null before it runs.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Views are looked up by id in the container and cast with as?, so a view that is
                // missing or of another type is skipped without failing.
                val descriptionView = viewsContainer.findView(R.id.description) as? TextView
                val ownerAvatarView = viewsContainer.findView(R.id.owner_avatar) as? ImageView
                val ownerUsernameView = viewsContainer.findView(R.id.owner_username) as? TextView
                val selectIcon = viewsContainer.findView(R.id.select_button_icon) as? ImageView
                val selectProgress = viewsContainer.findView(R.id.status_loading_placeholder) as? ProgressBar
                val selectWord = viewsContainer.findView(R.id.select_button_word) as? TextView
                val childrenSummaryScroll = viewsContainer.findView(R.id.chidlren_summary) as? HorizontalScrollView
                val childrenSummaryImage = viewsContainer.findView(R.id.chidlren_summary_image) as? ImageView
                val childrenSummaryPlaceholder = viewsContainer.findView(R.id.chidlren_summary_image_loading_placeholder) as? RelativeLayout
                val info1View = viewsContainer.findView(R.id.info1) as? TextView
                val info2View = viewsContainer.findView(R.id.info2) as? TextView

                val data = dataContainer.value2 as ListItemState

                // The same mapping as in onBindViewHolder: -1 means no mark, the progress bar is
                // shown and any selection is cleared.
                val selectIconRes: Int
                if (data.state == CollectionState.NOT_IN_COLLECTION) {
                    selectIconRes = if (data.isSelected) R.drawable.mark_selected else R.drawable.mark_not_selected
                } else if (data.state == CollectionState.IN_COLLECTION) {
                    selectIconRes = R.drawable.mark_denied
                } else {
                    selectIconRes = -1
                    data.isSelected = false
                }
                if (selectIconRes != -1) {
                    selectIcon?.setVisibility(View.VISIBLE)
                    selectIcon?.setImageResource(selectIconRes)
                    selectProgress?.setVisibility(View.GONE)
                } else {
                    selectIcon?.setVisibility(View.GONE)
                    selectProgress?.setVisibility(View.VISIBLE)
                }
                // The word follows the mark: it is shown when a mark is shown and hidden
                // otherwise.
                selectWord?.setVisibility(if (selectIconRes != -1) View.VISIBLE else View.GONE)
                selectWord?.setText(if (data.state == CollectionState.IN_COLLECTION) R.string.Owned else R.string.select)

                if (data.avatarBitmap != null && !data.avatarBitmap!!.isRecycled()) {
                    ownerAvatarView?.setImageBitmap(data.avatarBitmap)
                } else {
                    if (ownerAvatarView != null) {
                        ownerAvatarView.setImageDrawable(ThemeUtils.getThemeDrawable(ownerAvatarView.getContext(), R.attr.profile_avatar_placeholder_drawable))
                    }
                }
                ownerUsernameView?.setText(data.ownerUsername)

                // Movie count info
                if (info1View != null) {
                    // The same count texts as in onBindViewHolder, with the context taken from the
                    // text view itself.
                    if (data.collectionCount != null && data.collectionCount!! > 0) {
                        if (data.totalCount != null && data.collectionCount == data.totalCount) {
                            info1View.setText(if (data.totalCount == 1) info1View.getContext().getString(R.string.the_one_movie_is_in_your_collection) else String.format(info1View.getContext().getString(R.string.all_X_movies_are_in_your_collection), data.totalCount))
                        } else {
                            info1View.setText(String.format(info1View.getContext().getString(R.string.X_movies_Y_in_collection), data.totalCount, data.collectionCount))
                        }
                    } else {
                        info1View.setText(if (data.totalCount == 1) info1View.getContext().getString(R.string.one_movie) else String.format(info1View.getContext().getString(R.string.X_movies), data.totalCount))
                    }
                }

                // Likes count (info2View)
                if (data.likeCount != null && data.likeCount!! > 0) {
                    if (info2View != null) {
                        if (data.likeCount == 1) {
                            info2View.setText(info2View.getContext().getString(R.string.one_like))
                        } else {
                            info2View.setText(String.format(info2View.getContext().getString(R.string.X_likes), data.likeCount))
                        }
                    }
                    info2View?.setVisibility(View.VISIBLE)
                } else {
                    info2View?.setText("")
                    info2View?.setVisibility(View.INVISIBLE)
                }

                // Description
                if (TextUtils.isEmpty(data.description)) {
                    descriptionView?.setText("")
                    descriptionView?.setVisibility(View.GONE)
                } else {
                    descriptionView?.setText(data.description)
                    descriptionView?.setVisibility(View.VISIBLE)
                }

                // Cover image
                childrenSummaryPlaceholder?.setVisibility(View.GONE)
                childrenSummaryScroll?.setVisibility(View.VISIBLE)
                if (data.coverBitmap == null) {
                    childrenSummaryImage?.setImageDrawable(null)
                } else {
                    val params = childrenSummaryImage?.getLayoutParams()
                    if (params != null) {
                        params.width = data.coverBitmap!!.getWidth()
                    }
                    childrenSummaryImage?.setLayoutParams(params)
                    childrenSummaryImage?.setImageBitmap(data.coverBitmap)
                }
            }
        })
        return null
    }

    // --- Lifecycle ---

    /**
     * Recycle all cached bitmaps
     */
    fun release() {
        // Recycles every stored bitmap under the lock, then stops the loader. The states stay in
        // the map, so later binds still draw their text.
        synchronized(itemsById) {
            val entries = itemsById.entries as Set<*>
            for (entryObj in entries) {
                @Suppress("UNCHECKED_CAST")
                val entry = entryObj as MutableMap.MutableEntry<String?, ListItemState?>
                // The non-null assertion holds because every put in this class stores a non-null
                // state.
                entry.value!!.onLoaded()
            }
        }
        loader.stopLoading()
    }

    /**
     * Invalidate all and reload
     */
    fun invalidateAll() {
        // Every known state is marked pending. notifyDataSetChanged makes visible rows rebind, and
        // each rebind re-enqueues its state with its views so that formatData rechecks the
        // collection state. Lists without a state are not affected.
        synchronized(itemsById) {
            for (item in itemsById.values) {
                item.isLoadPending = true
            }
        }
        notifyDataSetChanged()
    }

    // --- Internal ---

    /**
     * Toggle selection state for add/remove
     */
    private fun toggleItemSelection(item: MediaItem) {
        val state: ListItemState?
        synchronized(itemsById) {
            state = itemsById.get(item.idOnServer)
        }
        // A list that is still loading has no state yet, so a click on its mark does nothing.
        if (state == null) return

        // Owned lists and lists being synced cannot be selected, so their selection never changes
        // here.
        if (state!!.state == CollectionState.IN_COLLECTION || state!!.state == CollectionState.ADDING_TO_COLLECTION) {
            // Item already has state — don't allow selection
        } else {
            state!!.isSelected = !state!!.isSelected
            // indexOf finds the row by equality in lists, so only that row is redrawn with the new
            // mark.
            val index = lists.indexOf(item)
            notifyItemChanged(index)

            val listener = listenerRef.get()
            // item is cast to TitleListItem, so callers pass the TitleListItem taken from the
            // row's tag.
            listener?.onSelectionChanged(item as TitleListItem)
        }
    }

    /**
     * ADDING_TO_COLLECTION marks a list that is not stored locally but that SyncManager reports as
     * synced. Only NOT_IN_COLLECTION shows a selectable mark.
     */
    enum class CollectionState {
        UNDEFINED,
        NOT_IN_COLLECTION,
        IN_COLLECTION,
        ADDING_TO_COLLECTION
    }

    /**
     * Inner ViewHolder for list items
     */
    private inner class ListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder. The ids must exist in search_list_item with
         * these types, or the cast throws.
         */
        val titleView: TextView
        val descriptionView: TextView
        val ownerAvatarView: ImageView
        val ownerUsernameView: TextView
        val selectButton: RelativeLayout
        val selectIcon: ImageView
        val selectProgress: ProgressBar
        val selectWord: TextView
        val childrenRecyclerView: RecyclerView
        val childrenSummaryScroll: HorizontalScrollView
        val childrenSummaryContainer: ConstraintLayout
        val childrenSummaryImage: ImageView
        val childrenSummaryPlaceholder: RelativeLayout
        val childrenSummaryProgress: ProgressBar
        val childrenNumberContainer: LinearLayout
        val ownerInfoContainer: LinearLayout
        val info1View: TextView
        val info2View: TextView

        init {
            titleView = view.findViewById<View>(R.id.title) as TextView
            descriptionView = view.findViewById<View>(R.id.description) as TextView
            ownerAvatarView = view.findViewById<View>(R.id.owner_avatar) as ImageView
            ownerUsernameView = view.findViewById<View>(R.id.owner_username) as TextView
            selectButton = view.findViewById<View>(R.id.select_button) as RelativeLayout
            selectIcon = view.findViewById<View>(R.id.select_button_icon) as ImageView
            selectProgress = view.findViewById<View>(R.id.status_loading_placeholder) as ProgressBar
            selectWord = view.findViewById<View>(R.id.select_button_word) as TextView
            childrenRecyclerView = view.findViewById<View>(R.id.chidlren_recycler_view) as RecyclerView
            childrenSummaryScroll = view.findViewById<View>(R.id.chidlren_summary) as HorizontalScrollView
            childrenSummaryContainer = view.findViewById<View>(R.id.chidlren_summary_container) as ConstraintLayout
            childrenSummaryImage = view.findViewById<View>(R.id.chidlren_summary_image) as ImageView
            childrenSummaryPlaceholder = view.findViewById<View>(R.id.chidlren_summary_image_loading_placeholder) as RelativeLayout
            childrenSummaryProgress = view.findViewById<View>(R.id.chidlren_summary_image_loading_placeholder_progressbar) as ProgressBar
            childrenNumberContainer = view.findViewById<View>(R.id.children_number_and_likes_container) as LinearLayout
            ownerInfoContainer = view.findViewById<View>(R.id.owner_info_container) as LinearLayout
            info1View = view.findViewById<View>(R.id.info1) as TextView
            info2View = view.findViewById<View>(R.id.info2) as TextView

            // Listeners are set once per holder and read the bound list from the view's tag at
            // click time, so they stay correct when the holder is rebound to another list.
            selectButton.setOnClickListener(
                View.OnClickListener { onSelectClick(this@SearchListAdapter, this@ListViewHolder, it) })
            view.setOnClickListener(
                View.OnClickListener { onCardClick(this@SearchListAdapter, this@ListViewHolder, it) })
            childrenSummaryContainer.setOnClickListener(
                View.OnClickListener { onContainerClick(this@SearchListAdapter, this@ListViewHolder, it) })
            childrenSummaryPlaceholder.setOnClickListener(
                View.OnClickListener { onPlaceholderClick(this@SearchListAdapter, this@ListViewHolder, it) })
            ownerInfoContainer.setOnClickListener(
                View.OnClickListener { onOwnerInfoClick(this@SearchListAdapter, it) })
        }

        private fun onSelectClick(adapter: SearchListAdapter, holder: ListViewHolder, v: View) {
            val tag = holder.view.getTag()
            // The tag holds the TitleListItem set in onBindViewHolder, so toggleItemSelection
            // receives the list shown in this row.
            adapter.toggleItemSelection(tag as MediaItem)
        }

        /**
         * Clicks on the card, the cover container and its placeholder all open the list through
         * onListClicked.
         */
        private fun onCardClick(adapter: SearchListAdapter, holder: ListViewHolder, v: View) {
            val listener = adapter.listenerRef.get()
            listener?.onListClicked((holder.view.getTag()) as TitleListItem)
        }

        private fun onContainerClick(adapter: SearchListAdapter, holder: ListViewHolder, v: View) {
            val listener = adapter.listenerRef.get()
            listener?.onListClicked((holder.view.getTag()) as TitleListItem)
        }

        private fun onPlaceholderClick(adapter: SearchListAdapter, holder: ListViewHolder, v: View) {
            val listener = adapter.listenerRef.get()
            listener?.onListClicked((holder.view.getTag()) as TitleListItem)
        }

        private fun onOwnerInfoClick(adapter: SearchListAdapter, v: View) {
            var ownerId = ""
            // The owner id is read from the loaded state of the list bound to this row. A missing
            // or empty id is ignored.
            val list = view.getTag() as? TitleListItem
            if (list != null) {
                synchronized(adapter.itemsById) {
                    ownerId = adapter.itemsById.get(list.idOnServer)?.ownerId ?: ""
                }
            }
            if (!TextUtils.isEmpty(ownerId)) {
                val listener = adapter.listenerRef.get()
                listener?.onOwnerClicked(ownerId)
            }
        }
    }
}
