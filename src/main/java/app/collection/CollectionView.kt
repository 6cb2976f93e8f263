package app.collection

import android.os.Bundle
import app.database.ListState
import app.movies.MediaItem

/**
 * A view that shows the collection on the collection screen (list, detailed list, wall, split
 * screen, cover flow). The screen creates one for the current view mode and drives it through
 * these members.
 */
interface CollectionView {
    /** The screen that handles clicks and filter hints of this view. */
    var presenter: CollectionPresenter?

    var collectionKind: ListState.CollectionKind

    /** The text the shown items are narrowed to, or null for all. */
    var searchText: String?

    /** The scroll position to restore: adapter position and pixel offset of its row. */
    var scrollPosition: Pair<Int, Int>?

    /** The position to bring into view on the next load, or null. */
    var currentItemPosition: Int?

    /** The item (server id) to bring into view on the next load, or null. */
    var currentItemId: String?

    /** Loads the collection data and binds it to the view. */
    fun load()

    /** Reloads the data of the view, keeping its position. */
    fun refresh() {
        load()
    }

    /** Updates the placeholders, counters and progress of the view. */
    fun refreshView()

    fun refreshItem(item: MediaItem?)

    /** Frees the loaders and adapters; the view is not used again. */
    fun release() {}

    fun saveState(outState: Bundle)

    fun restoreState(bundle: Bundle?)

    /** The current scroll position, to be restored with [scrollPosition]. */
    fun getVisiblePosition(): Pair<Int, Int>?
}
