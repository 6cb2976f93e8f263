/*
 * Relative layout whose onTouchEvent returns true for every event, consuming any touch its
 * children leave unhandled so it never reaches its parent.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.search

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

class CollectionSearchCoverRecyclerView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
