/*
 * Copies every item from AlphanumericSet into a list on a background thread and delivers it to a
 * listener on the UI thread. The listener is held weakly, so if it has been collected the loaded
 * list is dropped.
 */
package app.itemload

import android.os.AsyncTask
import app.movies.AlphanumericSet
import reviews.Review
import java.lang.ref.WeakReference

class ItemLoadTask(private val listenerRef: WeakReference<ItemLoadListener>,
private val itemIdOnServer: String) : AsyncTask<Unit, Void, Unit>() {

    private var itemId: String? = null
    private val items: ArrayList<Review> = ArrayList()

    protected fun loadItems(vararg params: Unit?) {
        items.addAll(AlphanumericSet.getAll())
    }

    protected fun notifyListener(result: Unit?) {
        // super.onPostExecute is called here, since onPostExecute itself only forwards.
        super.onPostExecute(result)
        listenerRef.get()?.onItemsLoaded(itemId, items)
    }

    override fun doInBackground(vararg params: Unit?) {
        loadItems(*params)
    }

    override fun onPostExecute(result: Unit?) {
        notifyListener(result)
    }

    interface ItemLoadListener {
        fun onItemsLoaded(id: String?, items: ArrayList<Review>)
    }
}
