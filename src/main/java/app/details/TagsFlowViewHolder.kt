package app.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.common.views.TagsFlowView
import app.movies.Language
import app.movies.MediaItem
import app.movies.ItemType
import app.movies.TitleListItem
import java.lang.ref.WeakReference

class TagsFlowViewHolder(private val view: View) : RecyclerView.ViewHolder(view), RowItem {

    /**
     * Nullable, so bind does nothing visible in layouts without tags_flow_view.
     */
    private val tagsFlowView: TagsFlowView? = view.findViewById(R.id.tags_flow_view)

    fun bind(item: MediaItem, @Suppress("UNUSED_PARAMETER") fragmentWeakRef: WeakReference<*>) {
        // Items other than TITLE_LIST get an empty list, which clears tags left from a recycled
        // row.
        val tags = when (item.itemType) {
            ItemType.TITLE_LIST -> {
                // Assumes every TITLE_LIST item is a TitleListItem; anything else throws
                // ClassCastException.
                val movieDetailsItem = item as TitleListItem
                // English items use the English tag list, all others the second list
                if (movieDetailsItem.status == Language.ENGLISH) {
                    movieDetailsItem.englishTags
                } else {
                    movieDetailsItem.tags2
                }
            }
            else -> ArrayList()
        }
        tagsFlowView?.setTags(tags, false)
    }

    /* <RowItem implementation> */

    override val viewType: RowViewType
        get() = RowViewType.TAGS_FLOW

    /* </RowItem implementation> */
}
