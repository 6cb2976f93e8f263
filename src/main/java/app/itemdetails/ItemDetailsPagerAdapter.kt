/*
 * Feeds a ViewPager one ItemDetailsPagerItemView per item and lets the owning fragment query and
 * drive whichever page the pager currently shows. Item ids and the page count come from the
 * constructor's itemIds list or, for the two collection sources, from cursors loaded through
 * ItemDatabase, chosen by itemIdsSource. instantiateItem configures each page and records it in
 * viewsByItemId under its id, and destroyItem removes that record. Most other methods map the
 * pager's currentItem through itemIdAt into that map and forward one call to the view. Because the
 * fragment, pager and views are held weakly, each lookup falls back to a default such as false, 0,
 * null or FRONT when a referent is gone.
 */
package app.itemdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment.ItemIdsSource
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.CoverImage
import app.movies.Language
import app.movies.ItemType
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Random
import app.itemdetails.ItemDetailsField as DetailField

/**
 * Every page built gets the same country, language, data source, editing, rating, cover and
 * rotation settings, passed unchanged to ItemDetailsPagerItemView.configure.
 */
class ItemDetailsPagerAdapter(
	private val fragmentWeakRef: WeakReference<ItemDetailsFragment>,
	private val parentPagerWeakRef: WeakReference<ViewPager>,
	private val itemIds: ArrayList<String>,
	private val itemIdsSource: ItemIdsSource,
	private val itemsDataSource: ConnectionType,
	private val itemsCountry: Country,
	private val itemsLanguage: Language,
	private val initialItemCollectionType: ItemType,
	private val initialSelection: Int,
	private val allowEditing: Boolean,
	private val allowRating: Boolean,
	private val showCover: Boolean,
	private val showBackdrop: Boolean,
	private val coverRotationPosition: CoverImage.CoverSide
): PagerAdapter()
{
	// Only the first instantiated page receives the initial selection
	private var initialInflated = false
	/**
	 * Keyed by item id, not position, so two pages with the same id share one entry and the one
	 * instantiated later replaces it.
	 */
	private val viewsByItemId = HashMap<String, WeakReference<ItemDetailsPagerItemView>>()

	/**
	 * Searches only the constructor's itemIds, even for the collection sources whose pages take
	 * ids from the database; with duplicates the first occurrence wins.
	 */
	fun indexOfItem(itemId: String): Int
	{
		return if (itemIds.contains(itemId))
			itemIds.indexOf(itemId)
		else
			-1
	}

	/**
	 * Gives null for a null or negative index, an index not below count, a page never built or
	 * already destroyed, or a view already collected; with count 5, index 5 gives null.
	 */
	fun getViewAt(integer: Int?): ItemDetailsPagerItemView?
	{
		var view: ItemDetailsPagerItemView? = null

		if (integer != null)
		{
			if (integer >= 0 && count > integer)
			{
				view = viewsByItemId[itemIdAt(integer)]?.get()
			}
		}

		return view
	}


	/**
	 * Collection sources read the row's idOnServer and fall back to "" when settings, collection
	 * or row are missing; the list-backed sources index itemIds directly, which throws for an
	 * index outside it, so many callers wrap this in try.
	 */
	private fun itemIdAt(index: Int): String = when (itemIdsSource)
	{
		ItemIdsSource.SingleItemFromArguments ->
		{
			itemIds[index]
		}

		ItemIdsSource.RegularCollectionData ->
		{
			ItemDatabase.instance.collectionSettings?.loadRegularCollection()?.getItem(index)?.idOnServer ?: ""
		}

		ItemIdsSource.MovieCollectionsData ->
		{
			ItemDatabase.instance.collectionSettings?.loadMovieCollections()?.getItem(index)?.idOnServer ?: ""
		}

		ItemIdsSource.ListsData ->
		{
			itemIds[index]
		}

		ItemIdsSource.EpisodesData ->
		{
			itemIds[index]
		}
	}

	fun getCurrentCoverRotation(): CoverImage.CoverSide
	{
		try
		{
			// Falls back to FRONT when the pager is gone, the current page has no live view, or
			// anything throws.
			val pager = parentPagerWeakRef.get() ?: return CoverImage.CoverSide.FRONT
			return viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.getCoverRotation() ?: CoverImage.CoverSide.FRONT
		}
		catch (e: Exception)
		{

		}

		return CoverImage.CoverSide.FRONT
	}

	/**
	 * Checks only the upper bound before the lookup; gives the item the page's view currently
	 * holds.
	 */
	fun getItemInfo(integer: Int?): MediaItem?
	{
		var itemInfo: MediaItem? = null
		if (integer != null)
		{
			if (count > integer)
			{
				itemInfo = viewsByItemId[itemIdAt(integer)]?.get()?.currentItem
			}
		}
		return itemInfo
	}


	/**
	 * List-backed sources scan itemIds backwards, remembering the index just passed, and return it
	 * on a match: with [a,b,c] and current b, c sets lastIndex 2 and b returns 2; current c
	 * returns -1; an absent id ends with lastIndex 0. Collection sources give position + 1 while
	 * below mainCursor's count, and -1 when no cursor is available, since size then is -1.
	 */
	fun findNextIndex(currentItemId: String, position: Int): Int
	{
		var nextIndex = -1

		when (itemIdsSource)
		{
			ItemIdsSource.SingleItemFromArguments ->
			{
				var lastIndex = -1
				var index = itemIds.size - 1
				while (index >= 0)
				{
					if (itemIds[index] == currentItemId)
						return lastIndex
					lastIndex = index
					index--
				}
				nextIndex = lastIndex
			}

			ItemIdsSource.RegularCollectionData ->
			{
				val size = ItemDatabase.instance.collectionSettings?.loadRegularCollection()?.mainCursor?.count ?: -1
				nextIndex = if (position + 1 < size) position + 1 else -1
			}

			ItemIdsSource.MovieCollectionsData ->
			{
				val size = ItemDatabase.instance.collectionSettings?.loadMovieCollections()?.mainCursor?.count ?: -1
				nextIndex = if (position + 1 < size) position + 1 else -1
			}

			ItemIdsSource.ListsData ->
			{
				var lastIndex = -1
				var index = itemIds.size - 1
				while (index >= 0)
				{
					if (itemIds[index] == currentItemId)
						return lastIndex
					lastIndex = index
					index--
				}
				nextIndex = lastIndex
			}

			ItemIdsSource.EpisodesData ->
			{
				var lastIndex = -1
				var index = itemIds.size - 1
				while (index >= 0)
				{
					if (itemIds[index] == currentItemId)
						return lastIndex
					lastIndex = index
					index--
				}
				nextIndex = lastIndex
			}
		}

		return nextIndex
	}

	/**
	 * List-backed sources return the index just before the first match: with [a,b,c], current b
	 * gives 0 and current a gives -1, while an absent id gives the last index, 2. Collection
	 * sources simply step position back, stopping at -1.
	 */
	fun findPreviousIndex(currentItemId: String, position: Int): Int
	{
		var previousIndex = -1

		when (itemIdsSource)
		{
			ItemIdsSource.SingleItemFromArguments ->
			{
				var lastIndex = -1
				for (index in 0 until itemIds.size)
				{
					if (itemIds[index] == currentItemId)
						break
					lastIndex = index
				}
				previousIndex = lastIndex
			}

			ItemIdsSource.RegularCollectionData ->
			{
				previousIndex = if (position - 1 >= 0) position - 1 else -1
			}

			ItemIdsSource.MovieCollectionsData ->
			{
				previousIndex = if (position - 1 >= 0) position - 1 else -1
			}

			ItemIdsSource.ListsData ->
			{
				var lastIndex = -1
				for (index in 0 until itemIds.size)
				{
					if (itemIds[index] == currentItemId)
						break
					lastIndex = index
				}
				previousIndex = lastIndex
			}

			ItemIdsSource.EpisodesData ->
			{
				var lastIndex = -1
				for (index in 0 until itemIds.size)
				{
					if (itemIds[index] == currentItemId)
						break
					lastIndex = index
				}
				previousIndex = lastIndex
			}
		}

		return previousIndex
	}

	fun pickRandomIndex(): Int
	{
		// Random.nextInt throws IllegalArgumentException when count is 0.
		return Random().nextInt(count)
	}

	/**
	 * Reports the current page view's isAddingFields(); false when the pager is gone, currentItem
	 * is not below count, or the page has no live view.
	 */
	fun isEditable(): Boolean
	{
		val pager = parentPagerWeakRef.get() ?: return false
		return if (count > pager.currentItem)
		{
			viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.isAddingFields() ?: false
		}
		else
		{
			false
		}
	}

	/**
	 * Same pattern as isEditable, forwarding isAddingSections().
	 */
	fun isLocked(): Boolean
	{
		val pager = parentPagerWeakRef.get() ?: return false
		return if (count > pager.currentItem)
		{
			viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.isAddingSections() ?: false
		}
		else
		{
			false
		}
	}

	/**
	 * This and the next three methods each forward one query (isSortable, isRemovable,
	 * isCollapsible, isMovable) to the current page's view, and turn a missing pager, missing view
	 * or any exception into false.
	 */
	fun isDirty(): Boolean
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return false
			return viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.isSortable() ?: false
		}
		catch (e: Exception)
		{

		}

		return false
	}

	fun isLoading(): Boolean
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return false
			return viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.isRemovable() ?: false
		}
		catch (e: Exception)
		{

		}

		return false
	}

	fun isSaving(): Boolean
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return false
			return viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.isCollapsible() ?: false
		}
		catch (e: Exception)
		{

		}

		return false
	}

	fun isSelectable(): Boolean
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return false
			return viewsByItemId[itemIdAt(pager.currentItem)]?.get()?.isMovable() ?: false
		}
		catch (e: Exception)
		{

		}

		return false
	}

	/**
	 * The containsKey check and the weak get() skip a current page that is not built yet or has
	 * been collected.
	 */
	fun applyDetailsField(itemDetailsField: DetailField)
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			if (viewsByItemId.containsKey(itemId))
			{
				viewsByItemId[itemId]?.get()?.addDetailsField(itemDetailsField)
			}
		}
		catch (e: Exception)
		{

		}
	}

	fun refreshDetails()
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			if (viewsByItemId.containsKey(itemId))
			{
				// Refreshing here means calling the view's loadAvatar().
				viewsByItemId[itemId]?.get()?.loadAvatar()
			}
		}
		catch (e: Exception)
		{

		}
	}

	/**
	 * Sets the view's data source before loadAvatar so the reload uses it; the adapter's own
	 * itemsDataSource stays unchanged, so pages built later still get the constructor's value.
	 */
	fun updateItemsData(itemsDataSource: ConnectionType)
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			if (viewsByItemId.containsKey(itemId))
			{
				viewsByItemId[itemId]?.get()?.itemDataSource = itemsDataSource
				viewsByItemId[itemId]?.get()?.loadAvatar()
			}
		}
		catch (e: Exception)
		{

		}
	}

	fun cancelSlideshows(itemIndices: ArrayList<Int>)
	{
		// Null or out-of-range indices and missing views are skipped, because getViewAt returns
		// null for them.
		for (integer in itemIndices)
		{
			getViewAt(integer)?.cancelSlideshow()
		}
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any)
	{
		val view = obj as View
		// The tag is the ItemKey that instantiateItem set; only its idOnServer is used, as the map
		// key.
		val key = view.tag as MediaItem.ItemKey
		// The destroyed view itself is recycled; its entry is dropped only when it still maps to
		// this view, so another page sharing the id keeps its entry.
		(view as? ItemDetailsPagerItemView)?.recycle()
		if (viewsByItemId.containsKey(key.idOnServer))
		{
			val mapped = viewsByItemId[key.idOnServer]?.get()
			// A null referent means the view was collected, so the stale entry goes too.
			if (mapped == null || mapped === view)
				viewsByItemId.remove(key.idOnServer)
		}
		container.removeView(view)
	}

	/**
	 * The collection sources count idCursor rows, whereas findNextIndex bounds by mainCursor.
	 * Without a cursor they report 1, giving a single page whose id from itemIdAt is "".
	 */
	override fun getCount(): Int = when (itemIdsSource)
	{
		ItemIdsSource.SingleItemFromArguments ->
		{
			itemIds.size
		}

		ItemIdsSource.RegularCollectionData ->
		{
			ItemDatabase.instance.collectionSettings?.loadRegularCollection()?.idCursor?.count ?: 1
		}

		ItemIdsSource.MovieCollectionsData ->
		{
			ItemDatabase.instance.collectionSettings?.loadMovieCollections()?.idCursor?.count ?: 1
		}

		ItemIdsSource.ListsData ->
		{
			itemIds.size
		}

		ItemIdsSource.EpisodesData ->
		{
			itemIds.size
		}
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any
	{
		// The flag never resets, so every later page, including a rebuild of that first one, gets
		// 0.
		val selectedPosition = if (!initialInflated)
		{
			initialInflated = true
			initialSelection
		}
		else
		{
			0
		}

		val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// Inflated with attachToRoot false; the view is added to the container explicitly after
		// its tag and layout params are set.
		val view = inflater.inflate(R.layout.item_details_pager_item, container, false) as ItemDetailsPagerItemView
		// Each page's item has its own type, which the database holds; an item not stored keeps the opener's.
		val storedType = ItemDatabase.getItemType(itemIdAt(position)).value
		view.configure(
			WeakReference<Fragment?>(fragmentWeakRef.get()),
			itemIdAt(position),
			position,
			itemsDataSource,
			if (storedType == null || storedType == ItemType.UNDEFINED) initialItemCollectionType else storedType,
			itemsCountry,
			itemsLanguage,
			itemIdsSource,
			selectedPosition,
			allowEditing,
			allowRating,
			showCover,
			showBackdrop,
			coverRotationPosition
		)

		view.tag = MediaItem.ItemKey(-1, itemIdAt(position), ItemType.UNDEFINED, position, -1)
		view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
		container.addView(view)
		// Overwrites any earlier entry for the same id.
		viewsByItemId[itemIdAt(position)] = WeakReference(view)
		return view
	}

	/**
	 * instantiateItem returns the view itself as the page's key object, so identity comparison
	 * matches it.
	 */
	override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

	/**
	 * Returns an empty map when position is not below count or no page is recorded, but null when
	 * an entry exists whose view was collected.
	 */
	fun getItemExtras(position: Int): HashMap<*, *>?
	{
		if (count > position)
		{
			val itemId = itemIdAt(position)
			if (viewsByItemId.containsKey(itemId))
			{
				return viewsByItemId[itemId]?.get()?.getFieldMap()
			}
		}
		return HashMap<Any, Any>()
	}

	/**
	 * Same lookup as getItemExtras, returning the view's getMissingRows() or an empty list.
	 */
	fun getItemLists(position: Int): ArrayList<DetailsSection>?
	{
		if (count > position)
		{
			val itemId = itemIdAt(position)
			if (viewsByItemId.containsKey(itemId))
			{
				return viewsByItemId[itemId]?.get()?.getMissingRows()
			}
		}
		return ArrayList()
	}

	/**
	 * This and the next three methods each call one view method on the current page: pause calls
	 * onSelectionDisabled, resume onScrollDisabled, stop onSelectionEnabled, release
	 * onScrollEnabled; a missing pager or view and any exception are ignored.
	 */
	fun pauseCurrentItem()
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			viewsByItemId[itemId]?.get()?.onSelectionDisabled()
		}
		catch (e: Exception)
		{

		}
	}

	fun resumeCurrentItem()
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			viewsByItemId[itemId]?.get()?.onScrollDisabled()
		}
		catch (e: Exception)
		{

		}
	}

	fun stopCurrentItem()
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			viewsByItemId[itemId]?.get()?.onSelectionEnabled()
		}
		catch (e: Exception)
		{

		}
	}

	fun releaseCurrentItem()
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return
			val itemId = itemIdAt(pager.currentItem)
			viewsByItemId[itemId]?.get()?.onScrollEnabled()
		}
		catch (e: Exception)
		{

		}
	}

	/**
	 * Reports the current page view's firstVisiblePosition, or 0 when the pager or view is gone or
	 * anything throws.
	 */
	fun getCurrentProgress(): Int
	{
		try
		{
			val pager = parentPagerWeakRef.get() ?: return 0
			val itemId = itemIdAt(pager.currentItem)
			return viewsByItemId[itemId]?.get()?.firstVisiblePosition ?: 0
		}
		catch (e: Exception)
		{

		}

		return 0
	}

}
