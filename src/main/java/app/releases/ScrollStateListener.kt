/*
 * Lets rows queue thumbnail downloads only while the list is idle. When scrolling ends, it rebinds
 * every row, so visible rows without a thumbnail get queued then.
 */
package app.releases

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class ScrollStateListener(adapterWeakRef: WeakReference<ReleaseListAdapter>) : RecyclerView.OnScrollListener() {
    /**
     * Held weakly, so each call does nothing once the adapter is gone.
     */
    private val adapterRef = adapterWeakRef

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            adapterRef.get()?.loadingAllowed = true
            // Rebinding lets onBindViewHolder queue the rows that were skipped while scrolling.
            adapterRef.get()?.notifyDataSetChanged()
        } else {
            adapterRef.get()?.loadingAllowed = false
        }
    }
}
