/*
 * Builds the collection screen's action bar items and drives two popup overflow menus: one for the
 * whole list and one for acting on the selected items. populateMenu fills the Menu: optional
 * tablet groups and view-mode items, a search view and an overflow button, then binds the regular
 * popup for the regular collection. updateForCollection later chooses which popup to open from the
 * selection count, rebinding that popup's labels, visibility and width first. The search state
 * (query text, expanded flag, a one-shot suppress flag) and filterActive are shared across these
 * methods and survive rebuilds and saveState/restore through a Bundle. Clicks go to
 * CollectionMenuListener, and each popup button dismisses its popup after calling the listener.
 */
package app.collection

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import app.collection2.GroupConfigManager
import app.database.ItemDatabase
import app.database.ListState.CollectionKind
import app.filter.FilterManager
import app.filter.FilterType2
import app.image.BitmapLoader
import app.movies.ListVisibility
import app.movies.ItemType
import app.ui.ThemeUtils
import app.util.AppUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.common.views.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.views.SearchViewWithoutSuggestions
import settings.AppSettings
import settings.AppSettings.ListViewMode
import settings.SettingKey

/**
 * Owns both popups and every button in them. Before populateMenu has run, menu and searchView stay
 * null, and calls that reach them do nothing through safe calls.
 */
