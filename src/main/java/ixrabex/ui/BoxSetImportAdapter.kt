/*
 * Lists the discs of box sets whose children are missing and lets the user pick which ones to
 * import. The list is built once in the constructor from the two maps. Binding a row that still
 * needs a status puts it on the pendingItems queue and opens workSignal. A background thread
 * started by the constructor waits on that gate, downloads the thumbnail, works out the collection
 * status and posts a row refresh on the fragment's UI thread. Select and row clicks go to
 * ImportListener; stop() ends the worker, which then recycles all thumbnails.
 */
package ixrabex.ui

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.image.CoverImages
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import settings.AppSettings
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.LinkedList

internal class BoxSetImportAdapter(
	private val fragmentWeakRef: WeakReference<Fragment>,
	private val listener: ImportListener,
	boxSetItems: HashMap<String, Disc2>,
	missingBoxSetChildren: HashMap<String, ArrayList<String>>
) : RecyclerView.Adapter<BoxSetImportAdapter.ViewHolder>() {

	private val useOriginalTitle = AppSettings.isOriginalTitleEnabled
	private val items: ArrayList<ListItemData> = ArrayList()
	private val pendingItems: LinkedList<ListItemData> = LinkedList()
	/**
	 * The binding code opens this gate when it queues an item, and the worker closes it when it
	 * finds the queue empty. stop() also opens it, so a waiting worker wakes up and sees the stop
	 * flag.
	 */
	private val workSignal: Gate
	/**
	 * stop() sets this flag. The worker checks it after each wait and again before posting, and
	 * clears it once its loop ends.
	 */
	private var stopped = false

	init {
		workSignal = Gate(true)

		// Only entries of the box set with the same key whose idOnServer matches a listed child
		// are added. Example: key "A" with children ["x","y"] adds the matching discs of
		// boxSetItems["A"], x before y. A key with no box set adds nothing, and a child id listed
		// twice adds its disc twice.
		for (mapEntry in missingBoxSetChildren) {
			for (childId in mapEntry.value) {
				val boxSet = boxSetItems[mapEntry.key]
				if (boxSet != null) {
					for (disc in boxSet.boxSetInfo.entries) {
						if (disc.idOnServer == childId) {
							items.add(ListItemData(disc))
						}
					}
				}
			}
		}
		// The worker runs from construction on. Each row starts flagged by ListItemData and is
		// queued the first time it is bound.
		startWorker()
	}

	private fun bindSelectIcon(holder: ViewHolder, item: ListItemData) {
		// Both UNDEFINED and ADDING_TO_COLLECTION map to -1, which shows the spinner in place of a
		// mark.
		val iconRes = when (item.status) {
			CollectionStatus.NOT_IN_COLLECTION -> if (item.selected) R.drawable.mark_selected else R.drawable.mark_not_selected
			CollectionStatus.SIMILAR_IN_COLLECTION -> if (item.selected) R.drawable.mark_selected_y else R.drawable.mark_not_selected_y
			else -> -1
		}
		if (iconRes != -1) {
			holder.selectIconView.visibility = View.VISIBLE
			holder.selectIconView.setImageResource(iconRes)
			holder.loadingPlaceholder.visibility = View.GONE
		} else {
			holder.selectIconView.visibility = View.GONE
			holder.loadingPlaceholder.visibility = View.VISIBLE
		}
		// Every mark drawn here selects; under the spinner no mark is drawn, so no word either.
		holder.selectWordView.visibility = holder.selectIconView.visibility

		if (item.thumbnail != null) {
			holder.thumbView.visibility = View.VISIBLE
			holder.thumbView.setImageBitmap(item.thumbnail)
			holder.emptyThumbView.visibility = View.GONE
		} else {
			holder.thumbView.visibility = View.GONE
			holder.thumbView.setImageBitmap(null)
			holder.emptyThumbView.visibility = View.VISIBLE
		}
	}

	private fun requestDetails(item: ListItemData) {
		listener.onDetailsRequested(item.item.idOnServer)
	}

	private fun toggleSelection(item: ListItemData) {
		// Rows that are being added are locked: no toggle and no callback.
		if (item.status == CollectionStatus.ADDING_TO_COLLECTION) return
		item.selected = !item.selected
		// ListItemData does not override equals, so the position is found by identity.
		notifyItemChanged(items.indexOf(item))
		listener.onSelectionChanged(item.item.idOnServer)
	}

	class ListItemData(val item: Disc2) : Serializable {
		var needsStatus: Boolean = false
		var selected: Boolean = false
		var status: CollectionStatus = CollectionStatus.UNDEFINED
		var thumbnail: Bitmap? = null
		/**
		 * Every new row starts selected and waiting for a status.
		 */
		init {
			needsStatus = true
			selected = true
		}
	}

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val thumbView: ImageView
		val emptyThumbView: ImageView
		val detailsAboveView: TextView
		val titleView: TextView
		val detailsBelowView: TextView
		val selectIconView: ImageView
		val loadingPlaceholder: ProgressBar
		val selectWordView: TextView
		private val selectButton: RelativeLayout

		init {
			thumbView = view.findViewById(R.id.thumb)
			emptyThumbView = view.findViewById(R.id.empty_thumb)
			detailsAboveView = view.findViewById(R.id.details_above_title)
			titleView = view.findViewById(R.id.title)
			detailsBelowView = view.findViewById(R.id.details_below_title)
			selectIconView = view.findViewById(R.id.select_button_icon)
			loadingPlaceholder = view.findViewById(R.id.status_loading_placeholder)
			selectWordView = view.findViewById(R.id.select_button_word)
			selectButton = view.findViewById(R.id.select_button)
			// Both clicks read the item from the tag set in onBindViewHolder, so a recycled holder
			// always acts on its latest item.
			selectButton.setOnClickListener { onSelectClick(this@BoxSetImportAdapter, this.itemView.tag as ListItemData) }
			view.setOnClickListener { onItemClick(this@BoxSetImportAdapter, this.itemView.tag as ListItemData) }
		}
	}

	enum class CollectionStatus {
		UNDEFINED,
		NOT_IN_COLLECTION,
		SIMILAR_IN_COLLECTION,
		ADDING_TO_COLLECTION
	}

	interface ImportListener {
		fun onDetailsRequested(itemId: String)

		fun onSelectionChanged(itemId: String)
	}

	fun getItems(): ArrayList<ListItemData> {
		return items
	}

	/**
	 * Keeps only the rows whose database lookup gives exactly false; rows found in the database or
	 * with a null value are dropped. The kept rows are flagged again, so the next bind queues them
	 * for a fresh status.
	 */
	fun selectAllMissing() {
		synchronized(items) {
			val missingItems = ArrayList<ListItemData>()

			for (item in items) {
				val result = ItemDatabase.hasDiscItem(item.item.idOnServer)
				result.hasError()
				if (result.value == false) {
					item.needsStatus = true
					missingItems.add(item)
				}
			}
			items.clear()
			items.addAll(missingItems)
		}
		notifyDataSetChanged()
	}

	/** Ends the worker thread, which then recycles the thumbnails of the items. */
	fun stop() {
		stopped = true
		workSignal.open()
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun onBindViewHolder(holder: ViewHolder, i: Int) {
		val item = items[i]

		holder.titleView.setText(if (useOriginalTitle && !TextUtils.isEmpty(item.item.originalTitle4)) item.item.originalTitle4 else item.item.sortTitle)
		holder.itemView.tag = item

		val discTypesList = item.item.discTypes
		// The main disc type label is read only when the disc has at least one disc type.
		val discTypeName = if (discTypesList.size > 0) item.item.getMainDiscType().label else ""
		val discEdition = item.item.edition
		val detailsAbove: String
		// Example: type "Blu-ray" and edition "Steelbook" give "Blu-ray, Steelbook". An edition
		// alone gives the trimmed edition, and neither gives "".
		if (TextUtils.isEmpty(discTypeName) && !TextUtils.isEmpty(discEdition)) {
			detailsAbove = discEdition!!.trim()
		} else if (!TextUtils.isEmpty(discTypeName) && TextUtils.isEmpty(discEdition)) {
			detailsAbove = discTypeName.trim()
		} else if (TextUtils.isEmpty(discTypeName) && TextUtils.isEmpty(discEdition)) {
			detailsAbove = ""
		} else {
			detailsAbove = "$discTypeName, $discEdition".trim()
		}
		holder.detailsAboveView.text = detailsAbove

		// The country is blank when it is UNDEFINED and the year is blank when it is not valid.
		// Example: no country and year 1999 give "1999".
		val discCountry = if (item.item.releaseCountry == Country.UNDEFINED) "" else holder.itemView.context.getString(item.item.releaseCountry.nameResId)
		val discYear = if (item.item.hasValidProductionYear()) item.item.productionYear.toString() else ""
		val detailsBelow: String
		if (TextUtils.isEmpty(discCountry) && !TextUtils.isEmpty(discYear)) {
			detailsBelow = discYear.trim()
		} else if (!TextUtils.isEmpty(discCountry) && TextUtils.isEmpty(discYear)) {
			detailsBelow = discCountry.trim()
		} else if (TextUtils.isEmpty(discCountry) && TextUtils.isEmpty(discYear)) {
			detailsBelow = ""
		} else {
			detailsBelow = "$discCountry, $discYear".trim()
		}
		holder.detailsBelowView.text = detailsBelow

		// The icon is bound in both cases. A row bound twice before the worker reaches it is
		// queued twice; the second pass skips the lookups but still posts a refresh.
		if (item.needsStatus) {
			bindSelectIcon(holder, item)
			// The gate is opened while holding the queue lock, so the worker's empty-queue check
			// cannot close it between the add and the open.
			synchronized(pendingItems) {
				pendingItems.add(item)
				workSignal.open()
			}
		} else {
			bindSelectIcon(holder, item)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
		return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_item_fragment_list_item, parent, false))
	}

	private fun startWorker() {
		val workerThread = Thread { workerLoop(this@BoxSetImportAdapter) }

		workerThread.start()
	}

	companion object {

		private fun publishItem(item: ListItemData, adapter: BoxSetImportAdapter) {
			// Runs on the UI thread and reports the row to the listener even when its selection
			// has not changed.
			adapter.notifyItemChanged(adapter.items.indexOf(item))
			adapter.listener.onSelectionChanged(item.item.idOnServer)
		}

		// Loads thumbnails and collection status for queued items in the background
		private fun workerLoop(adapter: BoxSetImportAdapter) {
			while (true) {
				try {
					// An interrupt is ignored; the loop goes on to the stop check.
					adapter.workSignal.await()
				} catch (e: InterruptedException) {
				}

				if (adapter.stopped) break
				var item: ListItemData?
				synchronized(adapter.pendingItems) {
					item = adapter.pendingItems.poll()
				}
				if (item == null) {
					// The queue is checked again under the lock before closing, so an item added
					// after the empty poll still keeps the gate open.
					synchronized(adapter.pendingItems) { if (adapter.pendingItems.isEmpty()) adapter.workSignal.close() }
					continue
				}
				val listItem = item!!
				if (listItem.needsStatus) {
					if (listItem.thumbnail == null) {
						// The bang operators require the cover map to hold that size: BIG_THUMB on
						// hdpi and denser screens, THUMB otherwise.
						val image = if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
							listItem.item.cover.coversByType[CoverImage.CoverSize.BIG_THUMB]!!
						else
							listItem.item.cover.coversByType[CoverImage.CoverSize.THUMB]!!
						// Known dimensions are passed with the flag true; a zero width or height
						// passes false.
						if (image.width > 0 && image.height > 0)
							listItem.thumbnail = CoverImages.downloadBitmap(image.sourceUrl, true, image.width, image.height)
						else
							listItem.thumbnail = CoverImages.downloadBitmap(image.sourceUrl, false, image.width, image.height)

					}

					val imdbId = listItem.item.imdbId

					// The checks run in order, and the first match decides. A synced item is
					// ADDING_TO_COLLECTION. An empty IMDb id, the fixed id compared here, or an id
					// with TV series episodes gives NOT_IN_COLLECTION. A disc with the same IMDb
					// id gives SIMILAR_IN_COLLECTION.
					listItem.status = if (SyncManager.isItemSynced(listItem.item.idOnServer))
						CollectionStatus.ADDING_TO_COLLECTION
					else if (TextUtils.isEmpty(imdbId))
						CollectionStatus.NOT_IN_COLLECTION
					else if (imdbId == "tt0000000")
						CollectionStatus.NOT_IN_COLLECTION
					else if (ItemDatabase.hasTvSeriesEpisodes(imdbId))
						CollectionStatus.NOT_IN_COLLECTION
					else if (ItemDatabase.hasDiscItemByImdbId(imdbId))
						CollectionStatus.SIMILAR_IN_COLLECTION
					else
						CollectionStatus.NOT_IN_COLLECTION
				}
				// Cleared so later passes of this row skip the download and the lookups.
				listItem.needsStatus = false
				// A stop during the lookups prevents a post to the UI.
				if (adapter.stopped) break
				// With no fragment or activity, nothing is posted; the row shows its new state on
				// its next bind.
				val fragment = adapter.fragmentWeakRef.get()
				fragment?.activity?.runOnUiThread {
					publishItem(
						listItem,
						adapter
					)
				}
			}
			adapter.stopped = false

			// The rows stay in the list but their bitmaps are recycled. Ones already recycled are
			// skipped.
			for (aItem in adapter.items) {
				if (aItem.thumbnail != null && !aItem.thumbnail!!.isRecycled) {
					aItem.thumbnail!!.recycle()
				}
			}
		}

		private fun onItemClick(adapter: BoxSetImportAdapter, item: ListItemData) {
			adapter.requestDetails(item)
		}

		private fun onSelectClick(adapter: BoxSetImportAdapter, item: ListItemData) {
			adapter.toggleSelection(item)
		}
	}
}
