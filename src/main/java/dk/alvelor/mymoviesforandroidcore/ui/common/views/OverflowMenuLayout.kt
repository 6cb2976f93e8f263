/*
 * Layout that owns a popup window holding an overflow menu and anchors it near the top end of the
 * screen. inflateMenu must run first: it creates the popup, inflates the menu, sizes the popup
 * from the menu's measured size and reads the padding. showPopup, dismissPopup and the update
 * methods all dereference that popup and menu. The view's context has to be an Activity, since it
 * is cast for the display, the window and the finishing checks.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common.views

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R

/**
 * A LinearLayout class that shows an Overflow menu.
 */
class OverflowMenuLayout : LinearLayout {
    private var dismissListener: PopupWindow.OnDismissListener? = null
    private var popupWindow: PopupWindow? = null
    private var popupPadding = 0
    private var menuView: View? = null

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context) : super(context)

    fun dismissPopup() {
        val activity = context as Activity
        if(activity.isFinishing) {
            return
        }

        popupWindow!!.dismiss()
    }

    fun inflateMenu(menuResId: Int, parent: ViewGroup?): View? {
        popupWindow = PopupWindow(context)
        popupWindow!!.setOnDismissListener(dismissListener)
        // With a non-null parent, the layout is attached to it and the parent itself is returned,
        // so menuView is then that parent.
        menuView = View.inflate(context, menuResId, parent)
        // Calculate max width and max height
        val activity = context as Activity

        val display = activity.windowManager.defaultDisplay
        val displaySize = Point()

        display.getSize(displaySize)
        menuView!!.measure(displaySize.x, displaySize.y)

        val width = menuView!!.measuredWidth
        val height = menuView!!.measuredHeight
        popupWindow!!.contentView = menuView
        popupWindow!!.width = width
        popupWindow!!.height = height
        popupWindow!!.isFocusable = true
        popupPadding = resources.getDimensionPixelSize(R.dimen.overflow_menu_padding)

        return menuView
    }

    /**
     * Kept in a field so that a popup created by a later inflateMenu also gets it.
     */
    fun setOnDismissListener(listener: PopupWindow.OnDismissListener) {
        dismissListener = listener
        if (popupWindow != null) {
            popupWindow!!.setOnDismissListener(listener)
        }
    }

    fun showPopup() {
        val activity = context as Activity
        if(activity.isFinishing) {
            return
        }

        // Optional item; any colour filters on its compound drawables are removed before each
        // show.
        val menuItemGroups = menuView!!.findViewById<TextView>(R.id.menu_item_groups)

        if (menuItemGroups != null) {
            val drawables = menuItemGroups.compoundDrawables
            for (drawable in drawables) {
                if(drawable != null) {
                    drawable.colorFilter = null
                }
            }
        }

        val rootRect = Rect()
        val insetActivity = context as Activity
        val frameLayout = insetActivity.window.decorView
        frameLayout.getWindowVisibleDisplayFrame(rootRect)
        // The visible frame's top is the status-bar inset, and adding the toolbar height places
        // the popup just under the toolbar.
        val insetTop = rootRect.top
        val toolBarHeightPixels = context.resources.getDimension(R.dimen.toolbar_height).toInt()
        // Place it in the top right corner. The x, y values sets the padding from the top right corner on the screen
        popupWindow!!.showAtLocation(this, Gravity.TOP or Gravity.END, popupPadding, insetTop + toolBarHeightPixels)
    }

    /**
     * Re-measures the menu after its contents change and applies only the new height; the width is
     * left as it was.
     */
    fun updatePopupHeight() {
        val activity = context as Activity
        // Calculate max width and max height
        val display = activity.windowManager.defaultDisplay
        val displaySize = Point()

        display.getSize(displaySize)
        menuView!!.measure(displaySize.x, displaySize.y)
        val height = menuView!!.measuredHeight

        popupWindow!!.height = height
    }

    /**
     * Rounds the width up to whole steps of the minimum-width dimension. With a 200 px step,
     * minWidth 450 gives 200 * (1 + 2) = 600 and 150 gives 200, while a minWidth equal to the step
     * gives exactly 200.
     */
    fun updatePopupWidth(minWidth: Int) {
        val popupWindowWidth = resources.getDimensionPixelSize(R.dimen.overflow_menu_min_width)
        if(minWidth != popupWindowWidth) {
            popupWindow!!.width = popupWindowWidth * (1 + minWidth / popupWindowWidth)
        } else {
            popupWindow!!.width = popupWindowWidth * (minWidth / popupWindowWidth)
        }
    }
}
