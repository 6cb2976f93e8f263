/*
 * Lays out personal data editor rows in a grid, using a span lookup that asks the adapter for each
 * row's type.
 */
package dk.alvelor.mymoviesforandroidcore.ui.personalization

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import details.PersonalDataEditorAdapter
import details.RowType

class PersonalDataEditorLayoutManager(context: Context?,
                               adapter: PersonalDataEditorAdapter,
                               columns: Int
) : GridLayoutManager(context, columns) {

    private class PersonalDataSpanSizeLookup(
            private val adapter: PersonalDataEditorAdapter
    ) : SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Section titles and every other row type take one span each, so with more than one
            // column several rows share a grid line. getRow is called for each position the grid
            // lays out.
            return when (adapter.getRow(position).rowType) {
                RowType.SECTION_TITLE -> 1
                else -> 1
            }
        }
    }

    init {
        spanSizeLookup = PersonalDataSpanSizeLookup(adapter)
    }
}
