/*
 * Background task that fills a list with generated RandomEntry items off the main thread, then
 * hands the list to a weakly referenced listener from onPostExecute.
 */
package app.fetch

import android.os.AsyncTask
import app.movies.RandomEntry
import java.lang.ref.WeakReference

class FetchListTask(
		private val listenerRef: WeakReference<Listener>,
		private val itemIdOnServer: String
) : AsyncTask<Unit, Unit, Unit>() {

	interface Listener {
		fun onDataLoaded(itemIdOnServer: String?, items: ArrayList<RandomEntry>)
	}

	private val items = arrayListOf<RandomEntry>()

	private var result: String? = null

	protected fun fetchItems() {
		items.addAll(RandomEntry.generate())
	}

	private fun notifyListener() {
		// If the listener has been garbage-collected, the callback is silently skipped.
		listenerRef.get()?.onDataLoaded(result, items)
	}

	override fun doInBackground(vararg params: Unit) = fetchItems()

	override fun onPostExecute(unit: Unit?) {
		super.onPostExecute(unit)
		notifyListener()
	}
}
