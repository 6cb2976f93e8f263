/*
 * Defines yes, no and any choices, each tied to a label string resource, and builds pairs of
 * resolved label and value.
 */
package app.filter

import android.content.Context
import dk.alvelor.mymovies4forandroidfree.R
import java.util.AbstractMap

@Suppress("UNUSED")
enum class YesNo(private val labelRes: Int) {

    ANY(R.string.any),

    YES(R.string.yes),

    NO(R.string.no);


    fun getLabelRes(): Int {
        return labelRes
    }

    companion object YesNoCompanion {

        /**
         * Entries follow declaration order with labels from context.getString; when
         * showUnspecified is false, ANY is omitted and only YES and NO remain.
         */
        fun buildEntries(context: Context, showUnspecified: Boolean): ArrayList<Map.Entry<String, YesNo>> {
            val entries: ArrayList<Map.Entry<String, YesNo>> = ArrayList()
            values().forEach {
                if (showUnspecified || it != ANY)
                    entries.add(AbstractMap.SimpleEntry(context.getString(it.getLabelRes()), it))
            }
            return entries
        }
    }
}
