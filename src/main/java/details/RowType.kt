/*
 * Maps each kind of details row to its layout and to whether it can be swiped away.
 * createViewHolder builds the matching holder, and UNDEFINED falls through to EmptyViewHolder.
 */
package details

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

enum class RowType(
        val layoutRes: Int,
        // does the item support swipe to delete gesture?
        private val swipeable: Boolean
    ) {

    UNDEFINED(R.layout.empty_view, false),
    SECTION_TITLE(R.layout.item_details_row_section_title, false),
    SINGLE_LINE_DETAILS(R.layout.item_details_row_single_line_details, true),
    RATING(R.layout.item_details_row_rating, true)
    ;

    fun createViewHolder(view: View): RecyclerView.ViewHolder = when(this) {
        SECTION_TITLE -> SectionTitleViewHolder(view)
        SINGLE_LINE_DETAILS -> SingleLineViewHolder(view)
        RATING -> RatingViewHolder(view)
        else -> EmptyViewHolder(view)
    }

    /**
     * Only SINGLE_LINE_DETAILS and RATING return true.
     */
    fun isSwipeable(): Boolean {
        return swipeable
    }
}
