/*
 * Builds a settings panel for the collection wall: once inflated from XML, it finds its rows and
 * buttons and attaches click handlers that flip flags or step layout numbers stored in
 * AppSettings. Each handler writes the setting first, then pushes it to whichever wall views were
 * passed in through setCollectionWallView and setRecyclerView. For layout changes that means
 * resetting the layout manager's span count, re-initialising adapter dimensions and calling
 * notifyDataSetChanged. Both references are optional, and a null one is skipped. The minus
 * handlers can instead stop and offer a cover size with a larger minSize, which resets the cover
 * database and starts a sync.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.collection.wall.CollectionWallAdapter
import app.database.ItemDatabase
import app.movies.CoverImage
import app.ui.ThemeUtils
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import ui.dialogs.ErrorDialog

/**
 * Wall customization settings panel that contains all the configuration buttons.
 */
class WallCustomizationSettingsView : LinearLayout {
    /**
     * Checkboxes only mirror the stored flags; the click handlers read the flag from AppSettings,
     * not from the box, so the stored value is the source of truth.
     */
    private var showSeparatorLinesCheckBox: CheckBox? = null
    private var showTitlesCheckBox: CheckBox? = null
    private var alwaysShowHdTitleGraphicsCheckBox: CheckBox? = null
    private var displayGraphicalBackgroundCheckBox: CheckBox? = null
    private var showMoviesPostersCheckBox: CheckBox? = null
    /**
     * Step buttons; updateButtonStates enables or disables them with the same limit tests the
     * click handlers use for clamping.
     */
    private var coversPerRowPlusButton: View? = null
    private var coversPerRowMinusButton: View? = null
    private var spaceBetweenCoversPlusButton: View? = null
    private var spaceBetweenCoversMinusButton: View? = null
    /**
     * Labels of the step buttons, recoloured by updateButtonStates to show whether the matching
     * button is enabled.
     */
    private var coversPerRowPlusButtonText: TextView? = null
    private var coversPerRowMinusButtonText: TextView? = null
    private var spaceBetweenCoversPlusButtonText: TextView? = null
    private var spaceBetweenCoversMinusButtonText: TextView? = null
    /**
     * Optional; when null, changing the background flag or resetting only updates AppSettings and
     * the list.
     */
    private var collectionWallView: CollectionWallView? = null
    /**
     * Optional; every handler reaches the adapter and layout manager through this field at click
     * time, so it may be set before or after inflation.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Whole-row containers that receive the clicks, so tapping anywhere on a row toggles its
     * checkbox.
     */
    private var showSeparatorLinesContainer: LinearLayout? = null
    private var showTitlesContainer: LinearLayout? = null
    private var alwaysShowHdTitleGraphicsContainer: LinearLayout? = null
    private var displayGraphicalBackgroundContainer: LinearLayout? = null
    private var showMoviesPostersContainer: LinearLayout? = null
    /**
     * Row that restores every wall setting through AppSettings.resetToDefaults.
     */
    private var resetToDefaultsContainer: View? = null

    /**
     * Only the (Context, AttributeSet) constructor exists, so the view is meant to be inflated
     * from a layout file.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Children can only be found once inflation has finished, which is why binding happens here
     * and not in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Called once per inflation; it also sets the first enabled state of the step buttons.
        bindViews()
    }

    /**
     * Set the CollectionWallView reference for background updates.
     */
    fun setCollectionWallView(view: CollectionWallView?) {
        // Stored as given; null detaches the view from background updates.
        collectionWallView = view
    }

    /**
     * Set the RecyclerView reference for adapter updates.
     */
    fun setRecyclerView(recyclerView: RecyclerView?) {
        // Stored as given; null makes layout and flag changes update only AppSettings.
        this.recyclerView = recyclerView
    }

