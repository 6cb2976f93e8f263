/*
 * Builds the toolbar action items, and on phone layouts an overflow popup, for an item details
 * screen. Which actions appear depends on the item's type, on whether its data source is DB or
 * SERVER, on the isTablet resource and on two reordering modes. The host must call setMenu before
 * rebuildMenu. rebuildMenu stores each MenuItem it creates in a field and records the item's
 * server id, and the update methods and the friend-status callback later read those. Taps go to
 * the ItemDetailsMenuListener. The update methods restyle existing items in place for the loading,
 * watched, lent, liked and add-to-collection states. Friend collections are fetched by a
 * background FriendStatusTask, and its result is accepted only when it matches the id of the last
 * built item.
 */
package app.itemdetails

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.database.ItemDatabase
import app.itemdetails2.FriendStatusTask
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.popup.PopupMenuView
import app.ui.ThemeUtils
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymovies4forandroidfree.R.id as ViewIds
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

/**
 * Builds and updates the toolbar menu and the overflow popup of the item details screen.
 */
class CollectionHelper(
    private val activity: Activity,
    private val listener: ItemDetailsMenuListener
) : FriendStatusTask.FriendStatusListener {

    /**
     * Receives every user action from both the toolbar items and the popup rows. A popup row calls
     * its method and then dismisses the popup, while a toolbar item calls its method directly.
     * onConvert and onDownload come only from popup rows. onWatchedToggle and onLike come only
     * from toolbar buttons. onFieldsOrderDone and onSectionsOrderDone come only from the Done item
     * added in the two reordering modes.
     */
    interface ItemDetailsMenuListener {
        fun onWatchedToggle()
        fun onLoan()
        /**
         * Fired only by the like button, which is built for title lists alone.
         */
        fun onLike()
        fun onContribute()
        fun onEdit()
        fun onDelete()
        fun onShare()
        fun onConvert()
        fun onDownload()
        fun onConfigure()
        fun onAddToCollection()
        /**
         * Gets the list currently stored by the last accepted friend-status result, read at the
         * moment of the tap. It is null until such a result arrives, or when that result carried
         * null.
         */
        fun onFriendsCollectionsChanged(friendCollections: ArrayList<*>?)
        fun onFieldsOrderDone()
        fun onSectionsOrderDone()
    }

    /**
     * Handles to the MenuItems created by rebuildMenu. Each field is reassigned only on the code
     * paths that add that item, and menu.clear() does not reset the fields. A field can therefore
     * still hold an item from an earlier build. The update methods use safe calls, so a null field
     * is simply skipped.
     */
    private var watchedItem: MenuItem? = null
    private var likeItem: MenuItem? = null
    private var lentItem: MenuItem? = null
    private var editItem: MenuItem? = null
    private var contributeItem: MenuItem? = null
    private var shareItem: MenuItem? = null
    private var configureItem: MenuItem? = null
    /**
     * loadFriendCollections sets this item disabled with the inactive icon. onFriendStatusLoaded
     * then enables it with the active icon when a non-empty list arrives, or keeps it inactive
     * otherwise.
     */
    private var friendCollectionsItem: MenuItem? = null
    private var deleteItem: MenuItem? = null
    /**
     * Restyled in place by updateAddToCollectionItem. rebuildMenu adds it only on SERVER-sourced
     * paths and on paths for episodes that are not hidden.
     */
    private var addToCollectionItem: MenuItem? = null
    private var fieldsDoneItem: MenuItem? = null
    /**
     * Assigned only in sections-order mode. setSectionsDoneEnabled toggles its enabled state after
     * it is built.
     */
    private var sectionsDoneItem: MenuItem? = null
    /**
     * Added only on phone layouts with the DB source, or for hidden episodes on phones. A tap on
     * it refreshes the popup rows and then shows the popup.
     */
    private var overflowItem: MenuItem? = null

    /**
     * One popup is created per helper and reused for every overflow tap. updateViewsForItem shows
     * or hides its rows right before each display.
     */
    private val popup = PopupMenuView(activity)
    /**
     * Rows of the popup content, found once in init. updateViewsForItem rewrites their visibility,
     * and the loan row's text, for the current item every time the popup opens.
     */
    private val editView: TextView
    private val contributeView: TextView
    private val convertView: TextView
    private val downloadView: TextView
    private val loanView: TextView
    private val shareView: TextView
    private val configureView: TextView
    private val deleteView: TextView
    /**
     * Last list delivered by a friend-status result whose status was null or empty. It is passed
     * unchanged to onFriendsCollectionsChanged when the friends item is tapped.
     */
    private var friendCollections: ArrayList<*>? = null
    /**
     * Server id of the item the menu was last fully built for, written at the end of rebuildMenu.
     * onFriendStatusLoaded compares each incoming result against it so that results for other
     * items are ignored.
     */
    private var itemId: String? = null

    /**
     * Supplied by the host through setMenu. While it is null, rebuildMenu and clearMenu change
     * nothing.
     */
    private var menu: Menu? = null

    /**
     * Wires each popup row once: a tap calls the matching listener method and then closes the
     * popup. Row visibility is not set here; updateViewsForItem decides it on each overflow tap.
     */
    init {
        // The non-null assertion makes the constructor throw if inflateContent returns null,
        // because every row lookup below depends on this view.
        val view = popup.inflateContent(R.layout.drop_down_menu_item_details_overflow, null)!!

        editView = view.findViewById(ViewIds.menu_item_edit)
        editView.setOnClickListener { listener.onEdit(); popup.dismiss() }

        contributeView = view.findViewById(ViewIds.menu_item_contribute_to_service)
        contributeView.setOnClickListener { listener.onContribute(); popup.dismiss() }

        convertView = view.findViewById(ViewIds.menu_item_convert)
        convertView.setOnClickListener { listener.onConvert(); popup.dismiss() }

        downloadView = view.findViewById(ViewIds.menu_item_download)
        downloadView.setOnClickListener { listener.onDownload(); popup.dismiss() }

        loanView = view.findViewById(ViewIds.menu_item_loan_to)
        loanView.setOnClickListener { listener.onLoan(); popup.dismiss() }

        shareView = view.findViewById(ViewIds.menu_item_share)
        shareView.setOnClickListener { listener.onShare(); popup.dismiss() }

        configureView = view.findViewById(ViewIds.menu_item_configure)
        configureView.setOnClickListener { listener.onConfigure(); popup.dismiss() }

        deleteView = view.findViewById(ViewIds.menu_item_delete)
        deleteView.setOnClickListener { listener.onDelete(); popup.dismiss() }
    }

    /**
     * Returns a fresh progress-bar view for an add-to-collection item whose add is pending. A new
     * view is inflated on every call because an Android view can have only one parent, so one
     * instance cannot serve two menu items.
     */
    private fun createProgressBarView(): View =
        LayoutInflater.from(activity).inflate(R.layout.menu_item_progress_bar, null, false)

    /**
     * Picks the title with the most characters among the eight strings listed, so the popup width
     * follows the longest label. Length is counted in characters, not in rendered width.
     */
    private fun longestMenuItemTitle(): String {
        val titles = arrayOf(
            activity.getString(R.string.edit),
            activity.getString(R.string.convert),
            activity.getString(R.string.download),
            activity.getString(R.string.loan_to),
            activity.getString(R.string.share_facebook),
            activity.getString(R.string.share_twitter),
            activity.getString(R.string.configure),
            activity.getString(R.string.delete)
        )
        var longest = ""
        for (title in titles) {
            // The comparison is strictly greater, so ties keep the earlier title. For example,
            // lengths 4, 7 and 7 return the first of the two 7-character titles.
            if (title.length > longest.length) longest = title
        }
        return longest
    }

    /**
     * Measures the text in the same layout used for popup rows and adds the left padding dimension
     * twice, once for each side. The result is used as the fixed popup width.
     */
    private fun measureMenuItemWidth(text: String): Int {
        // The TextView is inflated with a null parent, so it can be measured without being
        // attached to any window.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val textView = inflater.inflate(R.layout.drop_down_menu_text_item, null, false) as TextView
        textView.text = text
        // With UNSPECIFIED specs the TextView reports the full width it wants for the text, with
        // no limit from a parent.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // getDimension returns pixels as a float, and toInt() truncates the sum. For example, a
        // measured width of 180 with padding 16.5 gives 180 + 33.0 = 213. A padding of 16.25 gives
        // 212.5, which becomes 212.
        return (textView.measuredWidth + activity.resources.getDimension(R.dimen.drop_down_menu_item_left_padding) * 2).toInt()
    }

    /**
     * Refreshes the popup rows for the current item each time the overflow item is tapped. The
     * private flags, loan state and host preferences are therefore read at that moment, not at
     * build time. Each branch casts the item to the class that matches its itemType, and a
     * mismatch throws ClassCastException. After the rows are set, the popup's width and height are
     * applied.
     */
    private fun updateViewsForItem(item: MediaItem, dataSource: ConnectionType) {
        // Reset first because the title-list branch hides this row and the same view is reused.
        // Without this reset, a disc shown after a title list would keep its configure row hidden.
        configureView.visibility = View.VISIBLE
        when (item.itemType) {
            ItemType.DISC -> {
                val disc = item as Disc2
                // Edit and contribute appear together, and only for private discs.
                editView.visibility = if (disc.isPrivate) View.VISIBLE else View.GONE
                contributeView.visibility = if (disc.isPrivate) View.VISIBLE else View.GONE
                // Each host preference falls back to an empty string when the preferences object
                // is null or the key is absent.
                val pcHost = AppSettings.getPreferences()?.getString("whs_host", "") ?: ""
                val pcLocalHost = AppSettings.getPreferences()?.getString("whs_local_host", "") ?: ""
                // True only when both hosts are null or empty. A single configured host is enough
                // to show the convert and download rows.
                val isWhsHostNull = TextUtils.isEmpty(pcHost) && TextUtils.isEmpty(pcLocalHost)
                convertView.visibility = if (!isWhsHostNull) View.VISIBLE else View.GONE
                downloadView.visibility = if (!isWhsHostNull) View.VISIBLE else View.GONE
                loanView.visibility = View.VISIBLE
                // The same row switches between the loan-to label and the lent-returned label
                // depending on whether the item is currently lent. Either way, a tap goes to
                // onLoan.
                loanView.setText(if (!item.crew.loan.isLent) R.string.loan_to else R.string.lent_returned)
                shareView.visibility = View.VISIBLE
                // Delete is offered only when the data source is DB. SERVER items never show this
                // row.
                deleteView.visibility = if (dataSource == ConnectionType.DB) View.VISIBLE else View.GONE
            }
            ItemType.MOVIE -> {
                val movie = item as Movie
                editView.visibility = if (movie.isPrivate) View.VISIBLE else View.GONE
                contributeView.visibility = if (movie.isPrivate) View.VISIBLE else View.GONE
                // Movies never get convert or download, unlike discs.
                convertView.visibility = View.GONE
                downloadView.visibility = View.GONE
                loanView.visibility = View.VISIBLE
                loanView.setText(if (!item.crew.loan.isLent) R.string.loan_to else R.string.lent_returned)
                shareView.visibility = View.VISIBLE
                deleteView.visibility = if (dataSource == ConnectionType.DB) View.VISIBLE else View.GONE
            }
            ItemType.TV_SERIES -> {
                val series = item as TvSeries
                editView.visibility = if (series.isPrivate) View.VISIBLE else View.GONE
                contributeView.visibility = if (series.isPrivate) View.VISIBLE else View.GONE
                convertView.visibility = View.GONE
                downloadView.visibility = View.GONE
                // Series hide the loan row entirely, so its text is not touched.
                loanView.visibility = View.GONE
                shareView.visibility = View.VISIBLE
                deleteView.visibility = if (dataSource == ConnectionType.DB) View.VISIBLE else View.GONE
            }
            // Episodes skip the data-source check. Only a hidden episode shows delete, and edit
            // and contribute are always hidden.
            ItemType.TV_SERIES_EPISODE -> {
                contributeView.visibility = View.GONE
                editView.visibility = View.GONE
                convertView.visibility = View.GONE
                downloadView.visibility = View.GONE
                loanView.visibility = View.GONE
                shareView.visibility = View.VISIBLE
                deleteView.visibility = if ((item as TvSeriesEpisode).isHidden) View.VISIBLE else View.GONE
            }
            // Movie collections follow the series rules: the private flag gates edit and
            // contribute, and there is no loan, convert or download.
            ItemType.MOVIE_COLLECTION -> {
                val col1 = item as MovieCollectionItem
                editView.visibility = if (col1.isPrivate) View.VISIBLE else View.GONE
                contributeView.visibility = if (col1.isPrivate) View.VISIBLE else View.GONE
                convertView.visibility = View.GONE
                downloadView.visibility = View.GONE
                loanView.visibility = View.GONE
                shareView.visibility = View.VISIBLE
                deleteView.visibility = if (dataSource == ConnectionType.DB) View.VISIBLE else View.GONE
            }
            ItemType.TITLE_LIST -> {
                val col = item as TitleListItem
                // Title lists gate edit on ownCreation rather than on a private flag, and never
                // offer contribute.
                editView.visibility = if (col.ownCreation) View.VISIBLE else View.GONE
                contributeView.visibility = View.GONE
                convertView.visibility = View.GONE
                downloadView.visibility = View.GONE
                loanView.visibility = View.GONE
                // This is the only branch that hides configureView.
                configureView.visibility = View.GONE
                shareView.visibility = View.VISIBLE
                deleteView.visibility = if (dataSource == ConnectionType.DB) View.VISIBLE else View.GONE
            }
            else -> TODO("Not implemented for ${item.itemType}")
        }
        // The width is recomputed on each opening from the longest label string.
        popup.setPopupWidth(measureMenuItemWidth(longestMenuItemTitle()))
        // WRAP_CONTENT lets the height follow however many rows are visible for this item.
        popup.setPopupHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Implements FriendStatusListener; loadFriendCollections hands this helper to the
     * FriendStatusTask. A result whose checkedItemIdOnServer differs from the id recorded by the
     * last rebuildMenu is ignored. For example, if the user moved from item A to item B before A's
     * lookup finished, the check compares A to B and drops A's result. Only a result with a null
     * or empty status changes anything. Any other status leaves the stored list and the friends
     * item exactly as they were.
     */
    override fun onFriendStatusLoaded(status: String?, checkedItemIdOnServer: String?, friendCollections: ArrayList<*>?) {
        // Kotlin's != compares the string contents and treats two nulls as equal.
        if (checkedItemIdOnServer != this.itemId) return
        if (TextUtils.isEmpty(status)) {
            // Stored even when the list is null or empty, replacing any earlier list, so the next
            // tap on the friends item reports this result.
            this.friendCollections = friendCollections
            // A null list and an empty list are treated the same: both leave the friends item
            // disabled with the inactive icon.
            if (friendCollections != null && !friendCollections.isEmpty()) {
                friendCollectionsItem?.isEnabled = true
                friendCollectionsItem?.setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_active_drawable))
            } else {
                friendCollectionsItem?.isEnabled = false
                friendCollectionsItem?.setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
            }
        }
    }

    /**
     * Safe call: this does nothing until a sections-order build has created the Done item.
     */
    fun setSectionsDoneEnabled(enabled: Boolean) {
        sectionsDoneItem?.isEnabled = enabled
    }

    /**
     * Must be called with the host's options menu before rebuildMenu or clearMenu. Passing null
     * makes both methods do nothing.
     */
    fun setMenu(menu: Menu?) {
        this.menu = menu
    }

    /**
     * Restyles the existing add-to-collection item in place from the current database state,
     * without rebuilding the rest of the menu. If the item is in the collection or its add is
     * pending, it is disabled with the disabled icon. Otherwise, if a disc with the same IMDB id
     * exists, it is enabled with the orange icon. Otherwise it is enabled with the themed icon.
     * Unlike rebuildMenu, this never shows a progress bar for a pending add.
     */
    fun updateAddToCollectionItem(item: MediaItem) {
        // Returns early when no add-to-collection item has been built.
        val menuItem = addToCollectionItem ?: return
        val db = ItemDatabase
        val itemStatus = db.getItemStatus(item.idOnServer)
        itemStatus.hasError()
        // Only an explicit true counts as in the collection; false or a null value do not.
        val isItemInCollection = itemStatus.value == true
        // Checked separately from the status, so an item whose add is still pending is also
        // treated as not addable.
        val isItemAddPending = db.isItemAddPending(item.idOnServer)
        // The IMDB id comes from the disc's own imdbId field, or from the "IMDB" entry of
        // remoteIds for movies and series. Other types get an empty id.
        val imdbId: String = when (item.itemType) {
            ItemType.DISC -> (item as Disc2).imdbId ?: ""
            ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
            ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
            else -> ""
        }
        // Short-circuit evaluation: hasDiscItemByImdbId runs only for a non-empty id. For example,
        // a movie whose remoteIds has no "IMDB" key yields an empty id and is never treated as
        // owned, with no database query.
        val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

        when {
            // This branch only disables the item and sets its icon. Any action view or click
            // listener it already had stays in place.
            isItemInCollection || isItemAddPending -> {
                menuItem.setIcon(R.drawable.add_to_collection_disabled)
                menuItem.isEnabled = false
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            isItemOwned -> {
                // Removing the action view lets the icon show again if rebuildMenu had installed
                // the pending progress bar.
                menuItem.setActionView(null as View?)
                menuItem.isEnabled = true
                menuItem.setIcon(R.drawable.add_to_collection_orange)
                // The listener is attached here because items that rebuildMenu built in the
                // pending or in-collection state were created without one. Returning true marks
                // the tap as handled.
                menuItem.setOnMenuItemClickListener {
                    listener.onAddToCollection()
                    true
                }
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            else -> {
                menuItem.setActionView(null as View?)
                menuItem.isEnabled = true
                // Same as the owned case apart from the themed default icon.
                menuItem.setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                menuItem.setOnMenuItemClickListener {
                    listener.onAddToCollection()
                    true
                }
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    /**
     * Resets the friends item to disabled with the inactive icon, then starts a FriendStatusTask
     * on the shared thread-pool executor; the result arrives through onFriendStatusLoaded. Call it
     * after rebuildMenu, so that itemId already holds this item's id and the result is not
     * dropped. The task gets only a WeakReference to this helper, so the helper can be
     * garbage-collected while the lookup runs.
     */
    fun loadFriendCollections(item: MediaItem) {
        // Returns without starting a lookup when no friends item has been created.
        val menuItem = friendCollectionsItem ?: return
        menuItem.isEnabled = false
        menuItem.setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
        // THREAD_POOL_EXECUTOR lets this lookup run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        FriendStatusTask(item, WeakReference(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Switches the lent button between a loading state and its final style. With showProgressBar
     * true, the button container becomes INVISIBLE, which keeps its space in the toolbar, and the
     * progress bar is shown. With false, the container returns and the progress bar is hidden.
     * Every lookup uses safe calls, so nothing happens if the lent item or any of its views is
     * absent.
     */
    fun updateLentButton(item: MediaItem, showProgressBar: Boolean) {
        if (showProgressBar) {
            lentItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)?.visibility = View.INVISIBLE
            lentItem?.actionView?.findViewById<ProgressBar>(ViewIds.placeholder)?.visibility = View.VISIBLE
        } else {
            lentItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)?.visibility = View.VISIBLE
            lentItem?.actionView?.findViewById<ProgressBar>(ViewIds.placeholder)?.visibility = View.INVISIBLE
            // The lent state comes from item.crew.loan.isLent. When lent, the label uses the
            // toolbar color on the selected background; otherwise it uses the details text color
            // on a toolbar-colored background. The label text is not changed here and stays as set
            // at build time.
            if (item.crew.loan.isLent) {
                lentItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
                lentItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
            } else {
                lentItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
                lentItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            }
        }
    }

    /**
     * Same loading and final-state switch as the lent button, applied to the like button. Any item
     * that is not a TitleListItem returns immediately, and the smart cast after that check gives
     * access to excludedFromSync.
     */
    fun updateLikeButton(item: MediaItem, showProgressBar: Boolean) {
        if (item !is TitleListItem) return
        if (showProgressBar) {
            likeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)?.visibility = View.INVISIBLE
            likeItem?.actionView?.findViewById<ProgressBar>(ViewIds.placeholder)?.visibility = View.VISIBLE
        } else {
            likeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)?.visibility = View.VISIBLE
            likeItem?.actionView?.findViewById<ProgressBar>(ViewIds.placeholder)?.visibility = View.INVISIBLE
            // The icon is made visible before the branch below chooses its drawable.
            likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.visibility = View.VISIBLE
            // A title list with excludedFromSync true gets the liked label and icon; otherwise it
            // gets the like label and the not-liked icon. The text color is the same in both
            // states.
            if (item.excludedFromSync) {
                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.liked)
                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.setImageDrawable(ThemeUtils.getThemedIcon(activity, R.drawable.liked))
            } else {
                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.like)
                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.setImageDrawable(ThemeUtils.getThemedIcon(activity, R.drawable.not_liked))
            }
        }
    }

    /**
     * Loading and final-state switch for the watched button. Unlike the lent button, it also
     * rewrites the label, so the text always matches the state after a toggle.
     */
    fun updateWatchedButton(item: MediaItem, showProgressBar: Boolean) {
        if (showProgressBar) {
            watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)?.visibility = View.INVISIBLE
            watchedItem?.actionView?.findViewById<ProgressBar>(ViewIds.placeholder)?.visibility = View.VISIBLE
        } else {
            watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)?.visibility = View.VISIBLE
            watchedItem?.actionView?.findViewById<ProgressBar>(ViewIds.placeholder)?.visibility = View.INVISIBLE
            // The item counts as watched when crew.calroLia is non-empty. Non-empty shows the
            // watched label in the toolbar color on the selected background. Empty shows the
            // not-watched label in the details text color on a toolbar-colored background.
            if (item.crew.calroLia.isNotEmpty()) {
                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.watched)
            } else {
                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.not_watched)
            }
        }
    }

    /**
     * Empties the host menu and blanks the action bar title. It does nothing if no menu has been
     * set. The cast throws if the activity is not a MainBaseActivity, and the non-null assertion
     * throws if it has no support action bar.
     */
    fun clearMenu() {
        val m = menu ?: return
        m.clear()
        (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.empty_string)
    }

    /**
     * Rebuilds every toolbar item for the given item. The reordering modes take priority: each
     * shows only a titled Done item. Otherwise the layout is chosen by item type, then by the
     * isTablet resource, then by data source. Tablets give each action its own toolbar item.
     * Phones with the DB source keep a few items and move the rest into the popup. SERVER sources
     * offer the add-to-collection item instead of editing actions. Every item is shown with
     * SHOW_AS_ACTION_ALWAYS, so none falls into the system overflow.
     */
    fun rebuildMenu(item: MediaItem?, itemDataSource: ConnectionType, isOrderSectionsMode: Boolean, isOrderFieldsMode: Boolean) {
        // Clearing happens before the null checks, so a null item still leaves an empty toolbar.
        // The early return then keeps itemId at its previous value.
        menu?.clear()
        if (item == null) return
        // A null menu returns before itemId is updated, so friend-status results are still checked
        // against the earlier id.
        val m = menu ?: return

        // Sections mode is checked first, so if both mode flags are true only the sections Done
        // item appears.
        if (isOrderSectionsMode) {
            (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.sections_order)
            // Both Done items share the action_bar_btn_done id, and every item here is added with
            // order 0, so placement follows the add sequence. Returning true from the click
            // listener marks the tap as handled.
            sectionsDoneItem = m.add(0, ViewIds.action_bar_btn_done, 0, activity.getString(R.string.done))
                .setOnMenuItemClickListener {
                    listener.onSectionsOrderDone()
                    true
                }
            sectionsDoneItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else if (isOrderFieldsMode) {
            (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.fields_order)
            fieldsDoneItem = m.add(0, ViewIds.action_bar_btn_done, 0, activity.getString(R.string.done))
                .setOnMenuItemClickListener {
                    listener.onFieldsOrderDone()
                    true
                }
            fieldsDoneItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            (activity as MainBaseActivity).supportActionBar!!.setTitle(R.string.empty_string)
            // The branches below read isTablet from resources on every rebuild, so the value for
            // the current configuration applies.
            when (item.itemType) {
                ItemType.DISC -> {
                    // Tablet layout for discs: every action is its own toolbar item and nothing
                    // goes into the popup.
                    if ((activity as MainBaseActivity).resources.getBoolean(R.bool.isTablet)) {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                // Text buttons use the inflated toolbar_text_button layout as an
                                // action view. Taps are attached to its inner button container
                                // because a custom action view handles its own touches, and the
                                // menu item's click listener is not called for them.
                                watchedItem = m.add(0, ViewIds.action_bar_btn_watched, 0, activity.getString(R.string.watched))
                                watchedItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                // These non-null assertions throw if the inflated layout lacks the
                                // button container. Most other branches use safe calls, which skip
                                // silently instead.
                                watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)!!
                                    .setOnClickListener { listener.onWatchedToggle() }
                                watchedItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                // Styles the new button for the current watched state straight
                                // away. updateWatchedButton also writes the label, which is why no
                                // text is assigned above in this branch.
                                updateWatchedButton(item, false)

                                // The lent button is built like the watched button, but its label
                                // is fixed here, because updateLentButton changes only color and
                                // background.
                                lentItem = m.add(0, ViewIds.action_bar_btn_lent, 0, activity.getString(R.string.lent))
                                lentItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                lentItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)!!
                                    .setOnClickListener { listener.onLoan() }
                                lentItem?.actionView?.findViewById<TextView>(ViewIds.button_text)!!.text = activity.getString(R.string.lent)
                                lentItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateLentButton(item, false)

                                // Edit and contribute are offered only for private discs. The cast
                                // also assumes that a DISC item is always a Disc2.
                                if ((item as Disc2).isPrivate) {
                                    editItem = m.add(0, ViewIds.action_bar_btn_edit, 0, activity.getString(R.string.edit))
                                    editItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    editItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)!!
                                        .setOnClickListener { listener.onEdit() }
                                    editItem?.actionView?.findViewById<TextView>(ViewIds.button_text)!!.text = activity.getString(R.string.edit)
                                    editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                    contributeItem = m.add(0, ViewIds.action_bar_btn_contribute_to_service, 0, activity.getString(R.string.contribute_to_service))
                                    contributeItem!!.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    contributeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onContribute() }
                                    contributeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.contribute_to_service)
                                    contributeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }

                                // Share is added for every DB disc, whatever the private flag.
                                shareItem = m.add(0, ViewIds.action_bar_btn_share, 0, activity.getString(R.string.share))
                                shareItem!!.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                shareItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onShare() }
                                shareItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.share)
                                shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Icon-only items use a plain icon with a menu click listener
                                // instead of an action view, so a tap reaches
                                // setOnMenuItemClickListener directly.
                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // The friends item starts with the inactive icon but is not
                                // disabled here. A tap before a lookup result arrives passes
                                // whatever list is stored at that moment.
                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        // The lambda reads the friendCollections field at tap
                                        // time, so it picks up a list stored after the build by
                                        // onFriendStatusLoaded.
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Delete is added for every DB disc on tablets.
                                deleteItem = m.add(0, ViewIds.action_bar_btn_delete, 0, activity.getString(R.string.delete))
                                    .setIcon(R.drawable.ic_delete)
                                    .setOnMenuItemClickListener {
                                        listener.onDelete()
                                        true
                                    }
                                deleteItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // SERVER discs on tablets get configure, friends and an
                            // add-to-collection item whose look depends on the database state;
                            // there is no watched, lent, edit, share or delete.
                            ConnectionType.SERVER -> {
                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Same status lookup as updateAddToCollectionItem, except that
                                // here the pending and in-collection states get different looks.
                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                val isItemAddPending = db.isItemAddPending(item.idOnServer)
                                // Within the disc branch only the DISC arm can match, so the id
                                // always comes from Disc2.imdbId.
                                val imdbId = when (item.itemType) {
                                    ItemType.DISC -> (item as Disc2).imdbId ?: ""
                                    ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                                    ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                                    else -> ""
                                }
                                val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

                                // Order matters: pending is tested first, so an item that is both
                                // pending and in the collection shows the progress bar. Example:
                                // pending false, in collection false, and an owned IMDB id gives
                                // the orange icon. With no owned id, the same case falls to the
                                // themed default.
                                when {
                                    // The progress-bar action view takes the place of the icon
                                    // until updateAddToCollectionItem removes it.
                                    isItemAddPending -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setActionView(createProgressBarView())
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    // Built disabled and with no click listener.
                                    // updateAddToCollectionItem attaches one if the state later
                                    // allows adding.
                                    isItemInCollection -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_disabled)
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    // The orange icon marks that a disc with the same IMDB id
                                    // already exists, but adding stays enabled.
                                    isItemOwned -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_orange)
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    else -> {
                                        // Default state: enabled with the themed icon, and a tap
                                        // goes to onAddToCollection.
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    } else {
                        // Phone layout for discs.
                        when (itemDataSource) {
                            // Phone DB discs keep watched, friends and overflow in the toolbar.
                            // Lent, edit, contribute, convert, download, share, configure and
                            // delete are reached through the popup, subject to
                            // updateViewsForItem's own rules.
                            ConnectionType.DB -> {
                                watchedItem = m.add(0, ViewIds.action_bar_btn_watched, 0, activity.getString(R.string.watched))
                                watchedItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onWatchedToggle() }
                                // The label set here is overwritten straight away by
                                // updateWatchedButton with the watched or not-watched string.
                                watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.watched)
                                watchedItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateWatchedButton(item, false)

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // The overflow item opens the popup anchored at the top end of the
                                // screen.
                                overflowItem = m.add(0, ViewIds.action_bar_btn_overflow_menu, 0, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_overflow_menu))
                                    .setOnMenuItemClickListener {
                                        // The rows are recomputed on every tap from the item and
                                        // source captured by this lambda, so the popup describes
                                        // the item this build was made for.
                                        updateViewsForItem(item, itemDataSource)
                                        popup.showAtTopEnd()
                                        true
                                    }
                                overflowItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Phone SERVER discs have no configure item, unlike the tablet SERVER
                            // layout.
                            ConnectionType.SERVER -> {
                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Same three-check state lookup and precedence as the tablet
                                // SERVER branch.
                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                val isItemAddPending = db.isItemAddPending(item.idOnServer)
                                val imdbId = when (item.itemType) {
                                    ItemType.DISC -> (item as Disc2).imdbId ?: ""
                                    ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                                    ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                                    else -> ""
                                }
                                val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

                                when {
                                    isItemAddPending -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setActionView(createProgressBarView())
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemInCollection -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_disabled)
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemOwned -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_orange)
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    else -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    }
                }
                // Movies follow the disc layouts. On tablets, a read-only movie loses watched,
                // lent and delete. On phones, only the watched item depends on the read-only
                // check.
                ItemType.MOVIE -> {
                    if ((activity as MainBaseActivity).resources.getBoolean(R.bool.isTablet)) {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                // Read once and reused for both the watched/lent block and the
                                // delete item below.
                                val isItemReadOnly = ItemDatabase.isItemReadOnly(item.idOnServer)
                                // Watched and lent are built together, so a read-only movie shows
                                // neither.
                                if (!isItemReadOnly) {
                                    watchedItem = m.add(0, ViewIds.action_bar_btn_watched, 0, activity.getString(R.string.watched))
                                    watchedItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onWatchedToggle() }
                                    watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.watched)
                                    watchedItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    updateWatchedButton(item, false)

                                    lentItem = m.add(0, ViewIds.action_bar_btn_lent, 0, activity.getString(R.string.lent))
                                    lentItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    lentItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onLoan() }
                                    lentItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.lent)
                                    lentItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    updateLentButton(item, false)
                                }

                                // The cast assumes that a MOVIE item is always a Movie; edit and
                                // contribute appear only for private movies.
                                if ((item as Movie).isPrivate) {
                                    editItem = m.add(0, ViewIds.action_bar_btn_edit, 0, activity.getString(R.string.edit))
                                    editItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    editItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onEdit() }
                                    editItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.edit)
                                    editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                    contributeItem = m.add(0, ViewIds.action_bar_btn_contribute_to_service, 0, activity.getString(R.string.contribute_to_service))
                                    contributeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    contributeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onContribute() }
                                    contributeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.contribute_to_service)
                                    contributeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }

                                shareItem = m.add(0, ViewIds.action_bar_btn_share, 0, activity.getString(R.string.share))
                                shareItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                shareItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onShare() }
                                shareItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.share)
                                shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Delete follows the same read-only rule as watched and lent.
                                if (!isItemReadOnly) {
                                    deleteItem = m.add(0, ViewIds.action_bar_btn_delete, 0, activity.getString(R.string.delete))
                                        .setIcon(R.drawable.ic_delete)
                                        .setOnMenuItemClickListener {
                                            listener.onDelete()
                                            true
                                        }
                                    deleteItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }
                            }
                            // Tablet SERVER movies: configure, friends and the add item, exactly
                            // as for SERVER discs.
                            ConnectionType.SERVER -> {
                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                val isItemAddPending = db.isItemAddPending(item.idOnServer)
                                // Only the MOVIE arm applies here, so the id is read from
                                // remoteIds["IMDB"].
                                val imdbId = when (item.itemType) {
                                    ItemType.DISC -> (item as Disc2).imdbId ?: ""
                                    ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                                    ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                                    else -> ""
                                }
                                val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

                                when {
                                    isItemAddPending -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setActionView(createProgressBarView())
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemInCollection -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_disabled)
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemOwned -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_orange)
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    else -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    } else {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                // Here the read-only check affects only the watched item. Lent and
                                // delete are still reachable through the popup, which does not
                                // consult isItemReadOnly.
                                if (!ItemDatabase.isItemReadOnly(item.idOnServer)) {
                                    watchedItem = m.add(0, ViewIds.action_bar_btn_watched, 0, activity.getString(R.string.watched))
                                    watchedItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onWatchedToggle() }
                                    watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.watched)
                                    watchedItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    updateWatchedButton(item, false)
                                }

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Everything else for a phone DB movie, including loan, share,
                                // configure and delete, is in the popup.
                                overflowItem = m.add(0, ViewIds.action_bar_btn_overflow_menu, 0, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_overflow_menu))
                                    .setOnMenuItemClickListener {
                                        updateViewsForItem(item, itemDataSource)
                                        popup.showAtTopEnd()
                                        true
                                    }
                                overflowItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Phone SERVER movies: friends plus the add item, without configure.
                            ConnectionType.SERVER -> {
                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                val isItemAddPending = db.isItemAddPending(item.idOnServer)
                                val imdbId = when (item.itemType) {
                                    ItemType.DISC -> (item as Disc2).imdbId ?: ""
                                    ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                                    ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                                    else -> ""
                                }
                                val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

                                when {
                                    isItemAddPending -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setActionView(createProgressBarView())
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemInCollection -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_disabled)
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemOwned -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_orange)
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    else -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    }
                }
                // TV series never get watched or lent items. On tablets, the DB source shows edit
                // and contribute for private series, plus share, configure, friends and delete.
                ItemType.TV_SERIES -> {
                    if ((activity as MainBaseActivity).resources.getBoolean(R.bool.isTablet)) {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                if ((item as TvSeries).isPrivate) {
                                    editItem = m.add(0, ViewIds.action_bar_btn_edit, 0, activity.getString(R.string.edit))
                                    editItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    editItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onEdit() }
                                    editItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.edit)
                                    editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                    contributeItem = m.add(0, ViewIds.action_bar_btn_contribute_to_service, 0, activity.getString(R.string.contribute_to_service))
                                    contributeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    contributeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onContribute() }
                                    contributeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.contribute_to_service)
                                    contributeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }

                                shareItem = m.add(0, ViewIds.action_bar_btn_share, 0, activity.getString(R.string.share))
                                shareItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                shareItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onShare() }
                                shareItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.share)
                                shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Delete is added for every DB series, with no read-only check.
                                deleteItem = m.add(0, ViewIds.action_bar_btn_delete, 0, activity.getString(R.string.delete))
                                    .setIcon(R.drawable.ic_delete)
                                    .setOnMenuItemClickListener {
                                        listener.onDelete()
                                        true
                                    }
                                deleteItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Tablet SERVER series: configure, friends and the four-state add
                            // item.
                            ConnectionType.SERVER -> {
                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                val isItemAddPending = db.isItemAddPending(item.idOnServer)
                                // Only the TV_SERIES arm applies, so the id is read from
                                // remoteIds["IMDB"].
                                val imdbId = when (item.itemType) {
                                    ItemType.DISC -> (item as Disc2).imdbId ?: ""
                                    ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                                    ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                                    else -> ""
                                }
                                val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

                                when {
                                    isItemAddPending -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setActionView(createProgressBarView())
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemInCollection -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_disabled)
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemOwned -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_orange)
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    else -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    } else {
                        when (itemDataSource) {
                            // Phone DB series keep only friends and overflow in the toolbar. Edit,
                            // contribute, share, configure and delete are in the popup.
                            ConnectionType.DB -> {
                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                overflowItem = m.add(0, ViewIds.action_bar_btn_overflow_menu, 0, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_overflow_menu))
                                    .setOnMenuItemClickListener {
                                        updateViewsForItem(item, itemDataSource)
                                        popup.showAtTopEnd()
                                        true
                                    }
                                overflowItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Phone SERVER series: friends plus the add item.
                            ConnectionType.SERVER -> {
                                friendCollectionsItem = m.add(0, ViewIds.action_bar_btn_in_friends_collection, 0, activity.getString(R.string.in_friends_collections))
                                    .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_in_friends_collections_inactive_drawable))
                                    .setOnMenuItemClickListener {
                                        listener.onFriendsCollectionsChanged(friendCollections)
                                        true
                                    }
                                friendCollectionsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                val isItemAddPending = db.isItemAddPending(item.idOnServer)
                                val imdbId = when (item.itemType) {
                                    ItemType.DISC -> (item as Disc2).imdbId ?: ""
                                    ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                                    ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                                    else -> ""
                                }
                                val isItemOwned = !TextUtils.isEmpty(imdbId) && db.hasDiscItemByImdbId(imdbId)

                                when {
                                    isItemAddPending -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setActionView(createProgressBarView())
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemInCollection -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_disabled)
                                            .setEnabled(false)
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    isItemOwned -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(R.drawable.add_to_collection_orange)
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                    else -> {
                                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                            .setOnMenuItemClickListener {
                                                listener.onAddToCollection()
                                                true
                                            }
                                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    }
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    }
                }
                // Episodes ignore itemDataSource. isHidden alone chooses between the management
                // layout (watched, share, configure, delete) and the add layout. No friends item
                // is built for episodes.
                ItemType.TV_SERIES_EPISODE -> {
                    val episode = item as TvSeriesEpisode
                    if ((activity as MainBaseActivity).resources.getBoolean(R.bool.isTablet)) {
                        // Hidden episodes on tablets get watched, share, configure and delete.
                        if (episode.isHidden) {
                            watchedItem = m.add(0, ViewIds.action_bar_btn_watched, 0, activity.getString(R.string.watched))
                            watchedItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                            watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.watched)
                            watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                ?.setOnClickListener { listener.onWatchedToggle() }
                            watchedItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            updateWatchedButton(item, false)

                            shareItem = m.add(0, ViewIds.action_bar_btn_share, 0, activity.getString(R.string.share))
                            shareItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                            shareItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                ?.setOnClickListener { listener.onShare() }
                            shareItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.share)
                            shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                .setIcon(R.drawable.ic_settings)
                                .setOnMenuItemClickListener {
                                    listener.onConfigure()
                                    true
                                }
                            configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            deleteItem = m.add(0, ViewIds.action_bar_btn_delete, 0, activity.getString(R.string.delete))
                                .setIcon(R.drawable.ic_delete)
                                .setOnMenuItemClickListener {
                                    listener.onDelete()
                                    true
                                }
                            deleteItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        } else {
                            // Non-hidden episodes on tablets get configure and an always-enabled
                            // add item. No pending, in-collection or ownership check is made for
                            // episodes.
                            configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                .setIcon(R.drawable.ic_settings)
                                .setOnMenuItemClickListener {
                                    listener.onConfigure()
                                    true
                                }
                            configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                            addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                .setOnMenuItemClickListener {
                                    listener.onAddToCollection()
                                    true
                                }
                            addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        }
                    } else if (episode.isHidden) {
                        // Phone, hidden episode: watched plus overflow. The popup then shows
                        // share, configure and delete.
                        watchedItem = m.add(0, ViewIds.action_bar_btn_watched, 0, activity.getString(R.string.watched))
                        watchedItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                        watchedItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.watched)
                        watchedItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                            ?.setOnClickListener { listener.onWatchedToggle() }
                        watchedItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        updateWatchedButton(item, false)

                        overflowItem = m.add(0, ViewIds.action_bar_btn_overflow_menu, 0, activity.getString(R.string.menu))
                            .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_overflow_menu))
                            .setOnMenuItemClickListener {
                                updateViewsForItem(item, itemDataSource)
                                popup.showAtTopEnd()
                                true
                            }
                        overflowItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    } else {
                        // Phone, non-hidden episode: only the add item, with no overflow popup and
                        // no configure entry.
                        addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                            .setOnMenuItemClickListener {
                                listener.onAddToCollection()
                                true
                            }
                        addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    }
                }
                // Movie collections never get a friends item. Their SERVER layouts skip the
                // ownership check because no IMDB id is read.
                ItemType.MOVIE_COLLECTION -> {
                    if ((activity as MainBaseActivity).resources.getBoolean(R.bool.isTablet)) {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                // The cast assumes a MovieCollectionItem; edit and contribute
                                // appear only when it is private.
                                if ((item as MovieCollectionItem).isPrivate) {
                                    editItem = m.add(0, ViewIds.action_bar_btn_edit, 0, activity.getString(R.string.edit))
                                    editItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    editItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onEdit() }
                                    editItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.edit)
                                    editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                    contributeItem = m.add(0, ViewIds.action_bar_btn_contribute_to_service, 0, activity.getString(R.string.contribute_to_service))
                                    contributeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    contributeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                        ?.setOnClickListener { listener.onContribute() }
                                    contributeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.contribute_to_service)
                                    contributeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }

                                shareItem = m.add(0, ViewIds.action_bar_btn_share, 0, activity.getString(R.string.share))
                                shareItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                shareItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onShare() }
                                shareItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.share)
                                shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Delete is added for every DB movie collection.
                                deleteItem = m.add(0, ViewIds.action_bar_btn_delete, 0, activity.getString(R.string.delete))
                                    .setIcon(R.drawable.ic_delete)
                                    .setOnMenuItemClickListener {
                                        listener.onDelete()
                                        true
                                    }
                                deleteItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Tablet SERVER collection: configure plus the three-state add item.
                            ConnectionType.SERVER -> {
                                configureItem = m.add(0, ViewIds.action_bar_btn_configure, 0, activity.getString(R.string.configure))
                                    .setIcon(R.drawable.ic_settings)
                                    .setOnMenuItemClickListener {
                                        listener.onConfigure()
                                        true
                                    }
                                configureItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                // Pending is queried directly here. The precedence is still
                                // pending first, then in collection, then enabled.
                                if (db.isItemAddPending(item.idOnServer)) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setActionView(createProgressBarView())
                                        .setEnabled(false)
                                    addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else if (isItemInCollection) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(R.drawable.add_to_collection_disabled)
                                        .setEnabled(false)
                                    addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                    addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    } else {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                // A phone DB collection has only the overflow item; every action
                                // is in the popup.
                                overflowItem = m.add(0, ViewIds.action_bar_btn_overflow_menu, 0, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_overflow_menu))
                                    .setOnMenuItemClickListener {
                                        updateViewsForItem(item, itemDataSource)
                                        popup.showAtTopEnd()
                                        true
                                    }
                                overflowItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // A phone SERVER collection shows only the add item, without
                            // configure.
                            ConnectionType.SERVER -> {
                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                if (db.isItemAddPending(item.idOnServer)) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setActionView(createProgressBarView())
                                        .setEnabled(false)
                                    addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else if (isItemInCollection) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(R.drawable.add_to_collection_disabled)
                                        .setEnabled(false)
                                    addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                    addToCollectionItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    }
                }
                // Title lists show a like item in every layout. DB sources also get share and
                // delete, or an overflow popup on phones, and SERVER sources get the
                // add-to-collection item.
                ItemType.TITLE_LIST -> {
                    if ((activity as MainBaseActivity).resources.getBoolean(R.bool.isTablet)) {
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                // The label and icon set on this button are overwritten by
                                // updateLikeButton according to excludedFromSync.
                                likeItem = m.add(0, ViewIds.action_bar_btn_like, 0, activity.getString(R.string.like))
                                likeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                likeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onLike() }
                                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.like)
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.visibility = View.VISIBLE
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.setImageDrawable(ThemeUtils.getThemedIcon(activity, R.drawable.liked))
                                likeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                likeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                // Styles the like button for the current state immediately after
                                // it is built.
                                updateLikeButton(item, false)

                                // On tablets, edit is gated on isPrivate, while the phone popup
                                // gates its edit row on ownCreation.
                                if ((item as TitleListItem).isPrivate) {
                                    editItem = m.add(0, ViewIds.action_bar_btn_edit, 0, activity.getString(R.string.edit))
                                    // These non-null assertions throw if the action view or one of
                                    // its child ids is missing, instead of skipping as safe calls
                                    // would.
                                    editItem!!.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                    editItem!!.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)!!
                                        .setOnClickListener { listener.onEdit() }
                                    editItem!!.actionView?.findViewById<TextView>(ViewIds.button_text)!!.text = activity.getString(R.string.edit)
                                    editItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }

                                shareItem = m.add(0, ViewIds.action_bar_btn_share, 0, activity.getString(R.string.share))
                                shareItem!!.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                shareItem!!.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)!!
                                    .setOnClickListener { listener.onShare() }
                                shareItem!!.actionView?.findViewById<TextView>(ViewIds.button_text)!!.text = activity.getString(R.string.share)
                                shareItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                                // Delete is added for every DB title list on tablets; there is no
                                // configure item for title lists.
                                deleteItem = m.add(0, ViewIds.action_bar_btn_delete, 0, activity.getString(R.string.delete))
                                    .setIcon(R.drawable.ic_delete)
                                    .setOnMenuItemClickListener {
                                        listener.onDelete()
                                        true
                                    }
                                deleteItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Tablet SERVER title lists get like and the three-state add item, but
                            // no share or delete.
                            ConnectionType.SERVER -> {
                                likeItem = m.add(0, ViewIds.action_bar_btn_like, 0, activity.getString(R.string.like))
                                likeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                likeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onLike() }
                                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.like)
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.visibility = View.VISIBLE
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.setImageDrawable(ThemeUtils.getThemedIcon(activity, R.drawable.liked))
                                likeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateLikeButton(item, false)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                // Precedence is pending first, then in collection, then enabled;
                                // no ownership check is made for title lists.
                                if (db.isItemAddPending(item.idOnServer)) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setActionView(createProgressBarView())
                                        .setEnabled(false)
                                    addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else if (isItemInCollection) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(R.drawable.add_to_collection_disabled)
                                        .setEnabled(false)
                                    addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                    addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    } else {
                        // Phone DB title lists: like plus overflow.
                        when (itemDataSource) {
                            ConnectionType.DB -> {
                                likeItem = m.add(0, ViewIds.action_bar_btn_like, 0, activity.getString(R.string.like))
                                likeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                likeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onLike() }
                                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.like)
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.visibility = View.VISIBLE
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.setImageDrawable(ThemeUtils.getThemedIcon(activity, R.drawable.liked))
                                likeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateLikeButton(item, false)

                                // On phones the popup supplies edit (when ownCreation is true),
                                // share and delete, and hides configure for title lists.
                                overflowItem = m.add(0, ViewIds.action_bar_btn_overflow_menu, 0, activity.getString(R.string.menu))
                                    .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_overflow_menu))
                                    .setOnMenuItemClickListener {
                                        updateViewsForItem(item, itemDataSource)
                                        popup.showAtTopEnd()
                                        true
                                    }
                                overflowItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                            }
                            // Phone SERVER title lists: like plus the three-state add item, the
                            // same as on tablets.
                            ConnectionType.SERVER -> {
                                likeItem = m.add(0, ViewIds.action_bar_btn_like, 0, activity.getString(R.string.like))
                                likeItem?.setActionView((activity as MainBaseActivity).getLayoutInflater().inflate(R.layout.toolbar_text_button, null))
                                likeItem?.actionView?.findViewById<LinearLayout>(com.facebook.R.id.button)
                                    ?.setOnClickListener { listener.onLike() }
                                likeItem?.actionView?.findViewById<TextView>(ViewIds.button_text)?.text = activity.getString(R.string.like)
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.visibility = View.VISIBLE
                                likeItem?.actionView?.findViewById<ImageView>(ViewIds.button_icon)?.setImageDrawable(ThemeUtils.getThemedIcon(activity, R.drawable.liked))
                                likeItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                updateLikeButton(item, false)

                                val db = ItemDatabase
                                val itemStatus = db.getItemStatus(item.idOnServer)
                                itemStatus.hasError()
                                val isItemInCollection = itemStatus.value == true
                                if (db.isItemAddPending(item.idOnServer)) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setActionView(createProgressBarView())
                                        .setEnabled(false)
                                    addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else if (isItemInCollection) {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(R.drawable.add_to_collection_disabled)
                                        .setEnabled(false)
                                    addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else {
                                    addToCollectionItem = m.add(0, ViewIds.add_to_collection, 0, R.string.add_button)
                                        .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.add_to_collection_enabled_drawable))
                                        .setOnMenuItemClickListener {
                                            listener.onAddToCollection()
                                            true
                                        }
                                    addToCollectionItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                }
                            }
                            else -> TODO("Not implemented for $itemDataSource")
                        }
                    }
                }
                else -> TODO("Item details menu manager is not implemented for ${item.itemType}")
            }
        }
        // Recorded only after a full build, so onFriendStatusLoaded accepts results only for the
        // item last built. The early returns above leave the previous id in place.
        this.itemId = item.idOnServer
    }
}
