package collection

import app.database.ItemDatabase
import app.database.ListState
import app.movies.Disc2
import data.ItemsResult

/**
 * What the barcode scanner asks of the local collection, and the discs it has scanned in multi
 * scan. The scanned discs stay here while the app runs, so leaving the scanner and coming back
 * finds them again until they are added or discarded.
 */
object Database {

    /** component1 is the database error (null when the lookup worked), component2 whether it is owned. */
    data class Lookup(val error: String?, val inCollection: Boolean)

    private val scannedItems = ArrayList<Disc2>()

    fun checkDiscInCollection(idOnServer: String?): Lookup {
        val result = ItemDatabase.hasDiscItem(idOnServer)
        return Lookup(result.error, result.value == true)
    }

    fun checkItemInCollection(idOnServer: String?): Lookup {
        val result = ItemDatabase.getItemStatus(idOnServer)
        return Lookup(result.error, result.value == true)
    }

    /** True when another disc of the same movie (the same IMDb id) is in the collection. */
    fun containsTitle(imdbId: String?): Boolean =
            !imdbId.isNullOrEmpty() && imdbId != "tt0000000" && ItemDatabase.hasDiscItemByImdbId(imdbId)

    fun getCollection(): ListState? = ItemDatabase.collectionSettings

    fun addScannedItem(disc: Disc2) {
        synchronized(scannedItems) { scannedItems.add(disc) }
    }

    fun clearScannedItems() {
        synchronized(scannedItems) { scannedItems.clear() }
    }

    fun getScannedItems(): ItemsResult = synchronized(scannedItems) { ItemsResult(ArrayList(scannedItems)) }
}
