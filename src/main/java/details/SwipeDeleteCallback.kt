/*
 * Adds swipe-to-delete and drag-to-reorder to the personal-data editor list and forwards both
 * gestures to the adapter. A single swipeEnabled flag, set through setSwipeEnabled, gates both.
 * While it is false, getMovementFlags returns 0, so no gesture starts, and onSwiped and onMove do
 * nothing. Only holders that implement ItemType can be moved or swiped. While a row is dragged
 * sideways, onChildDraw paints a background and a delete icon in the strip it reveals.
 */
package details

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

import app.ui.ThemeUtils

class SwipeDeleteCallback(
    private val adapter: PersonalDataEditorAdapter
) : ItemTouchHelper.Callback() {

    private var swipeEnabled = false
    /**
     * Cleared in clearView and set again after each draw, so the first onChildDraw after a row
     * settles skips the icon.
     */
    private var iconVisible = true
    private var deleteIcon: Drawable? = null
    private var background: ColorDrawable? = null

    /**
     * The icon and background are loaded through the adapter's fragment. If that reference yields
     * null here, both stay null and the !! calls in onChildDraw throw, so the fragment must be
     * available when this callback is built.
     */
    init {
        adapter.getFragmentRef().get()?.let { fragment ->
            deleteIcon = ContextCompat.getDrawable(fragment.context!!, R.drawable.ic_delete)
            background = ColorDrawable(ThemeUtils.getThemeColor(fragment.context!!, R.attr.backgroundColor))
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        when (viewHolder) {
            is ItemType -> {
                if (swipeEnabled) {
                    // adapterPosition is read when the swipe completes, so the adapter receives
                    // the row's current position.
                    adapter.onRowRemoved(viewHolder.adapterPosition)
                }
            }
        }
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        iconVisible = false
    }

    /**
     * Vertical drags reorder rows and horizontal swipes in either direction delete them; returning
     * 0 disables both for this holder.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return when (viewHolder) {
            is ItemType -> {
                if (swipeEnabled) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END) else 0
            }
            else -> 0
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        val view: View = viewHolder.itemView

        if (swipeEnabled && viewHolder !is ItemType) return

        // Horizontal setup
        val iconMargin: Int = (view.height - deleteIcon!!.intrinsicHeight) / 2
        // vertical stuff: Icon is in center of list row
        val iconTop: Int = view.top + (view.height - deleteIcon!!.intrinsicHeight) / 2
        val iconBottom: Int = iconTop + deleteIcon!!.intrinsicHeight

        // For a 96 px row and a 24 px icon, the margin is 36, so the icon spans view.top + 36 to
        // view.top + 60 and sits 36 px in from the edge being revealed; the background covers
        // exactly the dX pixels uncovered.
        if (dX > 0) { // swiping right
            deleteIcon!!.setBounds(view.left + iconMargin, iconTop, view.left + iconMargin + deleteIcon!!.intrinsicWidth, iconBottom)
            // draw the background behind the swiped part of the row
            background!!.setBounds(view.left, view.top, (view.left + dX).toInt(), view.bottom)
        } else if (dX < 0) { // swiping left
            deleteIcon!!.setBounds(view.right - iconMargin - deleteIcon!!.intrinsicWidth, iconTop, view.right - iconMargin, iconBottom)
            // draw the background behind the swiped part of the row
            background!!.setBounds((view.right + dX).toInt(), view.top, view.right, view.bottom)
        } else { // view is unSwiped
            // With no horizontal offset both drawables get empty bounds, so nothing is painted.
            background!!.setBounds(0, 0, 0, 0)
            deleteIcon!!.setBounds(0, 0, 0, 0)
        }
        background!!.draw(c)
        if (iconVisible) deleteIcon!!.draw(c)
        iconVisible = true
    }

    /**
     * Reports the move to the adapter and returns true only when swiping is enabled and both
     * holders are ItemType; every other case returns false.
     */
    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        when {
            !swipeEnabled -> false
            source is ItemType && target is ItemType -> {
                adapter.onRowMoved (source.adapterPosition, target.adapterPosition)
                return true
            }
            else -> false
        }
        return false
    }
}
