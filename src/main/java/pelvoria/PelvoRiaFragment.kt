/*
 * Shows item covers, or a single image file, in a swipeable pager with a flip action in the
 * options menu. onCreate reads the argument Bundle into fields, and onCreateView then uses those
 * fields to build the pager adapter and pick the start page. Each page change looks up the
 * selected item's id through a collection id cursor and stores it, and getResultBundle hands that
 * id back. The flip menu item is created in onPrepareOptionsMenu, and updateMenuForCurrentCover
 * then sets its visibility and titles. The toolbar is hidden while the fragment is resumed and
 * shown again on pause.
 */
package pelvoria

import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.database.ItemDatabase
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.CoverImage.CoverSide
import app.movies.CoverImage.CoverSize
import app.movies.ListVisibility
import app.movies.ItemType
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaViewPager
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.SettingKey
import java.lang.ref.WeakReference

class PelvoRiaFragment : ScreenFragment() {

    /**
     * Each constant's name is used as a Bundle key in readArguments. If ImageFilePath is present,
     * the fragment runs in file mode and every other key is ignored.
     */
    enum class ArgumentKey {
        ImageFilePath,
        ItemIdOnServer,
        ItemCursorPosition,
        CoverType,
        CoverSide,
        ItemType,
        ItemIdsSource,
        IsPosterForShowMoviePosterShowing
    }

    /**
     * Each constant's name is used as a key in the Bundle built by getResultBundle.
     */
    enum class StateKey {
        CurrentItemId,
        CurrentItemCursorPosition
    }

    /**
     * Stays null until onPrepareOptionsMenu runs, and in file mode, so every use of it is
     * null-safe.
     */
    private var flipMenuItem: MenuItem? = null
    private var imageFilePath: String? = null
    private var isPosterForShowMoviePosterShowing: Boolean = false
    /**
     * Filled with Bundle.getInt, which gives 0 when the key is absent, so it is not null once
     * arguments have been read in item mode.
     */
    private var itemCursorPosition: Int? = null
    private var itemIdOnServer: String? = null
    /**
     * Starts as itemIdOnServer in readArguments and is replaced in onPageSelected when the cursor
     * has a row for the selected page.
     */
    private var currentItemId: String? = null
    private var currentItemCursorPosition: Int? = null
    private var coversViewPager: PelvoRiaViewPager? = null

    private var itemType = ItemType.UNDEFINED
    private var coverType = CoverImage.CoverSize.UNDEFINED
    private var coverSide = CoverImage.CoverSide.FRONT
    /**
     * Stays SingleItemFromArguments in file mode, and readArguments falls back to it when no
     * cursor position can be found.
     */
    private var itemIdsSource = ItemIdsSource.SingleItemFromArguments

