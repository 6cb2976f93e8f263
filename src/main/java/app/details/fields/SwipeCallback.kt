/*
 * Drives drag-to-reorder and swipe-to-delete for the details list through ItemTouchHelper, and
 * forwards moves and removals to the listener by adapter position. Two flags set from outside
 * choose which rows respond: canSwipeFirst enables Draggable rows and canSwipeSecond enables
 * DragHandleOwner rows. The first flag is checked before the second in every callback. onChildDraw
 * paints a delete background and icon behind a swiped row. clearView and onChildDraw share
 * drawIcon so that one icon draw is skipped after a row is released.
 */
package app.details.fields

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.details.DragHandleOwner
import app.details.Draggable
import app.itemdetails.ItemDetailsAdapter
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView

class SwipeCallback (private val adapter: ItemDetailsPagerItemView.ItemDetailsListener) :  ItemTouchHelper.Callback() {

    var canSwipeFirst = false
    var canSwipeSecond = false
    /**
     * Filled in by init only when a fragment can be reached through the listener. onChildDraw
     * asserts that both are non-null.
     */
    private var background: ColorDrawable? = null
    private var icon: Drawable?  = null
    private var drawIcon: Boolean = true

    // -----------------------------------------------------------------------------------------------------------------------

    init {

        var frag : Fragment? = null

        // The fragment is reached through the adapter's viewRef and the view's fragmentRef. Any
        // other listener type, or an empty reference, leaves frag null.
        val detailsAdapter = adapter as? ItemDetailsAdapter
        if ( detailsAdapter != null) {
            val view = detailsAdapter.viewRef?.get()

            if( view != null) {
                frag = view.fragmentRef?.get()
            }
        }

        if ( frag != null) {

            icon  = ContextCompat.getDrawable(frag.context!!, R.drawable.ic_delete)

            val color = ThemeUtils.getThemeColor(frag.context!!, R.attr.backgroundColor)
            background = ColorDrawable(color)
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {

        super.onSelectedChanged(viewHolder, actionState)
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {

        // A move is reported and accepted only when both rows belong to the active mode. Returning
        // false leaves the row in place.
        if (canSwipeFirst) {

            if ( viewHolder is Draggable && target is Draggable) {

                adapter.onRowMoved( viewHolder.adapterPosition, target.adapterPosition )

                return true

            } else  {
                return false
            }
        } else if (canSwipeSecond) {

            if ( viewHolder is DragHandleOwner && target is DragHandleOwner) {

                adapter.onRowMoved( viewHolder.adapterPosition, target.adapterPosition )

                return true

            } else  {
                return false
            }
        }
        return false
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

        super.onChildDraw( c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive )

        val itemView = viewHolder.itemView

        // Rows outside the active mode get no delete decoration.
        if (canSwipeFirst && viewHolder !is Draggable) {
            return
        }
        if (canSwipeSecond && viewHolder !is DragHandleOwner) {
            return
        }


        // offsetV centres the icon vertically and also serves as its inset from the side edge. For
        // example, a 100 px row with a 24 px icon gives offsetV 38, so the icon sits 38 px below
        // the top and 38 px in from the edge.
        val itemHeight = itemView.bottom - itemView.top

        val background = this.background!!
        val icon = this.icon!!

        val width = icon.intrinsicWidth
        val height = icon.intrinsicHeight
        val offsetV = (itemHeight - height) / 2
        val iconTop = itemView.top + (itemHeight - height) / 2
        val iconBottom = iconTop + height

        // A right swipe reveals the left side, so the background spans from the left edge to left
        // plus dX. For a left swipe, dX is negative, so right plus dX marks the start of the
        // revealed strip.
        if (dX > 0) {

            val iconLeft = itemView.left + offsetV
            val iconRight = iconLeft + width
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
            background.setBounds(itemView.left, itemView.top, (itemView.left + dX).toInt(), itemView.bottom)
        }

        else if (dX < 0) {

            val iconRight = itemView.right - offsetV
            val iconLeft = iconRight - width

            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)

            background.setBounds((itemView.right + dX).toInt(), itemView.top, itemView.right, itemView.bottom)
        }

        else {

            // View is not swiped so reset background
            background.setBounds(0, 0, 0, 0)
            icon.setBounds(0, 0, 0, 0)
        }

        // Draw the delete background
        background.draw(c)

        // Need the icon to reset when grabbing some other view rather than the one we first picked up
        if (drawIcon) {
            icon.draw(c)
        }

        // This is re-armed after every draw, so only the first draw after clearView skips the
        // icon.
        drawIcon = true
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {

        // Both modes grant the same up/down drag and start/end swipe flags. The second mode
        // applies only when the first flag is off. Returning 0 disables both drag and swipe for
        // the row.
        if (canSwipeFirst && viewHolder is Draggable) {

            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            val swipeFlags =  ItemTouchHelper.START or ItemTouchHelper.END

            return makeMovementFlags(dragFlags, swipeFlags)
        } else if (!canSwipeFirst && canSwipeSecond && viewHolder is DragHandleOwner) {

            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            val swipeFlags =  ItemTouchHelper.START or ItemTouchHelper.END

            return makeMovementFlags(dragFlags, swipeFlags)
        } else {
            return 0
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun clearView( recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {

        super.clearView( recyclerView, viewHolder )

        // Set when a row's interaction ends, so that the next onChildDraw skips the icon once.
        drawIcon = false
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        // A removal is reported only for a row matching the active mode. With both flags off, or
        // for a non-matching row, nothing is reported.
        if (canSwipeFirst) {

            if ( viewHolder is Draggable ) {

                adapter.onRowRemoved(viewHolder.adapterPosition)
            }

        } else if (canSwipeSecond) {

            if ( viewHolder is DragHandleOwner ) {

                adapter.onRowRemoved(viewHolder.adapterPosition)
            }

        }
    }
}
