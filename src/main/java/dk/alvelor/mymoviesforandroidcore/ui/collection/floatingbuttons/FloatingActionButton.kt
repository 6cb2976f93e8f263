package dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton

/**
 * A round floating button of the add-item group: the main button expands and collapses the group,
 * the secondary buttons move out beside it and back.
 */
class FloatingActionButton(context: Context, attrs: AttributeSet?) : ImageButton(context, attrs) {
    interface OnToggleListener {
        fun onExpanded()

        fun onCollapsed()
    }

    companion object {
        /** Distance of the buttons above the bottom of the group; hidden buttons slide down by it. */
        private var anchorOffset = 0

        fun setAnchorOffset(offset: Int) {
            anchorOffset = offset
        }
    }

    private var toggleListener: OnToggleListener? = null
    private var expanded = false
    private var moved = false

    fun setOnToggleListener(listener: OnToggleListener?) {
        toggleListener = listener
    }

    fun isMoved(): Boolean = moved

    fun isDisplayed(): Boolean = visibility == View.VISIBLE

    /** Moves the button out by the deltas, or back when it is out. */
    fun toggleMove(deltaX: Int, deltaY: Int, listener: Animator.AnimatorListener?) {
        moved = !moved
        val animator = animate()
            .translationX(if (moved) deltaX.toFloat() else 0f)
            .translationY(if (moved) deltaY.toFloat() else 0f)
        animator.setListener(listener)
        animator.start()
    }

    private val wordPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }

    /** The placeholder icon gets the button's word (its description) under it. */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawText(contentDescription?.toString() ?: "", width / 2f, height - 4 * resources.displayMetrics.density, wordPaint)
    }

    /** A tap opens the group, or closes it when it is open, once the click listener has moved the buttons. */
    override fun performClick(): Boolean {
        val handled = super.performClick()
        expanded = !expanded
        if (expanded) toggleListener?.onExpanded() else toggleListener?.onCollapsed()
        return handled
    }

    /** Slides the button back into view; the group stays closed until the button is tapped. */
    fun animateExpand(listener: Animator.AnimatorListener?) {
        visibility = View.VISIBLE
        val animator = animate().translationY(0f).alpha(1f)
        animator.setListener(listener)
        animator.start()
    }

    fun animateCollapse(listener: Animator.AnimatorListener?) {
        expanded = false
        val animator = animate().translationY((anchorOffset + height).toFloat()).alpha(0f)
        animator.setListener(listener)
        animator.start()
        toggleListener?.onCollapsed()
    }

    /** Closes the group without animation if it is expanded. */
    fun collapse() {
        if (expanded) {
            expanded = false
            toggleListener?.onCollapsed()
        }
    }

    fun show() {
        visibility = View.VISIBLE
        alpha = 1f
    }

    fun hide() {
        visibility = View.GONE
        if (moved) {
            moved = false
            translationX = 0f
            translationY = 0f
        }
    }

    fun reset() {
        moved = false
        translationX = 0f
        translationY = 0f
        collapse()
    }
}
