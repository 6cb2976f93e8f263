/*
 * Supplies the pages of a ViewPager that shows one cover per item, taking item ids either from a
 * passed list or from the id cursor of one of three collections loaded through ItemDatabase, as
 * chosen by itemIdsSource. getCount and instantiateItem resolve positions against the same source,
 * and a non-empty filter overrides every source with a single page that has no id. Each inflated
 * page is set up through setCoverData and registered in viewsById under its id.
 * refreshAdjacentPages later uses that map to flip the coverSide and reload the current page and
 * its two neighbours. The fragment and the pager are held weakly, so each use goes through get()
 * and is skipped once they are gone.
 */
package pelvoria

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import app.database.ItemDatabase
import app.movies.CoverImage
import app.movies.ItemType
import pelvoria.PelvoRiaFragment.ItemIdsSource
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaViewPager
import java.lang.ref.WeakReference

/**
 * PagerAdapter of the different covers
 */
class CoverViewerPagerAdapter(val fragmentWeakRef: WeakReference<PelvoRiaFragment>,
                              private val viewPagerWeakRef: WeakReference<PelvoRiaViewPager>,
                              private val filter: String?,
                              private val itemIds: ArrayList<String>?,
                              private val initialItemType: ItemType,
                              private val selectedItemId: String?,
                              private val startIndex: Int?,
                              private val itemIdsSource: ItemIdsSource,
                              initialCoverSide: CoverImage.CoverSide,
                              private val initialCoverType: CoverImage.CoverSize,
                              private val showTitles: Boolean): PagerAdapter() {
    /**
     * Starts at initialCoverSide; in this class it is only read and flipped in
     * refreshAdjacentPages, and that happens through whichever adapter the pager currently holds.
     */
    var coverSide: CoverImage.CoverSide = initialCoverSide
    /**
     * Maps item ids to the page views created for them; only non-null ids are stored, and
     * destroyItem never removes entries, so a lookup can yield a reference whose get() is null
     * once the view has been collected.
     */
    val viewsById = hashMapOf<String?, WeakReference<PelvoRiaPagerItemView>>()

    /**
     * True for any filter that is neither null nor empty; a filter of only spaces still counts as
     * filter text, since TextUtils.isEmpty does not trim.
     */
    private val hasFilterText: Boolean
        get() = !TextUtils.isEmpty(filter)

    /**
     * instantiateItem returns the page view itself as the key object, so an identity comparison is
     * enough to match a view to its page.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * A filter short-circuits to exactly one page whatever the source is; for collection sources
     * the count is the row count of the loaded id cursor, and a missing collectionSettings,
     * collection or cursor yields 0 pages.
     */
    override fun getCount(): Int {
        return when {
            hasFilterText -> 1
            itemIdsSource == ItemIdsSource.SingleItemFromArguments -> itemIds?.size ?: 0
            itemIdsSource == ItemIdsSource.RegularCollectionData -> ItemDatabase.instance.collectionSettings?.loadRegularCollection()?.idCursor?.count
                    ?: 0
            itemIdsSource == ItemIdsSource.MovieCollectionsData -> ItemDatabase.instance.collectionSettings?.loadMovieCollections()?.idCursor?.count
                    ?: 0
            itemIdsSource == ItemIdsSource.ListsData -> ItemDatabase.instance.collectionSettings?.loadLists()?.idCursor?.count
                    ?: 0
            else -> 0
        }
    }

    /**
     * Inflates a page, resolves the id for its position with the same branch order as getCount,
     * configures and attaches the view, and returns the view as the page key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because the view is added explicitly below, after its layout
        // params are set.
        val pagerItemView = inflater.inflate(R.layout.cover_viewer_pager_item,
                container,
                false) as PelvoRiaPagerItemView

        // For cursor sources the collection is loaded again for each step: the cursor is moved to
        // the position and column 0 is read as the id; the !! requires collectionSettings and the
        // loaded collection to be non-null whenever getCount reported pages.
        val itemId = when {
            !TextUtils.isEmpty(filter) -> null
            // The position lies in 0 until itemIds.size because getCount returned that size for
            // this source.
            itemIdsSource == ItemIdsSource.SingleItemFromArguments -> itemIds?.get(position)
            itemIdsSource == ItemIdsSource.RegularCollectionData -> {
                ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.moveToPosition(position)
                ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.getString(0)
            }
            itemIdsSource == ItemIdsSource.MovieCollectionsData -> {
                ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.moveToPosition(position)
                ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.getString(0)
            }
            itemIdsSource == ItemIdsSource.ListsData -> {
                ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.moveToPosition(position)
                ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.getString(0)
            }
            else -> null
        }

        // only the selected item keeps the initial item type, all others are undefined
        val itemType = if (itemId != null) {
            // Example: with selectedItemId "a" and ids [a, b], page 0 gets initialItemType and
            // page 1 gets UNDEFINED.
            if (itemId == selectedItemId) initialItemType else ItemType.UNDEFINED
        } else {
            ItemType.UNDEFINED
        }
        // The filtered page reaches this call with a null id and the filter text; every other page
        // gets a null or empty filter.
        pagerItemView.setCoverData(viewPagerWeakRef, filter, itemId, itemType, initialCoverType, showTitles)

        // MATCH_PARENT in both directions so the page fills the pager container.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pagerItemView.layoutParams = lp
        container.addView(pagerItemView)

        // Only pages with an id are registered, and each registration asks the fragment, if it
        // still exists, to update its menu, so this also runs for neighbour pages the pager
        // prepares ahead of time.
        if (itemId != null) {
            viewsById[itemId] = WeakReference(pagerItemView)
            fragmentWeakRef.get()?.updateMenuForCurrentCover()
        }

        return pagerItemView
    }

    /**
     * Only detaches the view; its viewsById entry stays, holding just a weak reference.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as PelvoRiaPagerItemView)
    }

    /**
     * Flips coverSide, then reloads at most three pages, at the current position ct, at ct + 1 and
     * at ct - 1. Each reload resolves the id for that position and calls loadCover on the
     * registered view if it is still alive, so positions never instantiated or already collected
     * are skipped.
     */
    fun refreshAdjacentPages() {
        // toggle 'coverSide' of the pager's adapter before reloading the pages
        val ctSide = (viewPagerWeakRef.get() as? PelvoRiaViewPager)?.adapter?.let {
            (it as? CoverViewerPagerAdapter)?.coverSide ?: CoverImage.CoverSide.FRONT
        } ?: CoverImage.CoverSide.FRONT
        (viewPagerWeakRef.get() as? PelvoRiaViewPager)?.adapter?.let {
            (it as? CoverViewerPagerAdapter)?.coverSide = when(ctSide) {
                // FRONT becomes BACK, and a second call returns it to FRONT.
                CoverImage.CoverSide.FRONT -> CoverImage.CoverSide.BACK
                CoverImage.CoverSide.BACK -> CoverImage.CoverSide.FRONT
            }
        }

        // current
        viewPagerWeakRef.get()?.currentItem?.let { ct ->
            val itemId = when {
                // There is no filter branch here, so the id always comes from itemIdsSource;
                // cursor sources are checked against their count before moving, while the list
                // source is indexed directly with ct.
                itemIdsSource == ItemIdsSource.SingleItemFromArguments -> itemIds?.get(ct)
                itemIdsSource == ItemIdsSource.RegularCollectionData -> {
                    if ((ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.count ?: 0) > ct) {
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.moveToPosition(ct)
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.MovieCollectionsData -> {
                    if ((ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.count ?: 0) > ct) {
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.moveToPosition(ct)
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.ListsData -> {
                    if ((ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.count ?: 0) > ct) {
                        ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.moveToPosition(ct)
                        ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                else -> null
            }
            // Views are looked up by id rather than by position, so a page is reloaded only if
            // instantiateItem registered it and it has not been collected.
            if (itemId != null) {
                viewsById[itemId]?.get()?.loadCover()
            }
        }

        // next
        viewPagerWeakRef.get()?.currentItem?.let { ct ->
            val itemId = when {
                itemIdsSource == ItemIdsSource.SingleItemFromArguments -> {
                    // The upper bound is checked before reading: with 5 ids and ct = 4, ct + 1 = 5
                    // is not below 5, so there is no next page and nothing is reloaded.
                    if ((itemIds?.size ?: 0) > ct + 1) {
                        itemIds?.get(ct + 1)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.RegularCollectionData -> {
                    // Same bound as the list case, using the cursor's row count, with 0 when the
                    // cursor is missing.
                    if ((ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.count ?: 0) > ct + 1) {
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.moveToPosition(ct + 1)
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.MovieCollectionsData -> {
                    if ((ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.count ?: 0) > ct + 1) {
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.moveToPosition(ct + 1)
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.ListsData -> {
                    if ((ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.count ?: 0) > ct + 1) {
                        ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.moveToPosition(ct + 1)
                        ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                else -> null
            }
            if (itemId != null) {
                viewsById[itemId]?.get()?.loadCover()
            }
        }

        // previous
        viewPagerWeakRef.get()?.currentItem?.let { ct ->
            val itemId = when {
                itemIdsSource == ItemIdsSource.SingleItemFromArguments -> {
                    // Only the lower bound is checked; at ct = 0 the previous id is null and
                    // nothing is reloaded.
                    if ((ct - 1) >= 0) {
                        itemIds?.get(ct - 1)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.RegularCollectionData -> {
                    // Cursor sources use the same ct - 1 >= 0 test before moving the cursor and
                    // reading column 0.
                    if ((ct - 1) >= 0) {
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.moveToPosition(ct - 1)
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.MovieCollectionsData -> {
                    if ((ct - 1) >= 0) {
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.moveToPosition(ct - 1)
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                itemIdsSource == ItemIdsSource.ListsData -> {
                    if ((ct - 1) >= 0) {
                        ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.moveToPosition(ct - 1)
                        ItemDatabase.instance.collectionSettings?.loadLists()!!.idCursor?.getString(0)
                    } else {
                        null
                    }
                }
                else -> null
            }
            // As for the current and next pages, a missing or collected view is skipped without
            // error.
            if (itemId != null) {
                viewsById[itemId]?.get()?.loadCover()
            }
        }
    }
}