    /**
     * Chooses which collectionSettings loader supplies the id cursor and the items for each pager
     * page.
     */
    enum class ItemIdsSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        ListsData
    }

    override fun getTitleResId(): Int = R.string.empty_string

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.COVER_VIEWER

    /**
     * currentItemCursorPosition is only set in onPageSelected, so the position is 0 if no page
     * change has happened.
     */
    override fun getResultBundle(): Bundle = Bundle().apply {
            putString(StateKey.CurrentItemId.name, currentItemId)
            putInt(StateKey.CurrentItemCursorPosition.name, currentItemCursorPosition ?: 0)
        }

    private fun setupViewPager(view: View) {
        coversViewPager = view.findViewById<PelvoRiaViewPager>(R.id.covers_view_pager)
        coversViewPager!!.apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    // The cursor is fetched again on every selection. For SingleItemFromArguments
                    // there is no cursor, so the current id and position stay as they are.
                    val cursor: Cursor? =
                            when (itemIdsSource) {
                                ItemIdsSource.RegularCollectionData -> ItemDatabase.collectionSettings?.loadRegularCollection()?.idCursor
                                ItemIdsSource.MovieCollectionsData -> ItemDatabase.collectionSettings?.loadMovieCollections()?.idCursor
                                ItemIdsSource.ListsData -> ItemDatabase.collectionSettings?.loadLists()?.idCursor
                                else -> {
                                    null
                                }
                            }
                    // This guards the row lookup: with a count of 5, position 5 is skipped and
                    // position 4 reads row 4. Column 0 is read as the item id.
                    if (cursor != null && cursor.count > position) {
                        cursor.moveToPosition(position)
                        currentItemId = cursor.getString(0)
                        currentItemCursorPosition = position
                    }

                    // Runs even when the cursor lookup was skipped, so the menu always tracks the
                    // visible page.
                    updateMenuForCurrentCover()
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            // The adapter gets weak references to this fragment and to the pager. The id list is
            // non-empty only for a single item without a file path, for example an empty path and
            // an itemIdOnServer of "abc" give ["abc"].
            adapter = CoverViewerPagerAdapter(
                    WeakReference(this@PelvoRiaFragment),
                    WeakReference(this),
                    imageFilePath,
                    when (itemIdsSource) {
                        ItemIdsSource.RegularCollectionData -> arrayListOf()
                        ItemIdsSource.MovieCollectionsData -> arrayListOf()
                        ItemIdsSource.ListsData -> arrayListOf()
                        ItemIdsSource.SingleItemFromArguments -> if (TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(itemIdOnServer)) arrayListOf(itemIdOnServer!!) else arrayListOf()
                    },
                    itemType,
                    itemIdOnServer,
                    itemCursorPosition ?: 0,
                    itemIdsSource,
                    coverSide,
                    coverType,
                    isPosterForShowMoviePosterShowing
            )
        }

        // Configure start position.
        val position: Int = when (itemIdsSource) {
            // The collection sources open at the cursor position passed in, and a single item
            // opens at page 0.
            ItemIdsSource.RegularCollectionData -> itemCursorPosition ?: 0
            ItemIdsSource.MovieCollectionsData -> itemCursorPosition ?: 0
            ItemIdsSource.ListsData -> itemCursorPosition ?: 0

            else -> {
                0
            }
        }

        // This is set after the adapter is assigned, so the page index refers to that adapter's
        // pages.
        coversViewPager!!.currentItem = position
        coversViewPager!!.pagingEnabled = true
    }

    /**
     * Returns true so the click counts as handled.
     */
    private fun onFlipMenuItemClick(menuItem: MenuItem): Boolean {
        flipCover()

        return true
    }

    /**
     * In item mode, the ItemIdsSource, CoverType, CoverSide and ItemType keys must be present,
     * because the non-null casts throw on a missing value.
     */
    private fun readArguments() {
        arguments?.run {
            if (containsKey(ArgumentKey.ImageFilePath.name)) {
                imageFilePath = getString(ArgumentKey.ImageFilePath.name)
            } else {
                itemIdOnServer = getString(ArgumentKey.ItemIdOnServer.name)
                itemCursorPosition = getInt(ArgumentKey.ItemCursorPosition.name)
                itemIdsSource = getSerializable(ArgumentKey.ItemIdsSource.name) as ItemIdsSource
                coverType = getSerializable(ArgumentKey.CoverType.name) as CoverSize
                coverSide = getSerializable(ArgumentKey.CoverSide.name) as CoverSide
                itemType = getSerializable(ArgumentKey.ItemType.name) as ItemType

                if (containsKey(ArgumentKey.IsPosterForShowMoviePosterShowing.name)) {
                    isPosterForShowMoviePosterShowing = getBoolean(ArgumentKey.IsPosterForShowMoviePosterShowing.name)
                }

                currentItemId = itemIdOnServer
                // This value is used only for the -1 test below, and itemCursorPosition itself is
                // left unchanged. In discover-list mode it becomes the index of the movie with a
                // matching idOnServer, or -1 if there is no match or no movie list.
                val itemCursorPositionValue = when (itemIdsSource) {
                    ItemIdsSource.RegularCollectionData -> itemCursorPosition
                    ItemIdsSource.MovieCollectionsData -> itemCursorPosition
                    ItemIdsSource.ListsData -> {
                        // The displayed list type comes from preferences and defaults to
                        // DISCOVER_LISTS when preferences are null or the key is unset.
                        if (ListVisibility.valueOf(AppSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name) == ListVisibility.DISCOVER_LISTS) {
                            val listState = ItemDatabase.collectionSettings
                            listState?.movies?.let {
                                it.indexOfFirst { movie -> movie.idOnServer == itemIdOnServer }
                            } ?: -1
                        } else {
                            itemCursorPosition
                        }
                    }
                    else -> -1
                }

                if (itemCursorPositionValue == -1) {
                    // If the item cursor position is unknown, just show the single cover.
                    itemIdsSource = ItemIdsSource.SingleItemFromArguments
                }
            }
        }
    }

    /**
     * Returns null before setupViewPager runs, or when the pager holds an adapter of another type.
     */
    private val currentPagerAdapter: CoverViewerPagerAdapter?
        get() = coversViewPager?.adapter as? CoverViewerPagerAdapter

    private fun flipCover() {
        currentPagerAdapter?.refreshAdjacentPages()
    }

    /**
     * Picks the title pair from the adapter's cover side, treating a missing adapter as FRONT. For
     * a front-side disc, the menu reads "show back cover" and the bar reads "front cover".
     */
    private fun applyCoverTitles(
            menuFrontId: Int,
            barFrontId: Int,
            menuBackId: Int,
            barBackId: Int
    ) {
        when (currentPagerAdapter?.coverSide ?: CoverSide.FRONT) {
            CoverSide.FRONT -> {
                // Switch to back.
                flipMenuItem?.setTitle(menuFrontId)

                (activity as? MainBaseActivity)?.supportActionBar?.setTitle(barFrontId)
            }

            CoverSide.BACK -> {
                // Switch to front.
                flipMenuItem?.setTitle(menuBackId)

                (activity as? MainBaseActivity)?.supportActionBar?.setTitle(barBackId)
            }
        }
    }

    /**
     * Called from onPageSelected and can be called from outside. It resolves the item at the
     * current page index with the same loader that onPageSelected uses, then finds that item's
     * view in the adapter's viewsById map.
     */
    fun updateMenuForCurrentCover() {
        // Nothing to update when an image file is shown.
        if (!TextUtils.isEmpty(imageFilePath)) {
            return
        }

        // Get current page index.
        val viewPager: PelvoRiaViewPager = coversViewPager ?: return
        val currentPageIndex = viewPager.currentItem

        // Get current item ID.
        val itemIdsSource = itemIdsSource

        var item: MediaItem? = null

        when (itemIdsSource) {
            ItemIdsSource.RegularCollectionData -> {
                item = ItemDatabase.collectionSettings?.loadRegularCollection()?.getItem(currentPageIndex)
            }
            ItemIdsSource.MovieCollectionsData -> {
                item = ItemDatabase.collectionSettings?.loadMovieCollections()?.getItem(currentPageIndex)
            }
            ItemIdsSource.ListsData -> {
                item = ItemDatabase.collectionSettings?.loadLists()?.getItem(currentPageIndex)
            }
            else -> {}
        }
        val itemId = item?.idOnServer.orEmpty()

        // Get current cover view.
        val availableViews = currentPagerAdapter?.viewsById
        val itemView: PelvoRiaPagerItemView? = when (itemIdsSource) {
            // In single-item mode there is no item to key on, so the first stored view is taken.
            ItemIdsSource.SingleItemFromArguments -> availableViews?.values?.firstOrNull()?.get()
            else -> availableViews?.get(itemId)?.get()
        }

        // When no matching view exists yet, the menu item and bar title are left unchanged.
        if (itemView != null) {
            // Show flip menu called in case of zoomed state.
            flipMenuItem?.isVisible = itemView.isZoomed

            // Do not change actionbar title and menu item title if not zoomed.
            if (!itemView.isZoomed) {
                return
            }

            // Update menu.
            when (itemView.itemType) {
                // A disc shown from the regular collection with the poster flag set uses the
                // poster and backdrop titles instead of the front and back cover titles.
                ItemType.DISC -> {
                    if (isPosterForShowMoviePosterShowing && itemIdsSource == ItemIdsSource.RegularCollectionData) {
                        applyCoverTitles(
                                R.string.show_backdrop,
                                R.string.poster,
                                R.string.show_poster,
                                R.string.backdrop
                        )
                    } else {
                        applyCoverTitles(
                                R.string.show_back_cover,
                                R.string.front_cover,
                                R.string.show_front_cover,
                                R.string.back_cover
                        )
                    }
                }
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES ->
                    // Update menu and action bar.
                    applyCoverTitles(
                            R.string.show_backdrop,
                            R.string.poster,
                            R.string.show_poster,
                            R.string.backdrop
                    )
                else -> {
                    TODO("Not implemented for " + itemView.itemType)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setHasOptionsMenu lets onPrepareOptionsMenu run. readArguments runs here, before
        // onCreateView, so setupViewPager sees the argument fields.
        setHasOptionsMenu(true)

        // Read arguments.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.cover_viewer_fragment, container, false)

        setupViewPager(view)

        return view
    }

    /**
     * Restores the toolbar that onResume hid.
     */
    override fun onPause() {
        super.onPause()

        (activity as? MainBaseActivity)?.showToolbarWithLayout()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // A detached fragment leaves the menu untouched.
        if (activity == null)
            return

        // Clearing first drops existing items, so each call adds exactly one flip item.
        menu.clear()

        // No flip menu when an image file is shown.
        if (!TextUtils.isEmpty(imageFilePath)) {
            return
        }

        // The item reuses the action_bar_btn_done id and starts with the show-back-cover title.
        flipMenuItem = menu
                .add(0, R.id.action_bar_btn_done, 0, getString(R.string.show_back_cover))
                .setOnMenuItemClickListener { menuItem ->
                    onFlipMenuItemClick(menuItem)
                }
        flipMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Stays hidden until updateMenuForCurrentCover finds a zoomed cover view.
        flipMenuItem!!.isVisible = false
    }

    /**
     * The toolbar is hidden for as long as the viewer is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        (activity as? MainBaseActivity)?.hideToolbar()
    }
}
