package app.collection

import app.database.ListState
import app.movies.MediaItem

/**
 * The collection screen as the collection views and the background load see it.
 */
interface CollectionPresenter {
    /** The argument keys the screens that open the collection set. */
    enum class LaunchReason {
        ApplicationJustLaunched, CollectionKind, ShowItemDetailsImmediately, ItemToShowImmediately
    }

    /** Which collection the screen shows: the regular one, movie collections or lists. */
    fun getCollectionKind(): ListState.CollectionKind

    /** Shows or hides the hint that the collection is filtered, with its text. */
    fun setButtonsEnabled(enabled: Boolean, source: String?)

    fun openItemDetails(item: MediaItem)

    /** Opens the list or movie collection with this server id. */
    fun openCollectionItem(itemId: String?)

    fun openUserProfile(userId: String?)

    fun openDiscoverCollections()

    fun toggleItemSelection(item: MediaItem)

    /** Resets the active filter and shows the whole collection of the current kind. */
    fun onCollectionSwitched()

    /** Rebuilds the view after the shown list type changed. */
    fun reloadTitles()

    fun startBackgroundLoad()

    fun launchSearch()

    fun openBarcodeScanner()

    fun editGroups()

    fun onPageChanged(position: Int)

    fun canGoBack(): Boolean

    /** The background load finished: null for success, else the error text. */
    fun onFailure(error: String?)

    /** The collection data changed and the screen state should be refreshed. */
    fun onRefresh()
}