    /**
     * Looks up each child, attaches its click handler and sets the checkboxes from AppSettings.
     * The handlers read the fields when clicked, so registering a listener before its checkbox is
     * looked up is fine.
     */
    private fun bindViews() {
        // Checkbox for separator lines
        showSeparatorLinesContainer = findViewById(R.id.show_separator_lines_container)
        // Toggles the stored flag and the checkbox together, then passes the stored value to
        // CollectionWallAdapter.setCoversEnabled before redrawing every visible cell.
        showSeparatorLinesContainer?.setOnClickListener {
            val currentValue = AppSettings.getShowSeparatorLines()
            showSeparatorLinesCheckBox?.isChecked = !currentValue
            AppSettings.setShowSeparatorLines(!currentValue)
            CollectionWallAdapter.setCoversEnabled(AppSettings.getShowSeparatorLines())
            // The adapter is checked first because the RecyclerView may not have one yet; the !!
            // calls rely on this check on the same thread.
            if (recyclerView?.adapter != null) {
                recyclerView!!.adapter!!.notifyDataSetChanged()
            }
        }

        showSeparatorLinesCheckBox = findViewById(R.id.show_separator_lines_checkbox)
        showSeparatorLinesCheckBox?.setChecked(AppSettings.getShowSeparatorLines())

        // Checkbox for show titles
        showTitlesContainer = findViewById(R.id.show_titles_container)
        // Toggles the titles flag, saves the settings and rebinds every cell so titles appear or
        // disappear at once.
        showTitlesContainer?.setOnClickListener {
            val currentValue = AppSettings.getShowTitles()
            showTitlesCheckBox?.isChecked = !currentValue
            AppSettings.setShowTitles(!currentValue)
            AppSettings.saveSettings()
            if (recyclerView?.adapter != null) {
                recyclerView!!.adapter!!.notifyDataSetChanged()
            }
        }

        showTitlesCheckBox = findViewById(R.id.show_titles_checkbox)
        showTitlesCheckBox?.setChecked(AppSettings.getShowTitles())

        // Checkbox for always show HD title graphics
        alwaysShowHdTitleGraphicsContainer = findViewById(R.id.always_show_hd_title_graphics_container)
        // Same toggle, save and rebind cycle, applied to the HD title graphics flag.
        alwaysShowHdTitleGraphicsContainer?.setOnClickListener {
            val currentValue = AppSettings.getAlwaysShowHdTitleGraphics()
            alwaysShowHdTitleGraphicsCheckBox?.isChecked = !currentValue
            AppSettings.setAlwaysShowHdTitleGraphics(!currentValue)
            AppSettings.saveSettings()
            if (recyclerView?.adapter != null) {
                recyclerView!!.adapter!!.notifyDataSetChanged()
            }
        }

        alwaysShowHdTitleGraphicsCheckBox = findViewById(R.id.always_show_hd_title_graphics_checkbox)
        alwaysShowHdTitleGraphicsCheckBox?.setChecked(AppSettings.getAlwaysShowHdTitleGraphics())

        // Checkbox for display graphical background
        displayGraphicalBackgroundContainer = findViewById(R.id.display_graphical_background_container)
        // Only the wall's background depends on this flag, so the list is not rebound;
        // updateBackgroundVisibility re-reads the saved value.
        displayGraphicalBackgroundContainer?.setOnClickListener {
            val currentValue = AppSettings.getDisplayGraphicalBackground()
            displayGraphicalBackgroundCheckBox?.isChecked = !currentValue
            AppSettings.setDisplayGraphicalBackground(!currentValue)
            AppSettings.saveSettings()
            collectionWallView?.updateBackgroundVisibility()
        }

        displayGraphicalBackgroundCheckBox = findViewById(R.id.display_graphical_background_checkbox)
        displayGraphicalBackgroundCheckBox?.setChecked(AppSettings.getDisplayGraphicalBackground())

        // Checkbox for show movies posters
        showMoviesPostersContainer = findViewById(R.id.show_movies_posters_container)
        // Same toggle, save and rebind cycle, applied to the posters flag.
        showMoviesPostersContainer?.setOnClickListener {
            val currentValue = AppSettings.getShowMoviesPosters()
            showMoviesPostersCheckBox?.isChecked = !currentValue
            AppSettings.setShowMoviesPosters(!currentValue)
            AppSettings.saveSettings()
            if (recyclerView?.adapter != null) {
                recyclerView!!.adapter!!.notifyDataSetChanged()
            }
        }

        showMoviesPostersCheckBox = findViewById(R.id.show_movies_posters_checkbox)
        showMoviesPostersCheckBox?.setChecked(AppSettings.getShowMoviesPosters())

        // Covers per row plus button
        coversPerRowPlusButton = findViewById(R.id.covers_per_row_count_plus_button)
        coversPerRowPlusButtonText = findViewById(R.id.covers_per_row_count_plus_button_text)
        // Raises the stored available width by one cover padding, capped at getMaxWidth, then
        // stores the new layout and refreshes the grid. Example: available 4, padding 1, max 6
        // gives 5; available 6 gives 7 > 6, so 6 is kept.
        coversPerRowPlusButton?.setOnClickListener { view ->
            val resources = getContext().getResources()
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            val smallestWidth = MediaUtils.getScreenHeight(getContext())
            // A square screen counts as landscape because the test is strict.
            val isPortrait = screenHeight > screenWidth

            var newWidth: Int
            if (AppSettings.getAvailableWidth(getContext()) + AppSettings.getCoverPadding() > AppSettings.getMaxWidth(getContext())) {
                newWidth = AppSettings.getMaxWidth(getContext())
            } else {
                newWidth = AppSettings.getAvailableWidth(getContext()) + AppSettings.getCoverPadding()
            }

            val coverWidth = calculateCoverWidth(newWidth, AppSettings.getCoverWidth(getContext()))
            val coverHeight = smallestWidth - AppSettings.getCoverWidth(getContext())
            // Integer division. Example: smallestWidth 1920, stored cover width 250 and coverWidth
            // 257 give (1920 - 250) / (250 + 257) = 3.
            val rows = coverHeight / (AppSettings.getCoverWidth(getContext()) + coverWidth)

            val newSize = CoverImage.CoverSize.forSize(coverWidth)
            val oldSize = AppSettings.getCoverSize(getContext())

            // The stored pair is passed as (newWidth, rows) in portrait and swapped in landscape.
            if (isPortrait) {
                AppSettings.setCoverLayout(newWidth, rows)
            } else {
                AppSettings.setCoverLayout(rows, newWidth)
            }
            (recyclerView?.getLayoutManager() as? CollectionWallViewLayoutManager?)?.spanCount =
                AppSettings.getAvailableWidth(getContext())
            val adapter = if (recyclerView?.getAdapter() is CollectionWallAdapter) recyclerView?.getAdapter() as CollectionWallAdapter? else null
            // Dimensions are recomputed before notifyDataSetChanged so the rebound cells use the
            // new sizes.
            adapter?.initDimensions(getContext())
            recyclerView?.getAdapter()?.notifyDataSetChanged()
        }

        // Covers per row minus button
        coversPerRowMinusButton = findViewById(R.id.covers_per_row_count_minus_button)
        coversPerRowMinusButtonText = findViewById(R.id.covers_per_row_count_minus_button_text)
        // Mirror of the plus handler: lowers the available width by one cover padding, with
        // getMinCoverWidth as the floor. Example: available 3, padding 1, minimum 2 gives 2 by
        // either branch.
        coversPerRowMinusButton?.setOnClickListener { view ->
            val resources = getContext().getResources()
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            val smallestWidth = MediaUtils.getScreenHeight(getContext())
            val isPortrait = screenHeight > screenWidth

            var newWidth: Int
            if (AppSettings.getAvailableWidth(getContext()) - AppSettings.getCoverPadding() < AppSettings.getMinCoverWidth()) {
                newWidth = AppSettings.getMinCoverWidth()
            } else {
                newWidth = AppSettings.getAvailableWidth(getContext()) - AppSettings.getCoverPadding()
            }

            val coverWidth = calculateCoverWidth(newWidth, AppSettings.getCoverWidth(getContext()))
            val coverHeight = smallestWidth - AppSettings.getCoverWidth(getContext())
            val rows = coverHeight / (AppSettings.getCoverWidth(getContext()) + coverWidth)

            val newSize = CoverImage.CoverSize.forSize(coverWidth)
            val oldSize = AppSettings.getCoverSize(getContext())
            // When the new cover width needs a size class with a larger minSize, the layout is
            // left unchanged and only the download dialog is shown.
            if (newSize.minSize > oldSize.minSize) {
                showDownloadBetterCoversDialog(newSize)
                return@setOnClickListener
            }

            if (isPortrait) {
                AppSettings.setCoverLayout(newWidth, rows)
            } else {
                AppSettings.setCoverLayout(rows, newWidth)
            }
            (recyclerView?.getLayoutManager() as? CollectionWallViewLayoutManager?)?.spanCount =
                AppSettings.getAvailableWidth(getContext())
            val adapter = if (recyclerView?.getAdapter() is CollectionWallAdapter) recyclerView?.getAdapter() as CollectionWallAdapter? else null
            adapter?.initDimensions(getContext())
            recyclerView?.getAdapter()?.notifyDataSetChanged()
        }

        // Space between covers plus button
        spaceBetweenCoversPlusButton = findViewById(R.id.space_between_covers_plus_button)
        spaceBetweenCoversPlusButtonText = findViewById(R.id.space_between_covers_plus_button_text)
        // Adds the stored spacing to the stored cover width, capped at getMaxCoverWidthAndSpace,
        // and stores the result as the new spacing. Example: width 250, spacing 10, cap 300 gives
        // 260.
        spaceBetweenCoversPlusButton?.setOnClickListener { view ->
            val newWidth: Int
            if (AppSettings.getCoverWidth(getContext()) + AppSettings.getSpaceBetweenCovers(getContext()) > AppSettings.getMaxCoverWidthAndSpace(getContext())) {
                newWidth = AppSettings.getMaxCoverWidthAndSpace(getContext())
            } else {
                newWidth = AppSettings.getCoverWidth(getContext()) + AppSettings.getSpaceBetweenCovers(getContext())
            }

            // The available width is passed as the column count, matching how the span count is
            // set from it.
            val coverWidth = calculateCoverWidth(AppSettings.getAvailableWidth(getContext()), newWidth)
            val newSize = CoverImage.CoverSize.forSize(coverWidth)
            val oldSize = AppSettings.getCoverSize(getContext())

            AppSettings.setSpaceBetweenCovers(newWidth)

            val adapter = if (recyclerView?.getAdapter() is CollectionWallAdapter) recyclerView?.getAdapter() as CollectionWallAdapter? else null
            adapter?.initDimensions(getContext())
            recyclerView?.getAdapter()?.notifyDataSetChanged()
        }

        // Space between covers minus button
        spaceBetweenCoversMinusButton = findViewById(R.id.space_between_covers_minus_button)
        spaceBetweenCoversMinusButtonText = findViewById(R.id.space_between_covers_minus_button_text)
        // Subtracts the spacing from the cover width, with getMinSpaceBetweenCovers as the floor,
        // and stores the result as the new spacing unless the download dialog is shown first.
        spaceBetweenCoversMinusButton?.setOnClickListener { view ->
            val newWidth: Int
            if (AppSettings.getCoverWidth(getContext()) - AppSettings.getSpaceBetweenCovers(getContext()) < AppSettings.getMinSpaceBetweenCovers()) {
                newWidth = AppSettings.getMinSpaceBetweenCovers()
            } else {
                newWidth = AppSettings.getCoverWidth(getContext()) - AppSettings.getSpaceBetweenCovers(getContext())
            }

            val coverWidth = calculateCoverWidth(AppSettings.getAvailableWidth(getContext()), newWidth)
            val newSize = CoverImage.CoverSize.forSize(coverWidth)
            val oldSize = AppSettings.getCoverSize(getContext())
            // Same early exit as the covers-per-row minus handler: the spacing stays unchanged
            // when the computed size class would need a larger minSize.
            if (newSize.minSize > oldSize.minSize) {
                showDownloadBetterCoversDialog(newSize)
                return@setOnClickListener
            }

            AppSettings.setSpaceBetweenCovers(newWidth)
            val adapter = if (recyclerView?.getAdapter() is CollectionWallAdapter) recyclerView?.getAdapter() as CollectionWallAdapter? else null
            adapter?.initDimensions(getContext())
            recyclerView?.getAdapter()?.notifyDataSetChanged()
        }

        // Reset to defaults button
        resetToDefaultsContainer = findViewById(R.id.reset_to_defaults_container)
        // Restores the defaults, saves them and then refreshes the background, span count, adapter
        // dimensions and cells. The checkboxes are refreshed by updateCheckBoxes, which callers
        // can run after a reset.
        resetToDefaultsContainer?.setOnClickListener { view ->
            AppSettings.resetToDefaults(getContext())
            AppSettings.saveSettings()
            collectionWallView?.updateBackgroundVisibility()
            (recyclerView?.getLayoutManager() as? CollectionWallViewLayoutManager?)?.spanCount =
                AppSettings.getAvailableWidth(getContext())
            val adapter = if (recyclerView?.getAdapter() is CollectionWallAdapter) recyclerView?.getAdapter() as CollectionWallAdapter? else null
            adapter?.initDimensions(getContext())
            recyclerView?.getAdapter()?.notifyDataSetChanged()
        }

        // Runs once all buttons and labels are bound, because it enables or disables them through
        // those fields.
        updateButtonStates()
    }

