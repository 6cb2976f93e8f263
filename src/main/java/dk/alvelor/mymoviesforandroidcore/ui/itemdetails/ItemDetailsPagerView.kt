/*
 * A ViewPager whose swiping can be switched off: while pagingEnabled is false it neither
 * intercepts nor handles touch events, so touches stay with its children.
 */
package dk.alvelor.mymoviesforandroidcore.ui.itemdetails

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ItemDetailsPagerView(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Both touch methods read this on every event, so a change takes effect on the next touch.
     */
    var pagingEnabled = true
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }
}
