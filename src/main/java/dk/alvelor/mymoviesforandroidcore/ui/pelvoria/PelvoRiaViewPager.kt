/*
 * A ViewPager with a paging switch; PelvoRiaPagerItemView clears pagingEnabled through its weak
 * reference while a cover is zoomed.
 */
package dk.alvelor.mymoviesforandroidcore.ui.pelvoria

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class PelvoRiaViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var pagingEnabled = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled leaves the swipe unhandled, so the pager stays on its
        // current page.
        return if (pagingEnabled) {
            super.onTouchEvent(event)
        } else false
    }
}
