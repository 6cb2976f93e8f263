/*
 * Wraps a PopupWindow for menu-style content that is anchored on this view. inflateContent must
 * run first: it creates the window, inflates and measures the content, sizes the window to the
 * content plus its background padding, and caches the offsets that showAtTopEnd uses. The size and
 * show methods then act on that window and need it to exist, while dismiss and setDismissListener
 * do nothing before it does. The context must be an Activity, since its window manager and window
 * are read.
 */
package app.popup

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import dk.alvelor.mymovies4forandroidfree.R

class PopupMenuView(context: Context?) : View(context) {
    /**
     * Difference between the content area's top and the visible frame's top, set in
     * inflateContent. showAtTopEnd uses its absolute value.
     */
    private var contentOffset = 0
    private var contentView: View? = null
    private var menuPadding = 0
    private var popupWindow: PopupWindow? = null
    private var toolbarHeight = 0
    fun dismiss() {
        if (popupWindow != null) popupWindow!!.dismiss()
    }

    /**
     * Each call builds a new PopupWindow and replaces the reference to the old one. It returns the
     * inflated view so the caller can fill it in before showing.
     */
    fun inflateContent(layoutId: Int, container: ViewGroup?): View? {
        popupWindow = PopupWindow(context)
        contentView = View.inflate(context, layoutId, container)
        val deviceDisplay = (context as Activity).windowManager.defaultDisplay
        val deviceSize = Point()
        deviceDisplay.getSize(deviceSize)
        // Measured against the display size so that the window can take the content's measured
        // width and height.
        contentView!!.measure(deviceSize.x, deviceSize.y)
        val width = contentView!!.measuredWidth
        val height = contentView!!.measuredHeight
        popupWindow!!.contentView = contentView
        // the window's background draws its padding around the content, so the window takes it in too
        val backgroundPadding = Rect()
        popupWindow!!.background?.getPadding(backgroundPadding)
        popupWindow!!.width = width + backgroundPadding.left + backgroundPadding.right
        popupWindow!!.height = height + backgroundPadding.top + backgroundPadding.bottom
        popupWindow!!.isFocusable = true

        //Calculate position to show popup at
        val r = Rect()
        val window = (context as Activity).window
        window.decorView.getWindowVisibleDisplayFrame(r)
        val statusBarHeight = r.top
        val contentViewTop = window.findViewById<View>(Window.ID_ANDROID_CONTENT).top
        // Kept so the popup can be placed below any gap between the status bar and the content
        // area.
        contentOffset = contentViewTop - statusBarHeight
        menuPadding = resources.getDimensionPixelSize(R.dimen.overflow_menu_padding)
        toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height)
        return contentView
    }

    fun setPopupHeight(height: Int) {
        popupWindow!!.height = height
    }

    fun setPopupWidth(width: Int) {
        popupWindow!!.width = width
    }

    fun setDismissListener(listener: PopupWindow.OnDismissListener) {
        if (popupWindow != null) popupWindow!!.setOnDismissListener(listener)
    }

    /**
     * Places the popup at the top end corner, inset by menuPadding along the horizontal axis and
     * dropped by the offset plus the toolbar height.
     */
    fun showAtTopEnd() {
        popupWindow!!.showAtLocation(this, Gravity.TOP or Gravity.END, menuPadding,
            Math.abs(contentOffset) + toolbarHeight)
    }

    fun showAtLocation(gravity: Int, x: Int, y: Int) {
        popupWindow!!.showAtLocation(this, gravity, x, y)
    }

    /**
     * Rounds width up to a whole multiple of the minimum menu width, with at least one step. With
     * a minimum of 100, a width of 250 gives 300, 200 stays 200, and 0 or 50 give 100.
     */
    fun setAdaptiveWidth(width: Int) {
        val minWidth = resources.getDimensionPixelSize(R.dimen.overflow_menu_min_width)
        var widthStep = width / minWidth
        if (widthStep == 0 || width % minWidth != 0) {
            widthStep++
        }
        popupWindow!!.width = minWidth * widthStep
    }
}
