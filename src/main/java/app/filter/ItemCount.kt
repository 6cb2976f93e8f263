/*
 * Defines item-count choices, each tied to a label string resource, and builds pairs of resolved
 * label and value.
 */
package app.filter

import android.content.Context
import dk.alvelor.mymovies4forandroidfree.R
import java.util.AbstractMap

enum class ItemCount(private val labelRes: Int) {
    ANY(R.string.any),

    ONE(R.string.one),

    MULTIPLE(R.string.multiple),

    NONE(R.string.none);

    fun getLabelRes(): Int {
        return labelRes
    }

    companion object ItemCountCompanion {

        /**
         * Entries keep declaration order and get their labels from context.getString; with
         * showUnspecified false, ANY is dropped, leaving ONE, MULTIPLE and NONE.
         */
        fun buildEntries(context: Context, showUnspecified: Boolean): ArrayList<Map.Entry<String, ItemCount>> {
            val entries: ArrayList<Map.Entry<String, ItemCount>> = ArrayList()
            values().forEach {
                if (showUnspecified || it != ANY) {
                    entries.add(AbstractMap.SimpleEntry(context.getString(it.getLabelRes()), it))
                }
            }
            return entries
        }
    }
}
