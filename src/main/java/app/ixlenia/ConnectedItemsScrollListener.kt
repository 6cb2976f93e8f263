/*
 * Ties the adapter's cover loading to scroll state through a weak reference, so a collected
 * adapter turns each call into a no-op. When scrolling stops it lets the adapter queue loads again
 * and rebinds every row; any other state stops new queuing.
 */
package app.ixlenia

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class ConnectedItemsScrollListener(private val adapterRef: WeakReference<ConnectedItemsAdapter>) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // Rebinding on idle queues visible rows that missed the cache while scrolling; dragging or
        // settling falls to the else branch.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            adapterRef.get()?.setIdle(true)
            adapterRef.get()?.notifyDataSetChanged()

        } else {
            adapterRef.get()?.setIdle(false)
        }
    }
}
