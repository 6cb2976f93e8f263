/*
 * Shows the user's collection as a wall grid in a RecyclerView and lets the user change the number
 * of rows with plus and minus buttons. load builds a CollectionWallAdapter and
 * CollectionFlowViewLayoutManager from ItemDatabase.getCollectionSettings(). It then restores a
 * scroll spot from currentItemPosition, searchText or scrollPosition. refreshView and
 * onTaskAccepted call updateCollectionState, which picks the placeholder text and tells the
 * presenter whether to enable its buttons and which filter hint to show. SyncManager callbacks can
 * arrive on any thread, so each one moves to the main thread before it drives the progress bar.
 * Cell clicks go through one shared TagClickListener to the presenter.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.flow

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.api.SyncManager.AddItemsRequest
import app.api.SyncManager.CollectionStage
import app.api.SyncManager.CoverResult
import app.api.SyncManager.DownloadRequest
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
import app.api.SyncManager.SyncRequest
import app.api.SyncManager.SyncResult
import app.api.SyncManager.UpdateStage
import app.collection.CollectionPresenter
import app.collection.CollectionView
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import kotlin.Pair
import app.database.ItemDatabase
import app.database.ListState
import app.database.ListState.CollectionKind
import app.fab.CollectionWallAdapter
import app.fab.FabScrollListener
import app.filter.FilterManager
import app.filter.FilterType2
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import app.movies.MediaItem
import app.movies.CoverImage.CoverSize
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.common.views.InfoPanelView
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey
import settings.SettingsDefaults
import ui.dialogs.ErrorDialog

/**
 * Serves two callers: the presenter drives it through CollectionView, and SyncManager reports
 * progress to it through SyncListener. The same RelativeLayout renders the wall and mirrors sync
 * state in its progress bar.
 */
class CollectionFlowView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), CollectionView, SyncManager.SyncListener {
    override var currentItemId: String? = null

    /**
     * Chooses the adapter kind and the branches in load, updateCollectionState and
     * scrollToCollectionStart. Set it before load is called.
     */
    override var collectionKind: CollectionKind = CollectionKind.REGULAR_COLLECTION

    /**
     * Bound in onFinishInflate. updateRowCountButtons decides its enabled state and text color
     * from the saved flow row count and the bounds read from the row-count string array.
     */
    private var plusButton: Button? = null
    private var minusButton: Button? = null

    /**
     * Every view field stays null until onFinishInflate looks it up. Every method reaches these
     * views through safe calls, so a view missing from the layout is skipped rather than crashing,
     * with one exception: configuringButtonsPanel is forced with !! in load.
     */
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var loadingPlaceholder: View? = null
    private var filterInfoPanel: InfoPanelView? = null
    private var placeholderText: TextView? = null
    private var resetFilterButton: TextView? = null

    /**
     * Handed with !! to FabScrollListener in load, so load throws if the layout lacks this panel
     * while collection settings exist.
     */
    private var configuringButtonsPanel: RelativeLayout? = null
    /**
     * refreshView calls onShow on this listener each time, so the floating buttons reappear on
     * every refresh.
     */
    var floatingButtonsListener: FloatingButtonsGroupView.FabStateListener? = null
    override var presenter: CollectionPresenter? = null
    /**
     * Holds the scroll listener added by load. load removes the previous one before it adds a new
     * one, so repeated loads leave exactly one listener attached.
     */
    private var itemDecoration: FabScrollListener? = null
    /**
     * When this is set and currentItemPosition is null, load scrolls to
     * positionForSearchTerm(searchText) and then clears it. The currentItemPosition branch of load
     * also clears it, so a pending search term is dropped whenever a saved position wins.
     */
    override var searchText: String? = null

    /**
     * Set from getVisiblePosition and used once by scrollToCollectionStart: first as the
     * position, second as a vertical pixel offset.
     */
    override var scrollPosition: Pair<Int, Int>? = null
    /**
     * A saved position that load passes through mapPosition. It takes priority over
     * searchText and scrollPosition.
     */
    override var currentItemPosition: Int? = null


