/*
 * Lays out item detail rows in a grid where most rows span two columns and a few field types can
 * span one. The nested lookup asks the adapter for the row at each position and, for audio track,
 * subtitle, production country, spoken language and person fields, reads the isTablet boolean
 * resource to choose one span on tablets or two elsewhere.
 */
package dk.alvelor.mymoviesforandroidcore.ui.itemdetails

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.details.fields.FieldDescriptor
import app.itemdetails.ItemDetailsField as DetailField
import app.itemdetails.ItemDetailsAdapter
import dk.alvelor.mymovies4forandroidfree.R

class ItemDetailsLayoutManager(context: Context?,
                               adapter: ItemDetailsAdapter,
                               columns: Int
) : GridLayoutManager(context, columns) {

    private class ItemDetailsSpanSizeLookup(
            private val adapter: ItemDetailsAdapter,
            private val context: Context?
    ) : SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // On tablets these fields take a single span, everything else spans two
            val fieldDescriptor = adapter.getRowAt(position)
            // Rows that are not FieldDescriptor skip the check and fall through to the default of
            // two spans.
            if (fieldDescriptor is FieldDescriptor) {
                when (fieldDescriptor.fieldType) {
                    // The context must be non-null when one of these field types is reached,
                    // because it is read with !! to fetch the resource.
                    DetailField.AUDIO_TRACK,
                    DetailField.SUBTITLE,
                    DetailField.PRODUCTION_COUNTRY,
                    DetailField.SPOKEN_LANGUAGE,
                    DetailField.PERSON -> return if (context!!.resources.getBoolean(R.bool.isTablet)) 1 else 2
                    else -> {}
                }
            }
            return 2
        }
    }

    init {
        // The lookup is installed during construction, so the spans apply from the first layout
        // pass.
        spanSizeLookup = ItemDetailsSpanSizeLookup(adapter, context)
    }
}
