/*
 * While the list scrolls, turns off thumbnail queueing in the adapter. When scrolling stops, it
 * turns queueing back on and rebinds every row so that thumbnails skipped during the scroll get
 * queued. The adapter is held weakly.
 */
package trailers

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class AdapterScrollListener constructor(private val adapterWeakRef: WeakReference<TrailersAdapter>) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Enabled before notifyDataSetChanged so the rebinds can queue loads.
            adapterWeakRef.get()?.setThumbnailsEnabled(true)
            adapterWeakRef.get()?.notifyDataSetChanged()
        } else {
            adapterWeakRef.get()?.setThumbnailsEnabled(false)
        }
    }
}
