/*
 * Shows batch-scan search results (discs, movies and TV series) in a RecyclerView, and works out
 * each row's thumbnail and collection status on one background thread. The constructor registers
 * an AdapterItem for each server id in itemStates, queues every item in pending and starts the
 * loader. Binding a row whose state is still load-pending queues it again. The loader waits on
 * workSignal, polls pending, downloads a thumbnail, queries ItemDatabase and SyncManager, then
 * posts a row refresh through the fragment's activity. itemStates and pending are shared between
 * threads and guarded by locking on themselves; after stop() the loader leaves its loop and
 * recycles every cached bitmap.
 */
package app.batchscan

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
import app.batchscan.BatchScanResultsFragment.ScanMode
import app.database.ItemDatabase
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import app.image.CoverImages
import app.movies.MediaItem
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.movies.TvSeries
import settings.AppSettings
import app.util.Gate
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * items gives row order and content, alreadyAcceptedItems holds server ids that end up shown as
 * owned, and fragmentWeakRef is only used to reach an activity for posting updates to the UI
 * thread.
 */
class SearchAdapter(
	private val fragmentWeakRef: WeakReference<Fragment>,
	private val items: ArrayList<Disc2>,
	private val alreadyAcceptedItems: ArrayList<String>,
	private val listener: Listener,
	private val mode: ScanMode,
	private val addingDiscs: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * UNDEFINED and ADDING_TO_COLLECTION map to no mark in bindStatusIcons, so a row in either
	 * state shows the progress spinner instead.
	 */
	enum class CollectionStatus {
		UNDEFINED, NOT_IN_COLLECTION, IN_COLLECTION, SIMILAR_IN_COLLECTION, ADDING_TO_COLLECTION
	}

	/**
	 * All items known in this adapter
	 * Map of idOnServer and item
	 */
	val itemStates = HashMap<String, AdapterItem>()

	/**
	 * Work queue for the loader thread; it may hold the same item several times, since each bind
	 * of an unfinished row adds it again.
	 */
	private val pending = LinkedList<MediaItem>()
	private var stopped = false
	/**
	 * The loader blocks in await() while the gate is closed; every add to pending opens it, stop()
	 * opens it so the loop can see the flag, and the loader closes it when it finds the queue
	 * empty.
	 */
	private val workSignal = Gate(true)

	init {
		// && binds tighter than ||, so an item starts selected when discs are being added in
		// AddDiscs mode, when it is the only result in ShowingFromOtherCountries mode, or when its
		// release country matches the settings country.
		items.forEachIndexed { index, disc ->
			val adapterItem = AdapterItem(disc)
			adapterItem.isSelected = mode == ScanMode.AddDiscs && addingDiscs || mode == ScanMode.ShowingFromOtherCountries && items.size == 1 || isReleaseInSettingsCountry(
				disc
			)
			adapterItem.position = index
			// With duplicate server ids only the first item's state is kept, and later rows with
			// that id share it.
			if (!itemStates.containsKey(disc.idOnServer)) itemStates[disc.idOnServer] = adapterItem
			synchronized(pending) {
				pending.add(disc)
			}
		}
		// Opened after the queue is filled so the loader, started next, finds every item waiting.
		workSignal.open()
		startLoader()
	}

	private fun isReleaseInSettingsCountry(item: Disc2): Boolean {
		return item.releaseCountry.languages.isNotEmpty() && AppSettings.currentCountry() == item.releaseCountry
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		with(holder as ItemViewHolder) {

			val item: Disc2 = items[position]

			// Title
			title.text = when (item.itemType) {
				ItemType.DISC -> {
					// The plain title is used only when the disc is not a box set and has no
					// box-set title; either one adds the bracketed suffix.
					if (!item.boxSetInfo.isBoxSet && item.boxSetInfo.title.isNullOrEmpty()) item.sortTitle
					else item.sortTitle + " (" + view.context.getString(R.string.settings_ixrabex) + ")"
				}
				else -> item.sortTitle
			}

			view.tag = item

			when (item.itemType) {

				ItemType.DISC -> {
					// getMainDiscType() is only called when discTypes is non-empty.
					val primaryDiscType = if (item.discTypes.size > 0) item.getMainDiscType().label else ""
					// Disc2 type and edition are joined with ", " when both are present, e.g.
					// "Blu-ray, Special Edition". Either one alone is shown, or nothing if both
					// are empty.
					aboveTitle.text = if (TextUtils.isEmpty(primaryDiscType) && !TextUtils.isEmpty(item.edition)) {
						item.edition!!.trim()
					} else if (!TextUtils.isEmpty(primaryDiscType) && TextUtils.isEmpty(item.edition)) {
						primaryDiscType.trim()
					} else if (TextUtils.isEmpty(primaryDiscType) && TextUtils.isEmpty(item.edition)) {
						""
					} else {
						"$primaryDiscType, ${item.edition}".trim()
					}
					// Same joining rule as above: both parts give "<country>, <year>", one part
					// stands alone, none gives an empty line.
					val discPubCountry = if (item.releaseCountry === Country.UNDEFINED) "" else view.context.getString(item.releaseCountry.nameResId)
					val discReleaseYear = if (!item.hasValidProductionYear()) "" else item.productionYear.toString()
					belowTitle.text = if (TextUtils.isEmpty(discPubCountry) && !TextUtils.isEmpty(discReleaseYear)) {
						discReleaseYear.trim()
					} else if (!TextUtils.isEmpty(discPubCountry) && TextUtils.isEmpty(discReleaseYear)) {
						discPubCountry.trim()
					} else if (TextUtils.isEmpty(discPubCountry) && TextUtils.isEmpty(discReleaseYear)) {
						""
					} else {
						"$discPubCountry, $discReleaseYear".trim()
					}
				}
				ItemType.MOVIE -> {
					val movie = item as Movie
					// A year of -1 or 1900 shows nothing above the title.
					aboveTitle.text = if (movie.productionYear != -1) {
						if (item.productionYear != 1900) item.productionYear.toString() else ""
					} else ""
					// When posterPath is set, its text is formatted into the also_known_as string
					// below the title.
					belowTitle.text = if (!TextUtils.isEmpty(item.posterPath)) String.format(
						view.context.getString(R.string.also_known_as),
						item.posterPath
					) else ""
				}
				ItemType.TV_SERIES -> {

					val extraInfoLines = ArrayList<String>()
					val series = item as TvSeries
					// UNDEFINED and ANY countries are left out; the remaining parts join in the
					// order country, network, year, e.g. "<country>, <network>, 2010", or just
					// "2010".
					val countryInfo = if (series.settingsCountry == Country.UNDEFINED || series.settingsCountry == Country.ANY) "" else view.context.getString(series.settingsCountry.nameResId)
					// The year is shown only when lastRowIndex is not -1 and productionYear is not
					// 1900.
					val yearInfo = if (series.lastRowIndex != -1) {
						if (item.productionYear != 1900) item.productionYear.toString() else ""
					} else ""

					if (!TextUtils.isEmpty(countryInfo)) extraInfoLines.add(countryInfo)
					if (!TextUtils.isEmpty(series.originalNetwork)) extraInfoLines.add(series.originalNetwork!!)
					if (!TextUtils.isEmpty(yearInfo)) extraInfoLines.add(yearInfo)

					aboveTitle.text = extraInfoLines.joinToString(", ")
					belowTitle.text = ""
				}
				else -> TODO("Implement for ${item.itemType}")
			}

			// Read under the lock because the loader thread inserts into itemStates.
			val itemState = synchronized(itemStates) {
				itemStates[item.idOnServer]
			}

			// This only happens for an id the constructor did not register; the loader then builds
			// and stores its state.
			if (itemState == null) {

				// Not cached yet: show the placeholders and queue the item for loading

				loadingProgress.visibility = View.VISIBLE
				selectIcon.visibility = View.GONE
				selectWord.visibility = View.GONE
				thumbnail.visibility = View.GONE
				emptyThumbnail.visibility = View.VISIBLE


				synchronized(pending) {
					pending.add(item)
					workSignal.open()
				}

			} else {

				// reloadThumbnails() sets this flag on every state, so rebinding queues the row
				// again and the loader recomputes its status.
				if (itemState.isLoadPending) {

					// Still loading: show what is known and queue the item again

					bindStatusIcons(this, itemState)


					synchronized(pending) {
						pending.add(item)
						workSignal.open()
					}

				} else {
					// Fully loaded

					bindStatusIcons(this, itemState)
				}
			}
		}
	}

	private fun bindStatusIcons(vh: ItemViewHolder, item: AdapterItem) {

		with(vh) {

			// NOT_IN_COLLECTION and SIMILAR_IN_COLLECTION have selected and unselected marks;
			// IN_COLLECTION always shows the denied mark, since loading deselects it.
			val resId = when (item.status) {
				CollectionStatus.NOT_IN_COLLECTION -> if (item.isSelected) R.drawable.mark_selected else R.drawable.mark_not_selected
				CollectionStatus.IN_COLLECTION -> R.drawable.mark_denied
				CollectionStatus.SIMILAR_IN_COLLECTION -> if (item.isSelected) R.drawable.mark_selected_y else R.drawable.mark_not_selected_y
				else -> -1
			}

			// -1 means the status is not known yet or the item is being added, so the spinner
			// takes the mark's place.
			if (resId != -1) {
				selectIcon.visibility = View.VISIBLE
				selectIcon.setImageResource(resId)
				loadingProgress.visibility = View.GONE
			} else {
				selectIcon.visibility = View.GONE
				loadingProgress.visibility = View.VISIBLE
			}
			// The word under the mark says what a finger on it does; an owned title's mark selects nothing.
			selectWord.visibility = selectIcon.visibility
			selectWord.setText(if (item.status == CollectionStatus.IN_COLLECTION) R.string.Owned else R.string.select)

			if (item.thumbnail != null) {
				thumbnail.visibility = View.VISIBLE
				thumbnail.setImageBitmap(item.thumbnail)
				emptyThumbnail.visibility = View.GONE
			} else {
				thumbnail.visibility = View.GONE
				thumbnail.setImageBitmap(null)
				emptyThumbnail.visibility = View.VISIBLE
			}
		}
	}

	private fun notifyItemOpened(item: MediaItem) {
		listener.onItemClicked(item)
	}

	/**
	 * Opening the gate wakes a loader blocked in await() so it sees the flag; a loader busy with a
	 * download or query stops only after finishing that item, before posting its refresh.
	 */
	fun stop() {
		stopped = true
		workSignal.open()
	}

	private fun toggleSelection(item: MediaItem) {
		val itemState = synchronized(itemStates) {
			itemStates[item.idOnServer]
		} ?: return

		// Owned rows and rows already being added cannot be toggled.
		if (itemState.status == CollectionStatus.IN_COLLECTION || itemState.status == CollectionStatus.ADDING_TO_COLLECTION) return
		itemState.isSelected = !itemState.isSelected
		// The row index is found by equality in items, the same way postItemUpdate finds it.
		notifyItemChanged(items.indexOf(itemState.item))
		listener.onSelectionChanged(itemState.item)
	}

	private fun startLoader() {
		// One plain thread per adapter, running until stop() is called.
		Thread { loadItems() }.start()
	}

	private fun loadItems() {
		while (true) {
			try {
				// An interrupt is swallowed; the loop just checks stopped and the queue again.
				workSignal.await()
			} catch (ignored: InterruptedException) {
			}
			if (stopped) {
				break
			}
			val next = synchronized(pending) {
				// Closing under the same lock as the adds means no add can slip in between the
				// empty poll and the close and be left waiting.
				pending.poll().also { if (it == null) workSignal.close() }
			}
			if (next == null) {
				// This is called on the loader thread, not the UI thread. The gate was closed
				// under the queue lock, and the next add to pending reopens it.
				listener.onQueueEmpty()
				continue
			}

			val item = synchronized(itemStates) {
				itemStates[next.idOnServer]
			} ?: AdapterItem(next).also {
				it.isSelected = if (mode == ScanMode.AddDiscs) true else isReleaseInSettingsCountry(next as Disc2)
			}

			// States that are already loaded skip this block, but isLoadPending is still cleared
			// and the row refreshed.
			if (item.isLoadPending) {
				// An existing bitmap is kept, so reloadThumbnails() recomputes status without
				// downloading covers again.
				if (item.thumbnail == null) {
					when (next.itemType) {
						ItemType.DISC -> {
							val disc = next as Disc2
							val cover: CoverImage
							// Densities from hdpi upward take BIG_THUMB and the rest THUMB; the !!
							// throws if the disc has no cover of that size.
							cover = (if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) disc.cover.coversByType[CoverImage.CoverSize.BIG_THUMB] else disc.cover.coversByType[CoverImage.CoverSize.THUMB])!!
							// Known positive dimensions are passed with a true flag; otherwise the
							// flag is false and the raw sizes are passed.
							if (cover.width > 0 && cover.height > 0) {
								item.thumbnail = CoverImages.downloadBitmap(cover.sourceUrl, true, cover.width, cover.height)
							} else {
								item.thumbnail = CoverImages.downloadBitmap(cover.sourceUrl, false, cover.width, cover.height)
							}
						}
						ItemType.MOVIE -> {
							val movie = next as Movie
							if (movie.images2.size > 0) {
								var thumbnailUrl =
									if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
										// Higher densities prefer bigThumbFile and fall back to
										// thumbFile, lower densities the reverse; only the first
										// image is used.
										movie.images2[0].bigThumbFile ?: movie.images2[0].thumbFile
									} else {
										movie.images2[0].thumbFile ?: movie.images2[0].bigThumbFile
									}
								item.thumbnail =
									CoverImages.downloadBitmap(thumbnailUrl, false, 0, 0)
							}
						}
						ItemType.TV_SERIES -> {
							val series = next as TvSeries
							// Only the first season's images are used; with no seasons the
							// thumbnail stays null and the empty placeholder is shown.
							if (series.seasons.size > 0) {
								var thumbnailUrl =
									if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
										series.seasons[0].bigThumbFile ?: series.seasons[0].thumbFile
									} else {
										series.seasons[0].thumbFile ?: series.seasons[0].bigThumbFile
									}
								item.thumbnail =
									CoverImages.downloadBitmap(thumbnailUrl, false, 0, 0)
							}
						}
						else -> {
						}
					}
				}

				val mediaItem = next
				val inCollection = when (mediaItem.itemType) {

					// Each query is awaited on this thread, and a null result counts as not owned.
					ItemType.DISC -> ItemDatabase
						.hasDiscItem(mediaItem.idOnServer)
						.also { it.await() }
						.orNull == true

					// A movie counts as owned only if it exists and isOnlyOnDiscItem is false for
					// it.
					ItemType.MOVIE -> ItemDatabase
						.checkMovieExists(mediaItem.idOnServer)
						.also { it.await() }
						.orNull == true && !ItemDatabase
						.isOnlyOnDiscItem(mediaItem.idOnServer)

					ItemType.TV_SERIES -> ItemDatabase
						.checkTvSeriesItemExists(mediaItem.idOnServer)
						.also { it.await() }
						.orNull == true

					else -> false
				}

				// Order of checks: ownership in the database wins; ids not in alreadyAcceptedItems
				// are then checked against SyncManager and by IMDb id; ids in alreadyAcceptedItems
				// become IN_COLLECTION. Both owned branches clear the selection.
				item.status = when {
					inCollection -> {
						item.isSelected = false
						CollectionStatus.IN_COLLECTION
					}
					!alreadyAcceptedItems.contains(mediaItem.idOnServer) -> when {
						// An id that SyncManager reports as synced is shown as being added and
						// cannot be toggled.
						SyncManager.isItemSynced(mediaItem.idOnServer) -> CollectionStatus.ADDING_TO_COLLECTION
						else -> {

							val imdbId = when (mediaItem.itemType) {
								ItemType.DISC -> (mediaItem as Disc2).imdbId
								ItemType.MOVIE -> (mediaItem as Movie).remoteIds["IMDB"] ?: ""
								ItemType.TV_SERIES -> (mediaItem as TvSeries).remoteIds["IMDB"]
									?: ""
								else -> ""
							}

							when {
								// With an empty id or the fixed value tt0000000, nothing more is
								// checked.
								TextUtils.isEmpty(imdbId) || imdbId == "tt0000000" -> CollectionStatus.NOT_IN_COLLECTION
								else -> when (next.itemType) {
									// For discs, existing TV series episodes with the same IMDb id
									// rule out the match; otherwise an owned disc with that id
									// gives SIMILAR_IN_COLLECTION.
									ItemType.DISC -> when {
										ItemDatabase
											.hasTvSeriesEpisodes(imdbId) -> CollectionStatus.NOT_IN_COLLECTION

										ItemDatabase
											.hasDiscItemByImdbId(imdbId) -> CollectionStatus.SIMILAR_IN_COLLECTION

										else -> CollectionStatus.NOT_IN_COLLECTION
									}
									ItemType.MOVIE, ItemType.TV_SERIES -> CollectionStatus.NOT_IN_COLLECTION
									else -> TODO("Implement for ${next.itemType}")
								}
							}
						}
					}
					else -> {
						item.isSelected = false
						CollectionStatus.IN_COLLECTION
					}
				}
				if (mediaItem.itemType == ItemType.DISC) {
					val mediaItem2: Disc2 = mediaItem as Disc2
					// For discs, detailsLoaded is taken from the box-set flag.
					item.detailsLoaded = mediaItem2.boxSetInfo.isBoxSet
				}
			}
			// Cleared for every processed item, including states that were already loaded.
			item.isLoadPending = false
			// Usually the stored state is this same object, so only new fallback states get
			// inserted; an existing entry is never replaced.
			synchronized(itemStates) {
				if (!itemStates.containsKey(next.idOnServer)) {
					itemStates[next.idOnServer] = item
				}
			}

			if (stopped) {
				break
			}
			// If the fragment or its activity is gone, the row is not refreshed but loading goes
			// on.
			fragmentWeakRef.get()?.activity?.runOnUiThread { postItemUpdate(next) }
		}

		// Runs once the loop has ended: the flag is cleared and every cached thumbnail is
		// recycled, and recycled bitmaps can no longer be drawn.
		stopped = false

		itemStates.forEach {
			if (it.value.thumbnail != null) {
				if (!it.value.thumbnail!!.isRecycled)
					it.value.thumbnail!!.recycle()
			}
		}
	}

	private fun postItemUpdate(item: MediaItem?) {
		if (item != null) {
			// indexOf matches by equality, so the row of the first equal item is refreshed.
			val id = items.indexOf(item)
			notifyItemChanged(id)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return ItemViewHolder(
			LayoutInflater.from(parent.context).inflate(
				R.layout.search_item_fragment_list_item,
				parent,
				false
			)
		)
	}

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * Marks every state pending and rebinds all rows, which queues them for the loader; see the
	 * thumbnail check in loadItems.
	 */
	fun reloadThumbnails() {
		synchronized(itemStates) {
			for ((_, value) in itemStates) {
				value.isLoadPending = true
			}
		}

		notifyDataSetChanged()
	}

	interface Listener {
		fun onQueueEmpty()
		fun onItemClicked(item: MediaItem)
		fun onSelectionChanged(item: MediaItem)
	}

	/**
	 * Per-server-id row state shared by the UI thread and the loader; isLoadPending starts true so
	 * the first bind and the loader treat it as not loaded, and position is only set by the
	 * constructor.
	 */
	class AdapterItem(val item: MediaItem) : Serializable {
		var isSelected = false
		var detailsLoaded = false
		var thumbnail: Bitmap? = null
		var status = CollectionStatus.UNDEFINED
		var isLoadPending = true
		var position = -1
	}

	/**
	 * Both click handlers read the item from view.tag, which onBindViewHolder sets on each bind,
	 * so a recycled holder acts on its current row.
	 */
	inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

		val thumbnail: ImageView = view.findViewById(R.id.thumb)
		val emptyThumbnail: ImageView = view.findViewById(R.id.empty_thumb)
		val aboveTitle: TextView = view.findViewById(R.id.details_above_title)
		val title: TextView = view.findViewById(R.id.title)
		val belowTitle: TextView = view.findViewById(R.id.details_below_title)
		val selectButton: RelativeLayout = view.findViewById(R.id.select_button)
		val selectIcon: ImageView = view.findViewById(R.id.select_button_icon)
		val loadingProgress: ProgressBar = view.findViewById(R.id.status_loading_placeholder)
		val selectWord: TextView = view.findViewById(R.id.select_button_word)

		init {
			// The select button toggles selection, while a click elsewhere on the row opens the
			// item through the listener.
			selectButton.setOnClickListener {
				val item = this.view.tag as MediaItem
				toggleSelection(item)
			}
			view.setOnClickListener {
				val item = this.view.tag as MediaItem
				notifyItemOpened(item)
			}
		}
	}

}