    /**
     * Looks up the child views and wires the row-count buttons and the reset link, then sets the
     * initial button state. This must run before load or refreshView, since those methods read the
     * fields set here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        recyclerView = findViewById(R.id.recycler_view)
        // Tells RecyclerView that its own size does not depend on its content, so item changes do
        // not force it to re-measure itself.
        recyclerView?.setHasFixedSize(true)

        // configuring menu
        configuringButtonsPanel = findViewById(R.id.configuring_buttons_panel)

        minusButton = findViewById(R.id.minus_button)
        minusButton?.setOnClickListener {
            decreaseRowCount()
        }
        plusButton = findViewById(R.id.plus_button)
        plusButton?.setOnClickListener {
            increaseRowCount()
        }

        filterInfoPanel = findViewById(R.id.filter_info_message)

        progressBar = findViewById(R.id.progress_bar)
        loadingPlaceholder = findViewById(R.id.loading_placeholder_progress)
        placeholderText = findViewById(R.id.text_placeholder)
        resetFilterButton = findViewById(R.id.reset_filter_button)
        // The span covers index 0 to the full length, so the whole reset label is underlined and
        // looks like a link.
        val content = SpannableString(resources.getString(R.string.reset))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        resetFilterButton?.text = content
        resetFilterButton?.setOnClickListener {
            resetFilter()
        }

        // Enables or disables the buttons for the row count saved from an earlier session, before
        // the user touches either button.
        updateRowCountButtons()
    }


    /**
     * Scroll restore has a fixed priority: currentItemPosition first, then searchText, then
     * scrollToCollectionStart, which itself prefers scrollPosition. If
     * getCollectionSettings() is null, the adapter and layout manager are kept, but the scroll and
     * filter panel steps still run.
     */
    override fun load() {
        // Read before the settings check and used as the span count of the new layout manager.
        // decreaseRowCount and increaseRowCount later change the span count on that same manager.
        val rowCount = AppSettings.getFlowRowCount()
        ItemDatabase.getCollectionSettings()?.run {
            // Each cell receives the shared clickListener, so clicks and long clicks reach the
            // presenter through TagClickListener.
            val wallAdapter = CollectionWallAdapter(context, collectionKind, this, clickListener)
            wallAdapter.updateMetrics(context)
            recyclerView?.layoutManager = CollectionFlowViewLayoutManager(context, rowCount)
            // The old adapter is released before the new one is attached, so each load frees the
            // adapter it replaces. This happens only when the old adapter is a
            // CollectionWallAdapter.
            recyclerView?.adapter?.let {
                (it as? CollectionWallAdapter)?.run { this.release() }
            }
            recyclerView?.adapter = wallAdapter

            itemDecoration?.let { recyclerView?.removeOnScrollListener(it) }
            itemDecoration = FabScrollListener(context, configuringButtonsPanel!!)
            recyclerView?.addOnScrollListener(itemDecoration!!)
        }
        // Runs even when the collection settings are null, so the filter hint follows
        // FilterManager regardless of whether an adapter was built.
        updateFilterInfoPanel()

        if (currentItemPosition != null) {
            // Captured into a local because the posted block clears the field before the restore
            // ends, and the field is a nullable var.
            val pendingPosition = currentItemPosition!!
            // post queues this block on the UI thread behind the current work, so the new adapter
            // and layout manager are attached when mapPosition and scrollToPosition run.
            recyclerView?.post {
                // mapPosition turns the saved position into a position in the current adapter. If
                // the adapter is not a CollectionWallAdapter, the list scrolls to 0 instead.
                val position: Int = (recyclerView?.adapter as? CollectionWallAdapter)?.run {
                    mapPosition(pendingPosition)
                } ?: 0
                recyclerView?.scrollToPosition(position)
                // Reads the row count from AppSettings again rather than using the local rowCount,
                // so a change made before this block runs is respected. With one row, no
                // horizontal centering happens.
                if (AppSettings.getFlowRowCount()>1) {
                    // center horizontally
                    recyclerView?.post {
                        // Example: longerSide 1921 and item width 400 give (1921 - 400) / 2.0 =
                        // 760.5, which toInt truncates to a horizontal scroll of 760 pixels.
                        val offset = (MyMoviesApp.longerSide - CollectionWallAdapter.getItemWidth()) / 2.0
                        recyclerView?.scrollBy(offset.toInt(), 0)
                    }
                }
                // Cleared inside the posted block, so the restore is used once. A later load then
                // falls through to searchText or to scrollToCollectionStart.
                searchText = null
                currentItemPosition = null
                // Queued after the scroll calls, so the adapter is told the restore finished only
                // once the scroll request has been made.
                recyclerView?.post {
                    (recyclerView?.adapter as? CollectionWallAdapter)?.onScrollRestored()
                }
            }
        } else if (searchText != null) {
            // Deferred like the branch above so the adapter is attached before the scroll.
            // positionForSearchTerm returns 0 here, so this scrolls to the first item.
            recyclerView?.post {
                // Unlike the restore branch above, only searchText is cleared here.
                val position = positionForSearchTerm(searchText)
                recyclerView?.scrollToPosition(position)
                if (AppSettings.getFlowRowCount()>1) {
                    // center horizontally
                    recyclerView?.post {
                        val offset = (MyMoviesApp.longerSide - CollectionWallAdapter.getItemWidth()) / 2.0
                        recyclerView?.scrollBy(offset.toInt(), 0)
                    }
                }
                searchText = null
            }
        } else {
            // Reached when neither a saved position nor a search term is pending. This path uses
            // scrollPosition or the top of the list.
            scrollToCollectionStart()
        }
    }


    override fun restoreState(savedState: Bundle?) {
    }


    override fun saveState(outState: Bundle) {
    }

    /**
     * Shows the floating buttons, updates the progress bar and the placeholders, then picks
     * between the list and the loading placeholder. While ItemDatabase.hasDataSource() is true,
     * the list stays hidden.
     */
    override fun refreshView() {
        floatingButtonsListener?.onShow()

        // The bar is visible while SyncManager is busy with anything except uploading shared
        // preferences. INVISIBLE rather than GONE keeps the bar's space in the layout, so the
        // content below does not shift.
        if (SyncManager.isBusyExcept(SyncManager.SyncStatus.UPLOADING_SHARED_PREFERENCES)) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.INVISIBLE
        }

        // Runs before the visibility switch below. For every collection kind it handles,
        // updateCollectionState returns early while a data source exists, after hiding both
        // placeholders.
        updateCollectionState()