class CollectionMenu(
    private val context: Context,
    private val listener: CollectionMenuListener,
    private val collectionKind: CollectionKind,
    savedState: Bundle?
) {

    /**
     * Menu last passed to populateMenu. refreshMenu rebuilds into it, and updateOverflowIcon,
     * bindCollectionKind and updateViewModeIcon look items up in it.
     */
    private var menu: Menu? = null
    /**
     * Recreated on every populateMenu. It stays null when no menu has been built yet, and it is
     * not created on a rebuild that returns early.
     */
    private var searchView: SearchViewWithoutSuggestions? = null
    /**
     * One-shot flag. When set, the next onQueryTextChange is swallowed and the flag is cleared, so
     * text set by code is not reported to the listener or stored in searchQuery.
     */
    private var suppressQueryChange = false

    /**
     * Written only by updateFilterButton: true for a quick or user filter, false when none is set.
     * updateOverflowIcon reads it to highlight the overflow icon.
     */
    private var filterActive = false
    /**
     * Bundle keys written by saveState and read back in init, so the two must stay identical.
     */
    private val searchStringKey = "SEARCH_STRING"
    private val searchWasActiveKey = "SEARCH_WAS_ACTIVE"
    /**
     * Last text the user typed, or a restored or externally set value. It may become null when
     * restored from a Bundle without the key.
     */
    private var searchQuery: String? = ""

    /** Whether the search view is expanded again when the menu is rebuilt. */
    private var searchWasActive = false

    // Regular menu overflow layout and buttons
    private val regularMenu = OverflowMenuLayout(context)
    /**
     * These views come from the inflated overflow layouts and are assigned once in init. Kotlin
     * requires every one of them to be set there before the constructor finishes.
     */
    private val changeViewContainer: RelativeLayout
    private val changeViewButton: TextView
    private val changeViewSettingsButton: ImageView
    private val groupsButton: TextView
    private val clearFavoritesButton: TextView
    private val filtersButton: TextView
    private val sortButton: TextView
    private val sortDirectionButton: TextView
    private val resetNumbersButton: TextView
    private val pdfReportButton: TextView
    private val favoritesButton: TextView
    private val selectAllButton: TextView

    // Selected items overflow menu overflow layout and buttons
    private val selectedItemsMenu = OverflowMenuLayout(context)
    /**
     * Buttons of the popup shown while items are selected. Their visibility and labels are
     * recomputed by updateSelectedItemsMenu each time that popup opens.
     */
    private val showSelectedOnlyButton: TextView
    private val showCollectionButton: TextView
    private val selectAllSelectedButton: TextView
    private val addToFavoritesButton: TextView
    private val loanButton: TextView
    private val watchedButton: TextView
    private val editPersonalDataButton: TextView
    private val pdfReportSelectedButton: TextView
    private val createListButton: TextView
    private val deleteButton: TextView

    /**
     * Configures the selected-items popup for the given kind, then sizes it to its widest button.
     * For the regular collection it scans the selected items once to decide the labels of the loan
     * and favorites buttons. Those labels also decide what the buttons do when clicked, through
     * the text comparisons in init.
     */
    private fun updateSelectedItemsMenu(collectionKind: CollectionKind) {
        var maxWidth = 0

        when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> {
                addToFavoritesButton.visibility = View.VISIBLE
                editPersonalDataButton.visibility = View.VISIBLE
                pdfReportSelectedButton.visibility = View.VISIBLE
                createListButton.visibility = View.VISIBLE
                // Compares getCount(), which updateForCollection also uses as the selection count,
                // against the row count of the loaded regular collection. Equal counts, for
                // example 42 and 42, mean everything is already selected, so "select all" is
                // hidden.
                val itemListSize = ItemDatabase.instance.collectionSettings!!.getCount()
                val itemListSizeFromDb = ItemDatabase.instance.collectionSettings!!.loadRegularCollection()!!.mainCursor!!.count
                val selectedAll = itemListSize == itemListSizeFromDb

                var hasNonTVSelected = false
                var hasTVSelected = false
                var hasLentItem = false
                var hasFavoriteItem = false
                var hasNonFavoriteItem = false

                // The scan stops early once all five flags are true. The favorite lookup is
                // skipped once both a favorite and a non-favorite have been seen, and the lent
                // check stops at the first lent item.
                for ((_, movieItem) in ItemDatabase.instance.collectionSettings!!.selectedItems) {

                    if (movieItem.itemType == ItemType.TV_SERIES) {
                        hasTVSelected = true
                    } else {
                        hasNonTVSelected = true
                    }

                    if (!hasLentItem) {
                        hasLentItem = movieItem.crew.loan.isLent
                    }

                    if (!hasFavoriteItem || !hasNonFavoriteItem) {
                        // isFavorite returns a pair, and only its first value is used here as the
                        // favorite answer.
                        if (ItemDatabase.instance.isFavorite(movieItem.idOnServer).first) {
                            hasFavoriteItem = true
                        } else {
                            hasNonFavoriteItem = true
                        }
                    }

                    if (hasNonTVSelected && hasTVSelected && hasLentItem && hasFavoriteItem && hasNonFavoriteItem) {
                        break
                    }
                }

                // Disable loaning if TV series only
                if (!hasNonTVSelected && hasTVSelected) {
                    loanButton.visibility = View.GONE
                    watchedButton.visibility = View.GONE
                } else {
                    loanButton.visibility = View.VISIBLE
                    watchedButton.visibility = View.VISIBLE
                    // If any selected item is lent, the button offers "returned". The click
                    // handler in init reads this exact text to call returnLoanedItems instead of
                    // loanItems.
                    if (hasLentItem) {
                        loanButton.setText(R.string.lent_returned)
                    } else {
                        loanButton.setText(R.string.loan_to)
                    }
                }

                // Add title for favorites button
                if (hasFavoriteItem && !hasNonFavoriteItem) {
                    addToFavoritesButton.setText(R.string.remove_from_favorites)
                } else {
                    addToFavoritesButton.setText(R.string.add_to_favorites)
                }

                if (selectedAll) {
                    selectAllSelectedButton.visibility = View.GONE
                } else {
                    selectAllSelectedButton.visibility = View.VISIBLE
                }
            }
            // These kinds hide the per-item actions in this popup. The regular collection's branch
            // makes them visible again.
            CollectionKind.MOVIE_COLLECTIONS -> {
                addToFavoritesButton.visibility = View.GONE
                loanButton.visibility = View.GONE
                watchedButton.visibility = View.GONE
                pdfReportSelectedButton.visibility = View.GONE
                createListButton.visibility = View.GONE
            }
            CollectionKind.LISTS -> {
                addToFavoritesButton.visibility = View.GONE
                editPersonalDataButton.visibility = View.GONE
                loanButton.visibility = View.GONE
                watchedButton.visibility = View.GONE
                pdfReportSelectedButton.visibility = View.GONE
                createListButton.visibility = View.GONE
            }
        }

        // When the collection settings report modified, the popup offers a way back to the full
        // collection instead of "show selected only", and "select all" is hidden for every kind.
        if (ItemDatabase.instance.collectionSettings!!.modified) {
            showSelectedOnlyButton.visibility = View.GONE
            showCollectionButton.visibility = View.VISIBLE
            selectAllSelectedButton.visibility = View.GONE
        } else {
            showSelectedOnlyButton.visibility = View.VISIBLE
            showCollectionButton.visibility = View.GONE
            // For the regular kind, "select all" visibility was already decided from selectedAll
            // above, so only the other kinds are forced visible here.
            if (collectionKind != CollectionKind.REGULAR_COLLECTION) {
                selectAllSelectedButton.visibility = View.VISIBLE
            }
        }

        // Add icons for the buttons
        showSelectedOnlyButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_selectall),
            null, null, null
        )
        showCollectionButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_selectall),
            null, null, null
        )
        selectAllSelectedButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_selectall),
            null, null, null
        )
        addToFavoritesButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_favorites),
            null, null, null
        )
        loanButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_loanto),
            null, null, null
        )
        watchedButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_watched),
            null, null, null
        )
        editPersonalDataButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIconTinted(context, R.drawable.icon_edit_black, false, false),
            null, null, null
        )
        pdfReportSelectedButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_create_pdf_report),
            null, null, null
        )
        createListButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, R.drawable.ic_create_list),
            null, null, null
        )

        // Find right menu max width

        selectAllSelectedButton.measure(0, 0)
        addToFavoritesButton.measure(0, 0)
        loanButton.measure(0, 0)
        watchedButton.measure(0, 0)
        deleteButton.measure(0, 0)
        editPersonalDataButton.measure(0, 0)
        pdfReportSelectedButton.measure(0, 0)
        createListButton.measure(0, 0)

        maxWidth = maxWidth.coerceAtLeast(selectAllSelectedButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(addToFavoritesButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(loanButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(watchedButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(deleteButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(editPersonalDataButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(pdfReportSelectedButton.measuredWidth)
        maxWidth = maxWidth.coerceAtLeast(createListButton.measuredWidth)

        // Set right menu max width
        selectedItemsMenu.updatePopupWidth((maxWidth + context.resources.getDimension(R.dimen.content_horizontal_huge_margin)).toInt())
        selectedItemsMenu.updatePopupHeight()
    }

    /**
     * Picks the overflow button icon. Highlighted wins over the parental-control icon, which wins
     * over the plain icon. Both branches use safe calls, so this does nothing before a menu
     * exists.
     */
    private fun updateOverflowIcon() {
        val isTablet = context.resources.getBoolean(R.bool.isTablet)

        // On tablets, groups have their own action item, so only the filter and favorites-only
        // states highlight the overflow icon. On phones, groups live inside the overflow popup, so
        // an active group selection (the second value from getGroupsFilterIcon) highlights it too.
        if (isTablet) {
            // filterActive is refreshed by updateFilterButton, which calls this method at its end,
            // so the icon always reflects the filter state just computed.
            if (filterActive || AppSettings.isFavoritesOnlyActive())  {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_overflow_menu, true))
            } else if (AppSettings.isParentalControlEnabled() && (AppSettings.hasParentalRatingLimit() || AppSettings.hasParentalGenreLimit())) {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(R.drawable.ic_overflow_menu_parental_control_active)
            } else {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_overflow_menu, false))
            }
        } else {
            val selectedGroups = AppSettings.getSelectedGroups(collectionKind)
            val groupIconData = BitmapLoader.getGroupsFilterIcon(context, selectedGroups)

            if (filterActive || groupIconData.second || AppSettings.isFavoritesOnlyActive()) {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_overflow_menu, true))
            } else if (AppSettings.isParentalControlEnabled() && (AppSettings.hasParentalRatingLimit() || AppSettings.hasParentalGenreLimit())) {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(R.drawable.ic_overflow_menu_parental_control_active)
            } else {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_overflow_menu, false))
            }
        }
    }

    /**
     * Receives every action chosen from the action bar, the search view and both popups. This
     * class itself only decides labels, visibility and sizing.
     */
    interface CollectionMenuListener {
        fun onSearchClick()
        fun openSearch()
        fun closeSearch()
        fun onQueryChanged(query: String)
        fun showFilters()
        fun clearFavorites()
        fun showSortOptions()
        fun toggleSortDirection()
        fun createPdfReport()
        fun showFavorites()
        fun selectAll()
        fun showGroups()
        fun showOverflowMenu()
        fun changeView()
        fun showSettings()
        fun showCollection()
        fun showSelectedOnly()
        fun addToFavorites()
        fun removeFromFavorites()
        fun markWatched()
        fun loanItems()
        fun returnLoanedItems()
        fun editPersonalData()
        fun deleteSelected()
        fun resetCollectionNumbers()
        fun createList()
    }

    /**
     * Builds the search view for a menu and routes its events to the listener. The boolean
     * argument is true only for the regular collection.
     */
    private fun createSearchView(menu: Menu): SearchViewWithoutSuggestions {
        val searchView = SearchViewWithoutSuggestions(
            context,
            menu,
            collectionKind == CollectionKind.REGULAR_COLLECTION
        )

        searchView.setSettingsListener {
            listener.openSearch()
        }
        searchView.setOnSearchClickListener {
            listener.onSearchClick()
        }
        // Returning false lets the platform SearchView carry out its own close handling after the
        // listener is told.
        searchView.setOnCloseListener {
            listener.closeSearch()
            false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView. Queries are reported only
            // through text changes.
            override fun onQueryTextSubmit(query: String): Boolean = false
            override fun onQueryTextChange(newText: String): Boolean {
                // Swallows exactly one change after code sets the text, as in populateMenu's
                // restore, and clears the flag so the next user edit is reported.
                if (suppressQueryChange) {
                    suppressQueryChange = false
                    return true
                }
                searchQuery = newText
                listener.onQueryChanged(newText)
                return true
            }
        })

        return searchView
    }

    /**
     * True only on a phone in landscape with the landscape-menu-hidden setting on. populateMenu
     * then leaves the action bar empty.
     */
    private fun isPhoneLandscape(): Boolean =
        !context.resources.getBoolean(R.bool.isTablet) &&
            AppUtils.getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE &&
            AppSettings.isLandscapeMenuHidden()

    /**
     * Runs after regularMenu and selectedItemsMenu are initialised, since property initialisers
     * declared above execute first. It inflates both layouts, binds every button and restores
     * search state from savedState.
     */
    init {

        // Set up the regular overflow menu included

        val menuLayout = regularMenu.inflateMenu(R.layout.overflow_menu_layout_main, null)!!

        // Refreshes the filter button on dismiss, and through it the overflow icon, so the action
        // bar reflects any filter change made from the popup.
        regularMenu.setOnDismissListener {
            updateFilterButton()
        }

        changeViewContainer = menuLayout.findViewById(R.id.menu_item_change_view_container)

        changeViewButton = menuLayout.findViewById(R.id.menu_item_change_view)
        changeViewButton.setOnClickListener {
            listener.changeView()
            regularMenu.dismissPopup()
        }
        changeViewSettingsButton = menuLayout.findViewById(R.id.menu_item_change_view_settings)
        changeViewSettingsButton.setOnClickListener {
            listener.showSettings()
            regularMenu.dismissPopup()
        }

        groupsButton = menuLayout.findViewById(R.id.menu_item_groups)

        // On tablets, groups are reached through the separate groups filter action item added in
        // populateMenu, so this popup button is hidden and never gets a click handler.
        if (context.resources.getBoolean(R.bool.isTablet)) {
            groupsButton.visibility = View.GONE
        } else {
            groupsButton.visibility = View.VISIBLE
            groupsButton.setOnClickListener {
                listener.showGroups()
                regularMenu.dismissPopup()
            }
        }

        clearFavoritesButton = menuLayout.findViewById(R.id.menu_item_clear_favorites)
        clearFavoritesButton.setOnClickListener {
            listener.clearFavorites()
            regularMenu.dismissPopup()
        }

        filtersButton = menuLayout.findViewById(R.id.menu_item_filters)
        filtersButton.setOnClickListener {
            listener.showFilters()
            regularMenu.dismissPopup()
        }
        sortButton = menuLayout.findViewById(R.id.menu_item_sort)
        sortButton.setOnClickListener {
            listener.showSortOptions()
            regularMenu.dismissPopup()
        }
        sortDirectionButton = menuLayout.findViewById(R.id.menu_item_sort_direction)
        sortDirectionButton.setOnClickListener {
            listener.toggleSortDirection()
            regularMenu.dismissPopup()
        }

        resetNumbersButton = menuLayout.findViewById(R.id.menu_item_reset_collection_numbers)
        resetNumbersButton.setOnClickListener {
            listener.resetCollectionNumbers()
            regularMenu.dismissPopup()
        }

        pdfReportButton = menuLayout.findViewById(R.id.menu_item_pdf_report)
        pdfReportButton.setOnClickListener {
            listener.createPdfReport()
            regularMenu.dismissPopup()
        }

        favoritesButton = menuLayout.findViewById(R.id.menu_item_favorites)
        favoritesButton.setOnClickListener {
            listener.showFavorites()
            regularMenu.dismissPopup()
        }
        selectAllButton = menuLayout.findViewById(R.id.menu_item_select_all)
        selectAllButton.setOnClickListener {
            listener.selectAll()
            regularMenu.dismissPopup()
        }

        // Set up the selected items overflow menu include

        val selectedItemsMenuLayout = selectedItemsMenu.inflateMenu(R.layout.overflow_menu_layout_for_selected_items, null)!!

        selectedItemsMenu.setOnDismissListener {
            updateFilterButton()
        }

        showSelectedOnlyButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_show_selected_only)
        showSelectedOnlyButton.setOnClickListener {
            listener.showSelectedOnly()
            selectedItemsMenu.dismissPopup()
        }

        showCollectionButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_show_collection)
        showCollectionButton.setOnClickListener {
            listener.showCollection()
            selectedItemsMenu.dismissPopup()
        }

        // Calls the same listener method as the regular popup's "select all", but dismisses the
        // selected-items popup instead.
        selectAllSelectedButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_select_all)
        selectAllSelectedButton.setOnClickListener {
            listener.selectAll()
            selectedItemsMenu.dismissPopup()
        }

        addToFavoritesButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_add_to_favorites)
        addToFavoritesButton.setOnClickListener {
            // The action is chosen from the label that updateSelectedItemsMenu set. Any text other
            // than the exact "add to favorites" string means remove.
            if (addToFavoritesButton.text == context.getString(R.string.add_to_favorites)) {
                listener.addToFavorites()
            } else {
                listener.removeFromFavorites()
            }
            selectedItemsMenu.dismissPopup()
        }

        loanButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_loan_to)
        loanButton.setOnClickListener {
            // Only the exact "lent returned" label triggers returnLoanedItems. Any other label,
            // including the default loan text, starts a new loan.
            if (loanButton.text == context.getString(R.string.lent_returned)) {
                listener.returnLoanedItems()
            } else {
                listener.loanItems()
            }
            selectedItemsMenu.dismissPopup()
        }

        watchedButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_watched)
        watchedButton.setOnClickListener {
            listener.markWatched()
            selectedItemsMenu.dismissPopup()
        }

        editPersonalDataButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_edit_personal_data)
        editPersonalDataButton.setOnClickListener {
            listener.editPersonalData()
            selectedItemsMenu.dismissPopup()
        }

        pdfReportSelectedButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_pdf_report)
        pdfReportSelectedButton.setOnClickListener {
            listener.createPdfReport()
            selectedItemsMenu.dismissPopup()
        }

        createListButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_create_list)
        createListButton.setOnClickListener {
            listener.createList()
            selectedItemsMenu.dismissPopup()
        }

        deleteButton = selectedItemsMenuLayout.findViewById(R.id.menu_item_delete)
        deleteButton.setOnClickListener {
            listener.deleteSelected()
            selectedItemsMenu.dismissPopup()
        }

        // getString yields null when the key is missing, and getBoolean yields false, so a Bundle
        // without search state leaves search collapsed.
        if (savedState != null) {
            searchQuery = savedState.getString(searchStringKey)
            searchWasActive = savedState.getBoolean(searchWasActiveKey)
        }
    }

    /**
     * Without a search view (the landscape phone's empty action bar) only the listener is told.
     */
    fun collapseSearch() {
        searchView?.setIconified(true)
        listener.closeSearch()
    }

    /**
     * Returns the stored query, not the search view's live text. clearSearch empties the view
     * without changing this value.
     */
    fun getSearchQuery(): String? = searchQuery

    fun refreshMenu() {
        // Does nothing until populateMenu has stored a menu.
        menu?.let { populateMenu(it) }
    }

    /**
     * Rebuilds the action bar from scratch. It stores the menu, clears it, adds the optional
     * tablet items, the search view and the overflow item, then refreshes icons and re-expands
     * search if it was active. Each early return leaves the menu empty.
     */
    fun populateMenu(menu: Menu) {
        this.menu = menu
        menu.clear()

        if (isPhoneLandscape()) return

        // Reads the displayed list type, defaulting to DISCOVER_LISTS when preferences or the key
        // are missing. valueOf throws if the stored name matches no ListVisibility constant.
        val listVisibility: ListVisibility = ListVisibility.valueOf(
            AppSettings.getPreferences()?.getString(
                SettingKey.DisplayedTitleListType.name,
                ListVisibility.DISCOVER_LISTS.name
            )
                ?: ListVisibility.DISCOVER_LISTS.name
        )

        // The lists screen in discover mode gets no action items at all, so neither a search view
        // nor an overflow button.
        if (collectionKind == CollectionKind.LISTS &&
            listVisibility == ListVisibility.DISCOVER_LISTS
        ) {
            return
        }

        if (context.resources.getBoolean(R.bool.isTablet)) {
            if (collectionKind != CollectionKind.LISTS) {
                // Filter/groups menu item (should only be shown in tablet)
                val selectedGroups = AppSettings.getSelectedGroups(collectionKind)
                val groupIconData = BitmapLoader.getGroupsFilterIcon(context, selectedGroups)
                // Added before search and overflow with the same order value, so on tablets these
                // two items come first in insertion order.
                val filterItem = menu.add(
                    Menu.NONE,
                    R.id.action_bar_btn_groups_filter,
                    Menu.NONE,
                    context.getString(R.string.groups)
                )
                val filterIcon = groupIconData.first
                filterItem.setIcon(filterIcon)
                    .setOnMenuItemClickListener {
                        listener.showGroups()
                        true
                    }
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // Change view menu item
                val changeViewItem = menu.add(
                    Menu.NONE,
                    R.id.action_bar_btn_change_view,
                    Menu.NONE,
                    context.getString(R.string.change_view)
                )
                changeViewItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_wall_mode))
                    .setOnMenuItemClickListener {
                        listener.changeView()
                        true
                    }
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // Called after the change-view item is added, so findItem in updateViewModeIcon
                // can find it.
                updateViewModeIcon(AppSettings.getListViewMode(collectionKind))
            }
        }

        searchView = createSearchView(menu)
        // Int.MAX_VALUE removes the width cap so the expanded search view can span the action bar.
        searchView!!.setMaxWidth(Int.MAX_VALUE)

        val searchItem = menu.add(Menu.NONE, R.id.action_bar_btn_search, Menu.NONE, context.getString(R.string.menu_Search))
        searchItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_search))
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val overflowItem = menu.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, context.getString(R.string.menu))
        overflowItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_overflow_menu))
            .setOnMenuItemClickListener {
                listener.showOverflowMenu()
                true
            }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // updateFilterButton sets filterActive and already ends with updateOverflowIcon. The
        // separate call after it repeats the same icon choice.
        updateFilterButton()
        updateOverflowIcon()

        // Binds the regular popup for the regular collection whatever this instance's kind is.
        // updateForCollection rebinds for the actual kind just before that popup is shown.
        bindCollectionKind(CollectionKind.REGULAR_COLLECTION)

        // searchWasActive comes from the Bundle or from captureSearchState. Setting
        // suppressQueryChange right before setQuery makes the text change it triggers be
        // swallowed, so restoring the old query is not reported as a new one.
        if (searchWasActive) {
            searchView!!.setIconified(false)
            suppressQueryChange = true
            searchView!!.setQuery(searchQuery, true)
        }
    }

    /**
     * Writes nothing when no search view exists yet. The active flag is read from the live view,
     * so it matches what the user last saw.
     */
    fun saveState(outState: Bundle) {
        if (searchView != null) {
            outState.putString(searchStringKey, searchQuery)
            outState.putBoolean(searchWasActiveKey, !searchView!!.isIconified)
        }
    }

    /**
     * Call this before a rebuild so populateMenu can re-expand the search view when it was open.
     * Without a search view, the previous value is kept.
     */
    fun captureSearchState() {
        searchView?.let { searchWasActive = !it.isIconified }
    }

    fun requestSearchFocus() {
        if (searchView?.visibility == View.VISIBLE) {
            searchView?.requestFocus()
        }
    }

    /**
     * Empties and collapses the search view without notifying the listener, leaving searchQuery at
     * its previous value. The flag is reset right after setQuery so it never outlives this call
     * and swallows a later user edit.
     */
    fun clearSearch() {
        searchView?.let {
            suppressQueryChange = true
            it.setQuery("", true)
            suppressQueryChange = false
            it.setIconified(true)
        }
    }

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    /**
     * Does nothing until populateMenu has created a search view.
     */
    fun setSearchHint(context: Context, hintText: String) {
        searchView?.setHintText(context, hintText)
    }

    /**
     * Opens the selected-items popup when the selection count is above zero, for example 3.
     * Otherwise it opens the regular popup. Missing collection settings count as zero. Each popup
     * is rebound just before it is shown so its labels and width are current.
     */
    fun updateForCollection(collectionKind: CollectionKind) {
        if ((ItemDatabase.instance.collectionSettings?.getCount() ?: 0) > 0) {
            updateSelectedItemsMenu(collectionKind)
            selectedItemsMenu.showPopup()
        } else {
            bindCollectionKind(collectionKind)
            regularMenu.showPopup()
        }
    }

    /**
     * On tablets, the action item shows the current mode and the popup button names the next mode
     * in the cycle WALL, LIST, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN, then WALL again. On phones,
     * LIST and WALL name each other, and any other mode shows the generic label.
     */
    fun updateViewModeIcon(listViewMode: ListViewMode) {
        if (context.resources.getBoolean(R.bool.isTablet)) {
            val menuItem = menu?.findItem(R.id.action_bar_btn_change_view)

            // The item is missing before populateMenu runs or when a rebuild skipped it, and then
            // only the popup button is updated.
            if (menuItem != null) {
                if (listViewMode == ListViewMode.WALL) {
                    menuItem.setTitle(context.getString(R.string.wall_mode))
                    menuItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_wall_mode))
                } else if (listViewMode == ListViewMode.LIST) {
                    menuItem.setTitle(context.getString(R.string.list_mode))
                    menuItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_small_list_mode))
                } else if (listViewMode == ListViewMode.TABLET_BIG_LIST) {
                    menuItem.setTitle(context.getString(R.string.big_list_mode))
                    menuItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_list_mode))
                } else if (listViewMode == ListViewMode.TABLET_SPLIT_SCREEN) {
                    menuItem.setTitle(context.getString(R.string.titles_flow_mode))
                    menuItem.setIcon(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_coverflow_mode))
                }
            }

            if (listViewMode == ListViewMode.WALL) {
                changeViewButton.text = context.getString(R.string.list_mode)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_small_list_mode), null, null, null)
                changeViewSettingsButton.visibility = View.VISIBLE
            } else if (listViewMode == ListViewMode.LIST) {
                changeViewButton.text = context.getString(R.string.big_list_mode)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_list_mode), null, null, null)
                changeViewSettingsButton.visibility = View.VISIBLE
            } else if (listViewMode == ListViewMode.TABLET_BIG_LIST) {
                changeViewButton.text = context.getString(R.string.titles_flow_mode)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_coverflow_mode), null, null, null)
                changeViewSettingsButton.visibility = View.VISIBLE
            } else if (listViewMode == ListViewMode.TABLET_SPLIT_SCREEN) {
                changeViewButton.text = context.getString(R.string.wall_mode)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_wall_mode), null, null, null)
                // In split-screen mode the view-settings button beside the change-view button is
                // hidden, and in every other tablet mode it is shown.
                changeViewSettingsButton.visibility = View.GONE
            }
        } else {
            changeViewSettingsButton.visibility = View.VISIBLE
            if (listViewMode == ListViewMode.LIST) {
                changeViewButton.text = context.getString(R.string.wall_mode)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_wall_mode), null, null, null)
            } else if (listViewMode == ListViewMode.WALL) {
                changeViewButton.text = context.getString(R.string.list_mode)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_small_list_mode), null, null, null)
            } else {
                changeViewButton.text = context.getString(R.string.change_view)
                changeViewButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(this@CollectionMenu.context, R.drawable.ic_wall_mode), null, null, null)
            }
        }
    }

    /**
     * Refreshes the regular popup for a kind. It sets the sort labels, decides which buttons are
     * visible, resizes the popup to the widest measured button plus margin, then restyles the
     * filter and favorites buttons and reapplies themed icons.
     */
    fun bindCollectionKind(collectionViewKind: CollectionKind) {
        var maxWidth = 0

        // Update the sort by button text and icon
        val sortOption = when (collectionViewKind) {
            CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortOption()
            CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieCollectionsSortOption()
            CollectionKind.LISTS -> AppSettings.getListsSortOption()
        }
        val sortOptionString = String.format(context.getString(R.string.sort_by), context.getString(sortOption.labelResId))
        sortButton.text = sortOptionString
        sortButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_sort), null, null, null)

        sortButton.measure(0, 0)
        maxWidth = maxWidth.coerceAtLeast(sortButton.measuredWidth)

        // Update the sort direction button icon
        val sortOrder = when (collectionViewKind) {
            CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortDirection()
            CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortDirection()
            CollectionKind.LISTS -> AppSettings.getListsSortDirection()
        }

        // The direction's order indexes the direction labels. An order past the end falls back to
        // the first label: with two labels, order 1 picks index 1 and order 5 picks index 0.
        val sortDirections = context.resources.getStringArray(R.array.settings_sort_direction)
        val sortDirectionString = if (sortDirections.size > sortOrder.order) {
            sortDirections[sortOrder.order]
        } else {
            sortDirections[0]
        }

        val sortDir = String.format(context.getString(R.string.sort_dir), sortDirectionString)
        sortDirectionButton.text = sortDir
        sortDirectionButton.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemedIcon(context, sortOrder.iconRes), null, null, null
        )

        sortDirectionButton.measure(0, 0)
        maxWidth = maxWidth.coerceAtLeast(sortDirectionButton.measuredWidth)

        // Collection count used for the Clear Favorites button
        val collectionCount = try {
            when (collectionViewKind) {
                CollectionKind.REGULAR_COLLECTION -> ItemDatabase.instance.collectionSettings?.loadRegularCollection()?.mainCursor?.count ?: 0
                CollectionKind.MOVIE_COLLECTIONS   -> ItemDatabase.instance.collectionSettings?.loadMovieCollections()?.mainCursor?.count ?: 0
                CollectionKind.LISTS               -> ItemDatabase.instance.collectionSettings?.loadLists()?.mainCursor?.count ?: 0
            }
        } catch (e: Exception) {
            0
        }

        // Update the clear favorites button visibility
        if (collectionViewKind == CollectionKind.REGULAR_COLLECTION) {
            // Clear favorites appears only in favorites-only mode with at least one row, for
            // example a count of 4. A count of 0 hides it.
            clearFavoritesButton.visibility = if (AppSettings.isFavoritesOnlyActive() && collectionCount > 0) View.VISIBLE else View.GONE
            clearFavoritesButton.measure(0, 0)
            maxWidth = maxWidth.coerceAtLeast(clearFavoritesButton.measuredWidth)
        } else {
            clearFavoritesButton.visibility = View.GONE
        }

        // The two groups regions need to be handled differently depending on if we are in phone mode or tablet mode.
        if (collectionViewKind == CollectionKind.LISTS) {
            groupsButton.visibility = View.GONE
        } else {
            if (context.resources.getBoolean(R.bool.isTablet)) {
                // Tablet mode: Groups are handled by the groups filter menu item

                val selectedGroups = AppSettings.getSelectedGroups(collectionViewKind)
                val groupIconData = BitmapLoader.getGroupsFilterIcon(context, selectedGroups)

                // On tablets, only the groups action item's icon is refreshed, and the safe call
                // does nothing if that item is absent.
                menu?.findItem(R.id.action_bar_btn_groups_filter)?.setIcon(groupIconData.first)
            } else {
                // Phone mode: Groups are shown as a button in the overflow menu

                val selectedGroups = AppSettings.getSelectedGroups(collectionViewKind)
                val groupIconData = BitmapLoader.getGroupsFilterIcon(context, selectedGroups)

                groupsButton.text = GroupConfigManager.getDisplayNames(context, selectedGroups)

                // The second value from getGroupsFilterIcon marks groups as active, which shows in
                // green. Otherwise the normal text colour is used.
                if (groupIconData.second) {
                    groupsButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.active_greenColor))
                } else {
                    groupsButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                }

                groupsButton.setCompoundDrawablesWithIntrinsicBounds(groupIconData.first, null, null, null)
                groupsButton.measure(0, 0)
                maxWidth = maxWidth.coerceAtLeast(groupsButton.measuredWidth)
            }
        }

        // The change view button needs to be handled differently depending on if we are in phone mode or tablet mode.
        if (collectionViewKind == CollectionKind.LISTS) {
            changeViewContainer?.visibility = View.GONE
        } else {
            changeViewContainer?.visibility = View.VISIBLE
            // On tablets the change-view button is left out of the width calculation.
            if (!context.resources.getBoolean(R.bool.isTablet)) {
                changeViewButton.measure(0, 0)
                maxWidth = maxWidth.coerceAtLeast(changeViewButton.measuredWidth)
            }

            updateViewModeIcon(AppSettings.getListViewMode(collectionViewKind))
        }

        if (collectionViewKind == CollectionKind.REGULAR_COLLECTION) {
            filtersButton.visibility = View.VISIBLE
            filtersButton.measure(0, 0)
            maxWidth = maxWidth.coerceAtLeast(filtersButton.measuredWidth)
        } else {
            filtersButton.visibility = View.GONE
        }

        if (collectionViewKind == CollectionKind.REGULAR_COLLECTION) {
            pdfReportButton.visibility = View.VISIBLE
        } else {
            pdfReportButton.visibility = View.GONE
        }

        if (collectionViewKind == CollectionKind.REGULAR_COLLECTION) {
            favoritesButton.visibility = View.VISIBLE
            favoritesButton.measure(0, 0)
            maxWidth = maxWidth.coerceAtLeast(favoritesButton.measuredWidth)
        } else {
            favoritesButton.visibility = View.GONE
        }

        if (collectionViewKind == CollectionKind.REGULAR_COLLECTION) {
            resetNumbersButton.visibility = View.VISIBLE
            resetNumbersButton.measure(0, 0)
            maxWidth = maxWidth.coerceAtLeast(resetNumbersButton.measuredWidth)
        } else {
            resetNumbersButton.visibility = View.GONE
        }

        selectAllButton.measure(0, 0)
        maxWidth = maxWidth.coerceAtLeast(selectAllButton.measuredWidth)

        // Set right menu max width
        regularMenu.updatePopupWidth((maxWidth + context.resources.getDimension(R.dimen.content_horizontal_huge_margin)).toInt())
        regularMenu.updatePopupHeight()

        // Update the other buttons to reflect any new activated state
        updateFilterButton()
        updateFavoritesButton()

        // Update icons
        pdfReportButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_create_pdf_report), null, null, null)
        selectAllButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_selectall), null, null, null)
        resetNumbersButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_reset_collection_numbers_black), null, null, null)
        changeViewSettingsButton.setImageDrawable(ThemeUtils.getThemedIcon(context, R.drawable.ic_settings))
    }

    /**
     * Green text and the selected icon mark favorites-only mode. Otherwise the normal colour and
     * plain icon are used. bindCollectionKind calls this on every bind.
     */
    fun updateFavoritesButton() {
        if (AppSettings.isFavoritesOnlyActive()) {
            favoritesButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.active_greenColor))
            favoritesButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_favorites, true), null, null, null)
        } else {
            favoritesButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            favoritesButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_favorites), null, null, null)
        }
    }

    /**
     * Sets the filter button's label, colour and icon from the current filter and updates
     * filterActive to match. A filter type other than these three leaves the button and flag
     * unchanged. It ends with updateOverflowIcon so the action bar icon uses the new flag.
     */
    fun updateFilterButton() {
        val filter = FilterManager.instance.currentFilter
        if (filter.type == FilterType2.NO_FILTER) {
            // The parental lock is shown only when no filter is set. It counts as inactive for
            // filterActive, and updateOverflowIcon gives it its own icon.
            if (AppSettings.isParentalControlEnabled() && (AppSettings.hasParentalRatingLimit() || AppSettings.hasParentalGenreLimit())) {
                filtersButton.setText(R.string.parental_active)
                filtersButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.parental_control_activeColor))
                filtersButton.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(R.drawable.parental_active_lock), null, null, null)
                filterActive = false
            } else {
                filtersButton.setText(R.string.filters)
                filtersButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                filtersButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive), null, null, null)
                filterActive = false
            }
        } else if (filter.type == FilterType2.QUICK_FILTER) {
            filtersButton.setText(R.string.filters_active)
            filtersButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.active_greenColor))
            filtersButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_filter_unactive, true), null, null, null)
            filterActive = true
        } else if (filter.type == FilterType2.USER_FILTER) {
            // A user filter shows its own display name instead of the generic "filters active"
            // label.
            filtersButton.setText(filter.getDisplayName())
            filtersButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.active_greenColor))
            filtersButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_filter_unactive, true), null, null, null)
            filterActive = true
        }

        updateOverflowIcon()
    }
}
