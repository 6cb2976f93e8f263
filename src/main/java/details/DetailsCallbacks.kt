package details

import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import java.lang.ref.WeakReference

/**
 * Told by an item details page when its item has been loaded and bound.
 */
interface DetailsCallbacks {
    fun onItemLoaded(item: MediaItem, fragmentRef: WeakReference<ItemDetailsFragment?>)
}