        if (ItemDatabase.hasDataSource()) {
            // hide list view and show loading placeholder
            recyclerView?.visibility = View.GONE;
            loadingPlaceholder?.visibility = View.VISIBLE;
        } else {
            recyclerView?.visibility = View.VISIBLE;
            loadingPlaceholder?.visibility = View.GONE;
        }
    }

    fun setProgressPlaceholder() {

    }

    /**
     * Thin wrapper that fixes isIndeterminate to false. The callbacks pass the maximum first and
     * the completed count second.
     */
    private fun setDeterminateProgress(maxItems: Int, completedItems: Int) {
        setProgressState(false, maxItems, completedItems)
    }

    /**
     * Returns null when the first visible position is 0, so a later load with a null
     * scrollPosition scrolls to the top. Otherwise it returns the last visible position paired
     * with the gap between the list's bottom edge and that child's bottom edge. Example: list
     * height 1000 and child bottom 900 give (position, 100). scrollToCollectionStart uses that
     * pair to scroll to the position and then scrolls vertically by the offset.
     */
    override fun getVisiblePosition(): Pair<Int, Int>? {
        val firstVisibleView =
            (recyclerView?.layoutManager as? CollectionFlowViewLayoutManager)?.findFirstVisibleItemPosition()
        // If the layout manager is not a CollectionFlowViewLayoutManager, this value is null,
        // which is not 0. Control then falls through and the method returns null at the end.
        if (firstVisibleView == 0) {
            return null;
        }
        val firstVisibleItemPosition =
            (recyclerView?.layoutManager as? CollectionFlowViewLayoutManager)?.findLastVisibleItemPosition()
        firstVisibleItemPosition?.let {
            // If the last visible position has no laid-out view, no pair is built and the method
            // returns null.
            recyclerView?.layoutManager?.findViewByPosition(it)?.let { child ->
                return Pair(
                    it,
                    (recyclerView?.height ?: 0) - child.bottom
                )
            }
        }
        return null;
    }

    /**
     * Shows the info panel with a close button while a filter is active. Pressing close stores the
     * dismissal, so later calls keep the panel hidden for as long as the flag stays set.
     */
    private fun updateFilterInfoPanel() {
        // The hint shows only while a filter is active and the hint has not been dismissed. When
        // the dismissal flag is unset, SettingsDefaults.isOfflineMode() decides. When preferences are
        // missing, the hint stays hidden.
        if (FilterManager.getCurrentFilter().type != FilterType2.NO_FILTER) {
            val shouldHideHint =
                AppSettings.getPreferences()?.getBoolean(SettingKey.CollectionIsFilteredHintWasDismissed.name, SettingsDefaults.isOfflineMode())
                    ?: true
            if (shouldHideHint) {
                filterInfoPanel?.visibility = View.GONE;
            } else {
                filterInfoPanel?.setHintText(resources.getString(R.string.info_message_collection_is_filtered))
                filterInfoPanel?.visibility = View.VISIBLE;
                filterInfoPanel?.setButtonText(resources.getString(R.string.close))
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, so the next updateFilterInfoPanel already reads true.
                filterInfoPanel?.setHintButtonClickListener {
                    // hide the panel and remember that the hint was dismissed
                            filterInfoPanel?.visibility = View.GONE;
                    val settings = AppSettings.getPreferences()
                    settings?.edit()
                        ?.putBoolean(SettingKey.CollectionIsFilteredHintWasDismissed.name, true)
                        ?.apply()
                }
            }
        } else {
            // Without an active filter, the panel is hidden whatever the dismissal flag says.
            filterInfoPanel?.visibility = View.GONE;
        }
    }

    /**
     * One listener is shared by every cell. Cells carry their MediaItem in the view tag,
     * and a click on a view with any other tag does nothing.
     */
    private var clickListener: TagClickListener = TagClickListener()

    /**
     * Inner class, so it reaches presenter through the enclosing view. The lookup happens at click
     * time, so a presenter set after load still receives clicks.
     */
    inner class TagClickListener : View.OnClickListener, View.OnLongClickListener {
        override fun onClick(v: View) {
            (v.tag as? MediaItem)?.run {
                presenter?.openItemDetails(this)
            }
        }

        // Returns true even when the tag is not a MediaItem, so every long press counts as
        // handled.
        override fun onLongClick(v: View): Boolean {
            (v.tag as? MediaItem)?.run {
                presenter?.toggleItemSelection(this)
            }
            return true
        }

    }

    /**
     * The bounds are the first and last entries of the row-count string array, parsed to Int. This
     * assumes the entries are numeric, since toInt throws otherwise. Example: values 1, 2, 3 with
     * a row count of 1 disable minus and enable plus. A row count of 2 enables both.
     */
    private fun updateRowCountButtons() {
        val rowCount = AppSettings.getFlowRowCount()
        val rowCountValues = resources.getStringArray(R.array.settings_titles_flow_row_count_values)
        val minValue = rowCountValues[0].toInt()
        val maxValue = rowCountValues[rowCountValues.size - 1].toInt()


        if (rowCount <= minValue) {
            // disable minus button
            minusButton?.run {
                isEnabled = false
                // A disabled button takes the section border color and an enabled one takes
                // text_1Color, so the enabled state is also visible in the text color.
                setTextColor(ThemeUtils.getThemeColor(context, R.attr.remote_control_sections_borderColor))
            }
            plusButton?.run {
                isEnabled = true
                setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }
        } else if (rowCount >= maxValue) {
            minusButton?.run {
                isEnabled = true
                setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }
            plusButton?.run {
                isEnabled = false
                setTextColor(ThemeUtils.getThemeColor(context, R.attr.remote_control_sections_borderColor))
            }
        } else {
            minusButton?.run {
                isEnabled = true
                setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }
            plusButton?.run {
                isEnabled = true
                setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }
        }
    }

    /**
     * Walks up a fixed ladder, moving one size up each time the height is greater than the current
     * size's minSize. Example: a height above BIG_THUMB.minSize but not above MEDIUM.minSize
     * returns MEDIUM. Reaching ULTRA requires a height above FULL_SIZE.minSize.
     */
    private fun coverSizeForHeight(itemHeight: Int): CoverSize {
        var bestMatchCoverSize = CoverSize.BIG_THUMB
        if (itemHeight > bestMatchCoverSize.minSize)
            bestMatchCoverSize = CoverSize.MEDIUM
        if (itemHeight > bestMatchCoverSize.minSize)
            bestMatchCoverSize = CoverSize.FULL_SIZE
        if (itemHeight > bestMatchCoverSize.minSize)
            bestMatchCoverSize = CoverSize.ULTRA

        return bestMatchCoverSize
    }

    // Currently always resolves to the first position.
    private fun positionForSearchTerm(term: String?): Int {
        if (term == null) {
            return 0
        }
        if (ItemDatabase.getCollectionSettings() != null) {
            when (collectionKind) {
                else -> {}
            }
        }
        return 0
    }

    /**
     * Indeterminate mode stretches the bar to 6 times its height and ignores the counts.
     * Determinate mode restores normal scale and shows completedItems out of maxItems. Visibility
     * is set only when the bar is not already visible.
     */
    private fun setProgressState(isIndeterminate: Boolean, maxItems: Int, completedItems: Int) {
        if (isIndeterminate) {
            progressBar?.isIndeterminate = true
            progressBar?.scaleY = 6f
        } else {
            progressBar?.isIndeterminate = false
            progressBar?.scaleY = 1f
            progressBar?.max = maxItems
            progressBar?.progress = completedItems
        }
        if (progressBar?.visibility != View.VISIBLE)
            progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        // Uses INVISIBLE, the same state refreshView uses when nothing is busy, so the layout
        // keeps the bar's space.
        progressBar?.visibility = View.INVISIBLE
    }

    /**
     * Despite its name, this leaves the bar determinate and empty: max 1, progress 0, normal
     * scale. It is used for the start-type sync callbacks.
     */
    private fun showIndeterminateProgress() {
        progressBar?.isIndeterminate = false
        progressBar?.scaleY = 1f
        progressBar?.max = 1
        progressBar?.progress = 0
        if (progressBar?.visibility != View.VISIBLE)
            progressBar?.visibility = View.VISIBLE
    }


    /**
     * Fewer rows make each cell taller. If the taller cell would call for bigger covers than the
     * current cover size, this offers the cover dialog and leaves the row count unchanged.
     */
    private fun decreaseRowCount() {
        var rowCount = AppSettings.getFlowRowCount()
        val rowCountValues = resources.getStringArray(R.array.settings_titles_flow_row_count_values)
        val minValue = rowCountValues[0].toInt()

        if (rowCount > minValue) {
            val currentCoverSize = AppSettings.getCoverSize(context)
            // retrieve suggested height for each row count
            val displayHeight = context.resources.displayMetrics.heightPixels
            // The integer division happens before dividing by 1.4. Example: a 1800-pixel display
            // with 3 rows gives 600 / 1.4 = 428, and 2 rows give 900 / 1.4 = 642.
            // coverSizeForHeight(642) then decides whether the dialog appears.
            val currentHeight = ((displayHeight / rowCount) / 1.4f).toInt()
            val nextHeight: Int = ((displayHeight / (rowCount -1)) / 1.4f).toInt()
            val bestMatchCoverSize = coverSizeForHeight(nextHeight)

            // The dialog appears only when the suggested size's minSize is above that of the
            // stored cover size. Otherwise the decrement proceeds, even if bigger covers would
            // fit.
            if (nextHeight > currentHeight && bestMatchCoverSize.minSize > currentCoverSize.minSize) {
                showCoverSizeDialog(bestMatchCoverSize)
            } else {
                // Decrement row count
                rowCount -= 1
                // Must be stored before setSpanCount, since the next line reads the span count
                // back from AppSettings. notifyDataSetChanged then rebinds every cell at the new
                // size.
                AppSettings.setFlowRowCount(rowCount)
                // Update displayed columns
                (recyclerView?.adapter as? CollectionWallAdapter)?.updateMetrics(context)
                (recyclerView?.layoutManager as? CollectionFlowViewLayoutManager)?.setSpanCount(AppSettings.getFlowRowCount())
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
        // Runs in every path, including when the dialog was shown and the count did not change.
        updateRowCountButtons()
    }

    /**
     * No cover-size check is needed here, since more rows make each cell smaller. The steps
     * otherwise mirror the decrement branch: store the count, update metrics and span count, then
     * rebind.
     */
    private fun increaseRowCount() {
        var rowCount = AppSettings.getFlowRowCount()
        val rowCountValues = resources.getStringArray(R.array.settings_titles_flow_row_count_values)
        val maxValue = rowCountValues[rowCountValues.size - 1]

        if (rowCount < maxValue.toInt()) {
            // Increment row count
            rowCount += 1
            AppSettings.setFlowRowCount(rowCount)
            // Update displayed columns
            (recyclerView?.adapter as? CollectionWallAdapter)?.updateMetrics(context)
            (recyclerView?.layoutManager as? CollectionFlowViewLayoutManager)?.setSpanCount(AppSettings.getFlowRowCount())
            recyclerView?.adapter?.notifyDataSetChanged()
        }
        updateRowCountButtons()
    }

    /**
     * The reset link is shown only when the filtered result is empty. Resetting means asking the
     * presenter to switch collections, which rebuilds the view from the presenter side.
     */
    private fun resetFilter() {
        presenter?.onCollectionSwitched()
    }

    /**
     * With a saved scrollPosition, the first post scrolls to the position and a nested post
     * applies the pixel offset once that scroll has been laid out. Without one, the list goes to
     * position 0, but only for regular collections and movie collections whose main cursor has
     * rows. Other kinds do not scroll.
     */
    private fun scrollToCollectionStart() {
        if (scrollPosition != null) {
            recyclerView?.post {
                recyclerView?.scrollToPosition(scrollPosition?.first ?: 0)
                recyclerView?.post {
                    // Checked again because scrollPosition is a mutable field that another queued
                    // block may already have used and cleared. This keeps the offset from being
                    // applied more than once.
                    if (scrollPosition != null) {
                        recyclerView?.scrollBy(0, scrollPosition?.second ?: 0)
                        scrollPosition = null
                    }
                }
            }
        } else {
            ItemDatabase.getCollectionSettings()?.run {
                when (collectionKind) {
                    CollectionKind.MOVIE_COLLECTIONS -> {
                        // Both !! operators throw if the settings return no movie collections or
                        // no main cursor, so this branch relies on those being present.
                        val cursor = loadMovieCollections()!!.mainCursor!!
                        if (cursor.count > 0) {
                            recyclerView?.post {
                                recyclerView?.scrollToPosition(0)
                            }
                        }
                    }
                    CollectionKind.REGULAR_COLLECTION -> {
                        val cursor = loadRegularCollection()!!.mainCursor!!
                        if (cursor.count > 0) {
                            recyclerView?.post {
                                recyclerView?.scrollToPosition(0)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Asks whether to download covers of the suggested size. On Download, it stores the new size
     * and resets the covers. A non-empty error text from the reset opens an ErrorDialog. Otherwise
     * a second dialog reports result.first, and Yes starts an extra sync while Later only closes
     * it. Neither dialog changes the row count, so the user must press minus again afterwards.
     */
    private fun showCoverSizeDialog(bestMatchCoverSize: CoverSize) {
        val bestMatchSizeAsText =
            when (bestMatchCoverSize) {
                CoverSize.BIG_THUMB -> resources.getString(R.string.cover_size_settings_thumb)
                CoverSize.MEDIUM -> resources.getString(R.string.cover_size_settings_medium)
                CoverSize.FULL_SIZE -> resources.getString(R.string.cover_size_settings_high)
                CoverSize.ULTRA -> resources.getString(R.string.cover_size_settings_veryhigh)
                else -> ""
            }

        val builder = AlertDialog.Builder(context)
        val downloadBetterCoversForWall =
            resources.getString(R.string.dialog_download_better_covers_for_wall_view)
        val message = String.format(
            downloadBetterCoversForWall, bestMatchSizeAsText
        )
        builder.setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.download) { dialog, id ->
                AppSettings.setCoverSize(bestMatchCoverSize)
                val result = ItemDatabase.resetCovers()
                // TextUtils.isEmpty treats both null and "" as no error, so either one leads to
                // the resume dialog.
                if (!TextUtils.isEmpty(result.second)) {
                    // The cast requires this view's context to be an Activity and throws
                    // ClassCastException otherwise.
                    ErrorDialog(context as Activity, result.second)
                } else {
                    val dialogBuilder = AlertDialog.Builder(context).apply {
                        setTitle(R.string.reload_covers)
                        val dialogMessageResumeCoversReload =
                            resources.getString(R.string.dialog_message_resume_covers_reload)
                        setMessage(
                            String.format(
                                dialogMessageResumeCoversReload,
                                result.first
                            )
                        )
                            .setCancelable(false)
                            .setPositiveButton(
                                resources.getString(R.string.yes)
                            ) { dialog, which ->
                                SyncManager.startExtraSync(ExtraRequest())
                            }
                            .setNegativeButton(
                                resources.getString(R.string.later),
                                null
                            )
                        val dialog = create()
                        dialog.show()
                    }
                }

            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()

    }

    /**
     * Returns the reason for the first matching case, in this order: a non-empty listId, an active
     * filter, a group selection without DUMMY_ALL, then parental control with a rating or title
     * restriction. If no case matches, it returns an empty string.
     */
    private fun getFilterHintText(): String {
        var filterHintText = ""
        val filterGroupNames = AppSettings.getSelectedGroups(collectionKind)
        val initialFilter: ListState? = ItemDatabase.getCollectionSettings()

        if (!TextUtils.isEmpty(initialFilter?.listId)) {
            filterHintText = resources.getString(R.string.your_collection_is_filtered_by_search_term)
        } else if (FilterManager.getCurrentFilter().type != FilterType2.NO_FILTER) {
            filterHintText = resources.getString(R.string.your_collection_is_filtered_by_filter)
        } else if (!filterGroupNames.contains(MovieGroup.DUMMY_ALL)) {
            // "a group is selected"
            val displayNames = GroupConfigManager.getDisplayNames(context, filterGroupNames)
            val yourCollectionIsFilteredByGroups =
                resources.getString(R.string.your_collection_is_filtered_by_groups)
            // displayNames is passed as the single format argument of the group message.
            filterHintText = java.lang.String.format(yourCollectionIsFilteredByGroups, displayNames)
        } else if (AppSettings.isParentalControlEnabled() && (AppSettings.hasRatingRestriction() || AppSettings.hasTitleRestriction())) {
            filterHintText =
                resources.getString(R.string.your_collection_is_filtered_by_parental_control_settings)
        }
        return filterHintText
    }

    /**
     * Sync callbacks may arrive on any thread. Each one checks the Looper and either runs at once
     * on the main thread or posts to this view's queue, so the progress bar is only touched on the
     * UI thread. Finished and result callbacks hide the bar.
     */
    override fun onSyncFinished(
        result: SyncResult,
        syncParameters: SyncRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    /**
     * Connecting, comparing and finalizing show the tall indeterminate bar, and checking missing
     * box-set children shows determinate progress. Other stages leave the bar as it is. The
     * mapping is written twice, once per thread path, so any change must be made in both.
     */
    override fun onProfileStage(
        profileStage: ProfileStage,
        progressValue: Int,
        progressMax: Int
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (profileStage) {
                ProfileStage.CONNECTING_TO_SERVER -> setProgressState(
                    true,
                    progressMax,
                    progressValue
                )
                ProfileStage.COMPARING_PROFILES -> setProgressState(
                    true,
                    progressMax,
                    progressValue
                )
                ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> setProgressState(
                    false,
                    progressMax,
                    progressValue
                )
                ProfileStage.FINALIZING -> setProgressState(true, progressMax, progressValue)
                else -> {}
            }
        } else {
            this@CollectionFlowView.post {
                when (profileStage) {
                    ProfileStage.CONNECTING_TO_SERVER -> setProgressState(
                        true,
                        progressMax,
                        progressValue
                    )
                    ProfileStage.COMPARING_PROFILES -> setProgressState(
                        true,
                        progressMax,
                        progressValue
                    )
                    ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> setProgressState(
                        false,
                        progressMax,
                        progressValue
                    )
                    ProfileStage.FINALIZING -> setProgressState(true, progressMax, progressValue)
                    else -> {}
                }
            }
        }
    }

    /**
     * Start-type callbacks like this one show the empty determinate bar until a progress callback
     * fills it.
     */
    override fun onAddItemsStarted(syncParameters: AddItemsRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    /**
     * Connecting shows the indeterminate bar and updating profiles shows determinate progress.
     * Other stages leave the bar alone, with the mapping duplicated for the posted path.
     */
    override fun onUpdateProgress(
        param: UpdateStage,
        progressValue: Int,
        progressMax: Int
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (param) {
                UpdateStage.CONNECTING_TO_SERVER -> setProgressState(
                    true,
                    progressMax,
                    progressValue
                )
                UpdateStage.UPDATING_PROFILES -> setProgressState(
                    false,
                    progressMax,
                    progressValue
                )
                else -> {}
            }
        } else {
            this@CollectionFlowView.post {
                when (param) {
                    UpdateStage.CONNECTING_TO_SERVER -> setProgressState(
                        true,
                        progressMax,
                        progressValue
                    )
                    UpdateStage.UPDATING_PROFILES -> setProgressState(
                        false,
                        progressMax,
                        progressValue
                    )
                    else -> {}
                }
            }
        }
    }

    /**
     * A message result ends the operation's progress display.
     */
    override fun onMessage(
        result: MessageResult,
        messageParameters: DownloadRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    override fun onPersonalDataRequested(params: DownloadRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    /**
     * The message text is ignored. The reported progress is shown as determinate, and the bar is
     * not hidden, so it keeps showing where the failing operation stood.
     */
    override fun onErrorMessage(message: String?, progress: Int, maxProgress: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(maxProgress, progress)
        } else {
            this@CollectionFlowView.post {
                setDeterminateProgress(maxProgress, progress)
            }
        }
    }

    override fun onPersonalDataResult(
        result: PersonalDataResult,
        messageParameters: PersonalDataRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    override fun onExtraRequested(syncParameters: ExtraRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    override fun onProfileUpdate(params: ServerCallParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    override fun onPersonalDataStarted(param: PersonalDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    /**
     * The arguments are swapped into setDeterminateProgress's order, maximum first.
     */
    override fun onProgress(progress: Int, maxProgress: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(maxProgress, progress)
        } else {
            this@CollectionFlowView.post {
                setDeterminateProgress(maxProgress, progress)
            }
        }
    }

    override fun onCoverResult(
        result: CoverResult,
        params: ItemIdListRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    /**
     * Item-level progress uses the same determinate bar as the overall progress, so the last
     * callback to arrive decides what is shown.
     */
    override fun onItemProgress(progress: Int, maxProgress: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(maxProgress, progress)
        } else {
            this@CollectionFlowView.post {
                setDeterminateProgress(maxProgress, progress)
            }
        }
    }

    override fun onSyncRequested(syncParameters: SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    override fun onItemListRequested(param: ItemIdListRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            this@CollectionFlowView.post {
                showIndeterminateProgress()
            }
        }
    }

    /**
     * The collection state is updated first. Then the adapter is released and detached, so the
     * next load must build a new adapter before the list can show items again.
     */
    override fun onTaskAccepted(params: SyncManager.EmptyResult) {
        // Re-invokes itself through post and returns, so the body below only ever runs on the UI
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this@CollectionFlowView.post { onTaskAccepted(params) }
            return
        }
        updateCollectionState()

        recyclerView?.visibility = View.GONE                ;
        recyclerView?.adapter?.let {
            (it as? CollectionWallAdapter)?.run { this.release() }
        }
        // Detaching the released adapter stops the list from binding against it until the next
        // load attaches a new one.
        recyclerView?.adapter = null

        // Shows the loading placeholder in place of the hidden list until a later refreshView or
        // load switches back.
        loadingPlaceholder?.visibility = View.VISIBLE
    }

    override fun onExtraResult(
        result: ExtraResult,
        params: ExtraRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    override fun onItemsAdded(
        result: ErrorResult,
        parameters: AddItemsRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    override fun onProfileResult(
        result: ServerCallResult,
        messageParameters: ServerCallParams
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            this@CollectionFlowView.post {
                hideProgress()
            }
        }
    }

    override fun refreshItem(tracktId: MediaItem?) {
    }

    /**
     * Same determinate display as onProgress, with the counter and maximum passed in
     * setDeterminateProgress's order.
     */
    override fun onProgressChanged(progressCounter: Int, progressMax: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(progressMax, progressCounter)
        } else {
            this@CollectionFlowView.post {
                setDeterminateProgress(progressMax, progressCounter)
            }
        }
    }

    /**
     * Connecting shows the indeterminate bar, and the five synchronizing stages show determinate
     * progress. The Float progress is truncated, so 42.9 is shown as 42. Other stages leave the
     * bar alone.
     */
    override fun onStageProgress(
        collectionStage: CollectionStage,
        progress: Float,
        maxProgress: Int
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (collectionStage) {
                CollectionStage.CONNECTING_TO_SERVER -> setProgressState(
                    true,
                    maxProgress,
                    progress.toInt()
                )
                CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
                CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
                CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION,
                CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> setProgressState(
                    false, maxProgress, progress.toInt()
                )
                else -> {}
            }
        } else {
            this@CollectionFlowView.post {
                when (collectionStage) {
                    CollectionStage.CONNECTING_TO_SERVER -> setProgressState(
                        true,
                        maxProgress,
                        progress.toInt()
                    )
                    CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
                    CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
                    CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                    CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION,
                    CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> setProgressState(
                        false, maxProgress, progress.toInt()
                    )
                    else -> {}
                }
            }
        }

    }

    /**
     * The order of the checks decides which placeholder wins. With no collection settings and no
     * data source, only the first-sync text or an empty text is shown. While a data source exists,
     * each kind hides both placeholders and returns before any filter hint is sent. With a data
     * source but null settings, nothing here changes. The default for FIRST_SYNC_PERFORMED is
     * SettingsDefaults.isLegacyMode(), and that default is also used when preferences are missing.
     */
    private fun updateCollectionState() {
        // Null settings and no data source mean there is nothing to show. The presenter buttons
        // are disabled, and the first-sync text appears only while the first sync is running,
        // otherwise an empty text.
        if (ItemDatabase.getCollectionSettings() == null && !ItemDatabase.hasDataSource()) {
            presenter?.setButtonsEnabled(false, null)
            val isFirstSyncDone = AppSettings.getPreferences()?.getBoolean(
                OneTimeFlag.FIRST_SYNC_PERFORMED.name,
                SettingsDefaults.isLegacyMode()
            ) ?: SettingsDefaults.isLegacyMode()

            if (!isFirstSyncDone && SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING) {
                placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
            } else {
                placeholderText?.setText("")
            }

            placeholderText?.visibility = View.VISIBLE;
            resetFilterButton?.visibility = View.GONE
        } else {
            // When the settings are null but a data source exists, apply skips this block, leaving
            // the placeholders and presenter buttons as they were.
            ItemDatabase.getCollectionSettings()?.apply {
                when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> {
                        // Decides whether a partly filtered list passes its hint text to the
                        // presenter. The default is SettingsDefaults.isTitleVisible().
                        val showFilteredHint = AppSettings.getPreferences()?.getBoolean(
                            SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.isTitleVisible()
                        ) ?: SettingsDefaults.isTitleVisible()
                        if (ItemDatabase.hasDataSource()) {
                            placeholderText?.visibility = View.GONE;
                            resetFilterButton?.visibility = View.GONE
                            // Returns from the whole method, not only this branch, so no presenter
                            // call is made while a data source exists.
                            return
                        }
                        // The cases are checked in order. isEmpty leads to the no-titles text. A
                        // count of 0 shows the filter description with the reset link. A count
                        // below size, with the hint setting on, enables the presenter buttons with
                        // getFilterHintText(). Example: size 120 and count 30 pass the hint, while
                        // count 120 disables the buttons.
                        val regularCollectionOriginal = loadRegularCollection()!!
                        if (regularCollectionOriginal.isEmpty()) {
                            presenter?.setButtonsEnabled(false, null)

                            val isFirstSyncDone = AppSettings.getPreferences()?.getBoolean(
                                OneTimeFlag.FIRST_SYNC_PERFORMED.name,
                                SettingsDefaults.isLegacyMode()
                            ) ?: SettingsDefaults.isLegacyMode()

                            if (!isFirstSyncDone && SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING) {
                                placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
                            } else {
                                placeholderText?.setText(resources.getString(R.string.no_titles_loaded_on_device))
                            }
                            placeholderText?.visibility = View.VISIBLE;
                            resetFilterButton?.visibility = View.GONE
                        } else {
                            // loadRegularCollection() is called again for each check instead of
                            // reusing regularCollectionOriginal, so each comparison reads a fresh
                            // result from the settings.
                            if (loadRegularCollection()!!.count == 0) {
                                presenter?.setButtonsEnabled(false, null)

                                placeholderText?.text = buildFilterDescription()
                                placeholderText?.visibility = View.VISIBLE;
                                resetFilterButton?.visibility = View.VISIBLE
                            } else if (showFilteredHint
                                && loadRegularCollection()!!.count < loadRegularCollection()!!.size
                            ) {
                                placeholderText?.visibility = View.GONE;
                                resetFilterButton?.visibility = View.GONE
                                // Only here are the presenter buttons enabled, with a non-null
                                // hint.
                                presenter?.setButtonsEnabled(true, getFilterHintText())
                            } else {
                                placeholderText?.visibility = View.GONE;
                                resetFilterButton?.visibility = View.GONE
                                presenter?.setButtonsEnabled(false, null)
                            }
                        }
                    }
                    CollectionKind.MOVIE_COLLECTIONS -> {
                        val showFilteredHint = AppSettings.getPreferences()?.getBoolean(
                            SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.isTitleVisible()
                        ) ?: SettingsDefaults.isTitleVisible()
                        // Same early exit as the regular branch, ending the method while a data
                        // source exists.
                        if (ItemDatabase.hasDataSource()) {
                            placeholderText?.visibility = View.GONE;
                            resetFilterButton?.visibility = View.GONE
                            return
                        }
                        // emptiness is judged by the regular collection
                        if (loadRegularCollection()!!.isEmpty()) {
                            presenter?.setButtonsEnabled(false, null)

                            val isFirstSyncDone = AppSettings.getPreferences()?.getBoolean(
                                OneTimeFlag.FIRST_SYNC_PERFORMED.name,
                                SettingsDefaults.isLegacyMode()
                            ) ?: SettingsDefaults.isLegacyMode()

                            if (!isFirstSyncDone && SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING) {
                                placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
                            } else {
                                placeholderText?.setText(resources.getString(R.string.no_titles_loaded_on_device))
                            }
                            placeholderText?.visibility = View.VISIBLE;
                            resetFilterButton?.visibility = View.GONE
                        } else {
                            // After the regular-collection emptiness check, the filtered cases use
                            // the movie-collections result, so its count and size decide between
                            // the description, the hint and nothing.
                            val originalCollectionCursor =
                                loadMovieCollections()!!
                            if (originalCollectionCursor.count == 0) {
                                presenter?.setButtonsEnabled(false, null)

                                placeholderText?.text = buildFilterDescription()
                                placeholderText?.visibility = View.VISIBLE;
                                resetFilterButton?.visibility = View.VISIBLE
                            } else if (showFilteredHint
                                && loadMovieCollections()!!.count < loadMovieCollections()!!.size
                            ) {
                                placeholderText?.visibility = View.GONE;
                                resetFilterButton?.visibility = View.GONE
                                presenter?.setButtonsEnabled(true, getFilterHintText())
                            } else {
                                placeholderText?.visibility = View.GONE;
                                resetFilterButton?.visibility = View.GONE
                                presenter?.setButtonsEnabled(false, null)
                            }
                        }
                    }
                    // Lists follow the same three cases as the other kinds, but both the emptiness
                    // check and the filtered checks use loadLists().
                    CollectionKind.LISTS -> {
                        val showFilteredHint = AppSettings.getPreferences()?.getBoolean(
                            SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.isTitleVisible()
                        ) ?: SettingsDefaults.isTitleVisible()
                        if (ItemDatabase.hasDataSource()) {
                            placeholderText?.visibility = View.GONE;
                            resetFilterButton?.visibility = View.GONE
                            return
                        }
                        val listsCursor =
                            loadLists()!!
                        if (listsCursor.isEmpty()) {
                            presenter?.setButtonsEnabled(false, null)

                            val isFirstSyncDone = AppSettings.getPreferences()?.getBoolean(
                                OneTimeFlag.FIRST_SYNC_PERFORMED.name,
                                SettingsDefaults.isLegacyMode()
                            ) ?: SettingsDefaults.isLegacyMode()

                            if (!isFirstSyncDone && SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING) {
                                placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
                            } else {
                                placeholderText?.setText(resources.getString(R.string.no_titles_loaded_on_device))
                            }
                            placeholderText?.visibility = View.VISIBLE;
                            resetFilterButton?.visibility = View.GONE
                        } else {
                            if (loadLists()!!.count == 0) {
                                presenter?.setButtonsEnabled(false, null)

                                placeholderText?.text = buildFilterDescription()
                                placeholderText?.visibility = View.VISIBLE;
                                resetFilterButton?.visibility = View.VISIBLE
                            } else if (showFilteredHint
                                && loadLists()!!.count < loadLists()!!.size
                            ) {
                                placeholderText?.visibility = View.GONE;
                                resetFilterButton?.visibility = View.GONE
                                presenter?.setButtonsEnabled(true, getFilterHintText())
                            } else {
                                placeholderText?.visibility = View.GONE;
                                resetFilterButton?.visibility = View.GONE
                                presenter?.setButtonsEnabled(false, null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one line per active restriction, each starting with a newline and "- ":
     * favorites-only, the quick or user filter, selected groups, then the listId search term. It
     * then formats them into the your_collection_is_filtered template. Example: favorites-only
     * with a quick filter gives two lines. With nothing active, the template receives an empty
     * string.
     */
    private fun buildFilterDescription(): String {
        val builder = StringBuilder()

        if (AppSettings.isFavoritesOnly()) {
            builder.append("\n- ")
            builder.append(resources.getString(R.string.favorites))
        }
        // Quick and user filters exclude each other here, so at most one filter line is added.
        if (FilterManager.getCurrentFilter().type === FilterType2.QUICK_FILTER) {
            builder.append("\n- ")
            builder.append(resources.getString(R.string.menu_Filter))
            builder.append(" '")
            builder.append(resources.getString(R.string.quick_filter))
            builder.append("'")
        } else if (FilterManager.getCurrentFilter().type === FilterType2.USER_FILTER) {
            builder.append("\n- ")
            builder.append(resources.getString(R.string.menu_Filter))
            builder.append(" '")
            // A user filter without a name is shown by its display value.
            if (TextUtils.isEmpty(FilterManager.getCurrentFilter().name))
                builder.append(FilterManager.getCurrentFilter().getDisplayValue())
            else
                builder.append(FilterManager.getCurrentFilter().name)

            builder.append("'")
        }

        val filterGroupNames = AppSettings.getSelectedGroups(collectionKind)
        // Groups count as a restriction only when the selection lacks DUMMY_ALL, matching the test
        // in getFilterHintText.
        if (!filterGroupNames.contains(MovieGroup.DUMMY_ALL)) {
            builder.append("\n- ")
            builder.append(resources.getString(R.string.filter_Groups))
            builder.append(" '")
            builder.append(GroupConfigManager.getDisplayNames(context, filterGroupNames))
            builder.append("'")
        }

        val initialFilter: ListState? = ItemDatabase.getCollectionSettings()

        if (!TextUtils.isEmpty(initialFilter?.listId)) {
            builder.append("\n- ")
            builder.append(resources.getString(R.string.search_term))
            builder.append(" '")
            // Reads the settings again and falls back to an empty string, so a null result here
            // adds empty quotes rather than failing.
            builder.append(ItemDatabase.getCollectionSettings()?.listId ?: "")
            builder.append("'")
        }

        val information = resources.getString(R.string.your_collection_is_filtered)
        return String.format(information, builder.toString())
    }
}
