/*
 * Fills in diacritic-stripped copies of five title columns for each item the database returns as
 * lacking them, on an AsyncTask background thread. doInBackground forwards to indexCollections,
 * which walks the cursor row by row. For each row it normalizes every title with
 * AppUtils.stripDiacritics and writes the results back, keyed by server id and item type. The
 * listener is held weakly, so progress and completion calls are skipped when none was given or it
 * has been collected.
 */
package app.account

import android.os.AsyncTask
import app.database.ItemDatabase
import app.movies.ItemType
import app.util.AppUtils
import java.lang.ref.WeakReference

class IndexBuildTask(private val listenerRef: WeakReference<ProgressListener>?) : AsyncTask<Unit, Void, Unit>() {
    protected fun indexCollections(vararg voids: Unit?) {
        val items = ItemDatabase.itemsWithoutNormalizedTitles

        if (items != null) {
            // Starts at 1 so the count passed to onProgress includes the row just written; after
            // the third row it reports 3 of items.count.
            var done = 1
            while (items.moveToNext()) {
                val id = items.getString(items.getColumnIndex("id_on_server"))
                val collectionTypeOrdinal = items.getInt(items.getColumnIndex("collection_item_type_ordinal"))
                // The stored ordinal indexes ItemType.values(), so reordering the enum constants
                // remaps existing rows.
                val type = ItemType.values()[collectionTypeOrdinal]
                val title = items.getString(items.getColumnIndex("title"))
                val originalTitle = items.getString(items.getColumnIndex("original_title"))
                val sortTitle = items.getString(items.getColumnIndex("sort_title"))
                val underscoreTitle = items.getString(items.getColumnIndex("_title"))
                val underscoreSortTitle = items.getString(items.getColumnIndex("_sort_title"))

                val normalizedTitle = AppUtils.stripDiacritics(title)
                val normalizedOriginalTitle = AppUtils.stripDiacritics(originalTitle)
                val normalizedSortTitle = AppUtils.stripDiacritics(sortTitle)
                val normalizedUnderscoreTitle = AppUtils.stripDiacritics(underscoreTitle)
                val normalizedUnderscoreSortTitle = AppUtils.stripDiacritics(underscoreSortTitle)

                ItemDatabase.updateNormalizedTitles(
                        id,
                        type,
                        normalizedTitle,
                        normalizedOriginalTitle,
                        normalizedSortTitle,
                        normalizedUnderscoreTitle,
                        normalizedUnderscoreSortTitle)

                // Always reported as step 1 of 1, because this task has a single phase.
                listenerRef?.get()?.onProgress(1, 1, done, items.count)

                done++
            }

            items.close()
        }

        // Runs even when the query gave no cursor, so a listener can see completion without any
        // progress calls.
        listenerRef?.get()?.onComplete()
    }

    override fun doInBackground(vararg params: Unit?) {
            indexCollections(*params)
    }

    interface ProgressListener {
        fun onProgress(stepNumber: Int, totalSteps: Int, number: Int, total: Int)
        fun onComplete()
    }
}