    /**
     * Update all checkbox states based on current settings.
     */
    fun updateCheckBoxes() {
        // Copies each stored flag into its checkbox without saving anything; boxes not yet bound
        // are skipped.
        showSeparatorLinesCheckBox?.setChecked(AppSettings.getShowSeparatorLines())
        showTitlesCheckBox?.setChecked(AppSettings.getShowTitles())
        alwaysShowHdTitleGraphicsCheckBox?.setChecked(AppSettings.getAlwaysShowHdTitleGraphics())
        displayGraphicalBackgroundCheckBox?.setChecked(AppSettings.getDisplayGraphicalBackground())
        showMoviesPostersCheckBox?.setChecked(AppSettings.getShowMoviesPosters())
    }

    /**
     * Update button enable/disable states and text colors.
     */
    fun updateButtonStates() {
        // Update space between covers minus button state
        if (AppSettings.getCoverWidth(getContext()) - AppSettings.getSpaceBetweenCovers(getContext()) < AppSettings.getMinSpaceBetweenCovers()) {
            spaceBetweenCoversMinusButton?.setEnabled(false)
            spaceBetweenCoversMinusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_2Color))
        } else {
            spaceBetweenCoversMinusButton?.setEnabled(true)
            spaceBetweenCoversMinusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color))
        }

        // Update space between covers plus button state
        if (AppSettings.getCoverWidth(getContext()) + AppSettings.getSpaceBetweenCovers(getContext()) > AppSettings.getMaxCoverWidthAndSpace(getContext())) {
            spaceBetweenCoversPlusButton?.setEnabled(false)
            spaceBetweenCoversPlusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_2Color))
        } else {
            spaceBetweenCoversPlusButton?.setEnabled(true)
            spaceBetweenCoversPlusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color))
        }

        // Update covers per row minus button state
        if (AppSettings.getAvailableWidth(getContext()) - AppSettings.getCoverPadding() < AppSettings.getMinCoverWidth()) {
            coversPerRowMinusButton?.setEnabled(false)
            coversPerRowMinusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_2Color))
        } else {
            coversPerRowMinusButton?.setEnabled(true)
            coversPerRowMinusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color))
        }

        // Update covers per row plus button state
        if (AppSettings.getAvailableWidth(getContext()) + AppSettings.getCoverPadding() > AppSettings.getMaxWidth(getContext())) {
            coversPerRowPlusButton?.setEnabled(false)
            coversPerRowPlusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_2Color))
        } else {
            coversPerRowPlusButton?.setEnabled(true)
            coversPerRowPlusButtonText?.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color))
        }
    }

    // Width of one cover when the screen width is split into the given columns with spacing around each.
    private fun calculateCoverWidth(columns: Int, spacing: Int): Int {
        val resources = getContext().getResources()
        val screenWidth = resources.displayMetrics.widthPixels
        val totalSpacing = (columns + 1) * spacing
        val availableWidth = screenWidth - totalSpacing
        return availableWidth / columns
    }

    /**
     * Shows dialog to download bigger/better covers when cover size changes.
     */
    private fun showDownloadBetterCoversDialog(newSize: CoverImage.CoverSize) {
        // Only four cover sizes have a display name; any other size is shown with an empty name.
        val sizeName = when (newSize) {
            CoverImage.CoverSize.BIG_THUMB -> resources.getString(R.string.cover_size_settings_thumb)
            CoverImage.CoverSize.MEDIUM -> resources.getString(R.string.cover_size_settings_medium)
            CoverImage.CoverSize.FULL_SIZE -> resources.getString(R.string.cover_size_settings_high)
            CoverImage.CoverSize.ULTRA -> resources.getString(R.string.cover_size_settings_veryhigh)
            else -> ""
        }

        // The dialog is cancellable, and Cancel does nothing, so the current cover size stays
        // stored.
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage(
            String.format(resources.getString(R.string.dialog_download_better_covers_for_wall_view), sizeName)
        )
            .setCancelable(true)
            .setPositiveButton(R.string.download) { _, _ ->
                downloadBetterCovers(newSize)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Saves the chosen cover size and offers to reload the covers.
     */
    private fun downloadBetterCovers(newSize: CoverImage.CoverSize) {
        // The size is saved before the covers are reset, so the reload works with the new size.
        AppSettings.saveCoverSize(newSize)

        // The second value of the pair is treated as an error code; when it is non-empty, an error
        // dialog is shown and no reload is offered.
        val pendingUpdates = ItemDatabase.resetCovers()
        val resultCode = pendingUpdates.second
        if (!TextUtils.isEmpty(resultCode)) {
            // Casts the context to Activity, so this view must be inflated in an Activity context
            // or the cast throws.
            ErrorDialog(context as Activity, resultCode)
        } else {
            // Not cancellable, so the user must choose between reloading now and later; the first
            // value of the pair is formatted into the message.
            AlertDialog.Builder(context)
                .setTitle(R.string.reload_covers)
                .setMessage(String.format(resources.getString(R.string.dialog_message_resume_covers_reload), pendingUpdates.first))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes)) { d, id ->
                    startCoversReload()
                }
                .setNegativeButton(resources.getString(R.string.later), null)
                .create()
                .show()
        }
    }

    /**
     * Starts extra sync to reload covers.
     */
    private fun startCoversReload() {
        // Starts the cover reload through SyncManager with a new ExtraRequest.
        SyncManager.startExtraSync(SyncManager.ExtraRequest())
    }
}
