/*
 * Shows one media item's details as a page: a RecyclerView driven by ItemDetailsAdapter, a
 * backdrop image, and a configuring panel for adding fields or sections and resetting them to
 * defaults. onFinishInflate looks up the child views and registers a one-shot layout listener.
 * configure stores the item parameters, and the first layout pass uses them to start
 * ItemDetailsLoadTask. bindItem then installs a fresh adapter, layout manager and drag helper,
 * reveals the details and refreshes the backdrop holder. The reorder toggles share selectionState
 * and scroller with updateAddButton and the add dialog. recycle frees bitmaps, adapter resources
 * and the slideshow thread.
 */
package dk.alvelor.mymoviesforandroidcore.ui.itemdetails

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.database.DataFolders
import app.database.ListHelper
import details.DetailsCallbacks
import app.details.DetailsViewHolder
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.adapteritemviewholders.ItemCollectionViewRowItemViewHolder
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.Country
import app.movies.Disc2
import app.movies.ItemType
import app.movies.ConnectionType
import app.movies.Language
import app.movies.Movie
import app.movies.TitleListItem
import app.details.fields.DetailsLayoutSettings
import app.details.fields.SwipeCallback
import app.itemdetails.ItemDetailsAdapter
import app.itemdetails.ItemDetailsField
import app.itemdetails.ItemDetailsFragment
import app.itemdetails.DetailsSection as ItemDetailsSection
import app.itemdetails2.BackdropLoadTask
import app.itemdetails2.CoverLoadTask
import app.itemdetails2.ItemDetailsLoadTask
import settings.AppSettings
import app.task.CancelableThread
import app.task.ProgressListener
import app.ui.ThemeUtils
import java.io.File
import java.lang.ref.WeakReference

/**
 * Implements OnGlobalLayoutListener so the first details load waits until the view has been laid
 * out. Implements BackdropListener to receive the bitmap produced by BackdropLoadTask.
 */
class ItemDetailsPagerItemView(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs),
    ViewTreeObserver.OnGlobalLayoutListener,
    BackdropLoadTask.BackdropListener {

    /**
     * bindItem casts the RecyclerView adapter to this interface and wraps it in a SwipeCallback,
     * so drag and swipe gestures reach the adapter through these two calls.
     */
    interface ItemDetailsListener {
        fun onRowRemoved(position: Int)
        fun onRowMoved(fromPosition: Int, toPosition: Int)
    }

    var displayStyle = ItemCollectionViewRowItemViewHolder.CoverStyle.WALL

    /**
     * Starts at 40 and is overwritten by configure with the computed defaultCoverWidth.
     */
    var itemWidth: Int = 40

    private var posterRef: WeakReference<*>? = null

    private var interactionListenerRef: WeakReference<*>? = null

    /**
     * recycle asks this holder to release its adapter; getHolderRef hands the same reference back
     * out.
     */
    private var holderRef: WeakReference<ItemCollectionViewRowItemViewHolder?>? = null
    /**
     * refreshBackdrops notifies these callbacks through onItemLoaded each time an item is bound.
     */
    private var callbacksRef: WeakReference<DetailsCallbacks?>? = null
    private var item: MediaItem? = null
    /**
     * While this is non-null, startDetailsLoader will not start another CoverLoadTask;
     * setDetailsLoader can replace or clear it.
     */
    private var detailsLoader: CoverLoadTask? = null
    /**
     * Set by recycle so that a backdrop bitmap arriving late is recycled instead of being shown on
     * a page that is no longer in use.
     */
    private var recycled = false

    /**
     * Passed to the adapter, CoverLoadTask and every ItemDetailsLoadTask so that each of them
     * reads from the same source.
     */
    var itemDataSource: ConnectionType = ConnectionType.UNDEFINED

    private var buttonsPanel: LinearLayout? = null
    private var addButton: Button? = null
    private var resetButton: Button? = null
    private var hintView: TextView? = null
    private var loadingPlaceholder: LinearLayout? = null
    private var detailsContainer: LinearLayout? = null
    private var recyclerView: RecyclerView? = null

    private var backdropContainer: RelativeLayout? = null
    private var backdropImage: ImageView? = null
    /**
     * Holder for the backdrop, trailer button, owner and likes. Its presence gates both
     * startSlideshow and startDetailsLoader.
     */
    private var backdropViewRef: WeakReference<DetailsViewHolder?>? = null

    /**
     * canSwipeFirst is set while field reorder mode is on and canSwipeSecond while section reorder
     * mode is on; updateVisibility and updateAddButton read both flags.
     */
    private var selectionState: SwipeCallback? = null
    /**
     * ItemTouchHelper built around selectionState in bindItem; the toggles attach it to the
     * RecyclerView only while a mode is being turned on.
     */
    private var scroller: ItemTouchHelper? = null

    /**
     * Holds the value saved by configure or setCoverRotation and returned by
     * getSavedCoverRotation, which is separate from the adapter's live value returned by
     * getCoverRotation.
     */
    private var coverRotation: CoverImage.CoverSide? = null
    private var loaderRef: WeakReference<*>? = null
    /**
     * Defaults to -1 until configure sets it; it is passed unchanged to each new adapter.
     */
    private var focusedIndex: Int = -1
    private var headerRef: WeakReference<*>? = null
    /**
     * Held weakly so that the page does not keep its fragment alive. Only configure assigns it,
     * and every use tolerates a collected fragment except the cast in updateAddButton.
     */
    var fragmentRef: WeakReference<Fragment?>? = null
        private set
    private var itemCollectionType = ItemType.UNDEFINED
    private var itemCountry = Country.UNDEFINED
    private var itemLanguage = Language.UNDEFINED


    /**
     * A value of 0 enables the fall-down layout animation in bindItem; any value is also the
     * position scrolled to after binding.
     */
    private var initialPosition = 0
    private var showEmptyFields = false
    private var showEmptySections = false
    private var allowReordering = false
    private var allowEditing = false

    private var slideshowTask: CancelableThread? = null

    /**
     * loadAvatar, setItemCountry and setItemLanguage dereference this with !!, so configure must
     * run before any of them.
     */
    private var itemId: String? = null

    private var itemIdsSource = ItemDetailsFragment.ItemIdsSource.SingleItemFromArguments

    fun setPosterRef(ref: WeakReference<*>?) {
        posterRef = ref
    }

    fun setInteractionListenerRef(ref: WeakReference<*>?) {
        interactionListenerRef = ref
    }

    fun setLoaderRef(ref: WeakReference<*>?) {
        loaderRef = ref
    }

    fun setHeaderRef(ref: WeakReference<*>?) {
        headerRef = ref
    }

    fun setHolderRef(ref: WeakReference<ItemCollectionViewRowItemViewHolder?>?) {
        this.holderRef = ref
    }

    fun setDetailsLoader(loader: CoverLoadTask?) {
        detailsLoader = loader
    }

    fun setCallbacksRef(ref: WeakReference<DetailsCallbacks?>?) {
        callbacksRef = ref
    }

    fun setCoverRotation(rotation: CoverImage.CoverSide?) {
        coverRotation = rotation
    }

    fun setBackdropViewRef(ref: WeakReference<DetailsViewHolder?>?) {
        backdropViewRef = ref
    }

    /**
     * Starts only when a backdrop view is set, the item is a TitleListItem and no slideshow is
     * running. cancelSlideshow clears the task so a later call can start a new one.
     */
    fun startSlideshow(item: MediaItem?) {
        if (backdropViewRef != null && item is TitleListItem && slideshowTask == null) {
            // The completion listener runs runSlideshow with the thread as its progress listener.
            // runSlideshow casts the field item, not this parameter, so the bound item must also
            // be a TitleListItem.
            slideshowTask = CancelableThread(object : CancelableThread.CompletionListener {
                override fun onCompleted(task: ProgressListener) {
                    runSlideshow(task)
                }
            })
            slideshowTask!!.start()
        }
    }

    /**
     * Starts at most one CoverLoadTask, and only while a backdrop holder and an item exist. The
     * holder reference must still be alive, because get() is dereferenced with !!.
     */
    fun startDetailsLoader(item: MediaItem?) {
        if (backdropViewRef != null && item != null && detailsLoader == null) {
            detailsLoader = CoverLoadTask(WeakReference(this), WeakReference(backdropViewRef!!.get()!!), item,
                itemDataSource)
            // The task takes no parameters, and the thread pool lets it run alongside the backdrop
            // and details tasks.
            detailsLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
        }
    }

    /**
     * Lists the fields the adapter currently shows, or an empty list before an adapter is set.
     * showAddDialog removes these from the candidates so that visible fields are not offered
     * again.
     */
    fun getAddedFields(): ArrayList<ItemDetailsField> {
        val adapter = recyclerView?.adapter as? ItemDetailsAdapter
        return adapter?.getVisibleFields() ?: ArrayList()
    }

    /**
     * recycle calls this to stop the backdrop slideshow thread when the page is released.
     */
    fun cancelSlideshow() {
        if (slideshowTask != null) {
            slideshowTask!!.cancel()
            slideshowTask = null
        }
    }

    /**
     * Returns the adapter's fields grouped by section, or an empty map when no adapter is set.
     */
    fun getFieldMap(): HashMap<*,*> {
        val adapter = recyclerView?.adapter as? ItemDetailsAdapter

        return adapter?.groupFieldsBySection() ?: HashMap<Any, Any>()
    }

    /**
     * Enables the add button only while something is left to add in the active mode. If neither
     * reorder flag is set, nothing changes. selectionState is dereferenced with !!, so bindItem
     * must have created it before any call from updateVisibility or the dialogs.
     */
    fun updateAddButton() {
        // Returns before touching selectionState when the fragment has been collected.
        val fragment = fragmentRef?.get() ?: return
        val tsk = selectionState!!

        if (tsk.canSwipeFirst) {
            val adapter = recyclerView?.adapter as? ItemDetailsAdapter

            val currentItemType = adapter?.getDetailsItem()?.itemType ?: ItemType.UNDEFINED

            // itemCount is the number of fields that can be added: the default fields of every
            // expandable section for this item type. For example, expandable sections with 5 and 3
            // defaults give 8; with 6 fields visible the button is enabled, and with 8 it is
            // disabled.
            var itemCount = 0
            val sectionsByType =
                DetailsLayoutSettings.getSectionsByType()

            sectionsByType[currentItemType]?.let { sections ->
                for (section in sections) {
                    if (section.isExpandable()) {
                        itemCount += DetailsLayoutSettings.getDefaultFieldsForSection(
                            currentItemType,
                            section
                        ).size
                    }
                }
            }

            val fieldCount = adapter?.countVisibleFields() ?: 0

            if (fieldCount < itemCount) {
                addButton?.isEnabled = true
                addButton?.setTextColor(
                    ThemeUtils.getThemeColor(context, R.attr.text_1Color)
                )
            } else {
                addButton?.isEnabled = false
                addButton?.setTextColor(
                    context.resources.getColor(R.color.text_disabled)
                )
            }
        } else if (tsk.canSwipeSecond) {
            val adapter = recyclerView?.adapter as? ItemDetailsAdapter

            // In section mode the adapter's row count from getRows is compared with the number of
            // sections allowed for the item type. For example, 4 rows against 6 allowed sections
            // keep the button enabled.
            val m = adapter?.getRows()?.size ?: 0

            val currentItemType = adapter?.getDetailsItem()?.itemType ?: ItemType.UNDEFINED

            val allowedSectionList =
                DetailsLayoutSettings.getAllowedSections(currentItemType)
            val missingCount = allowedSectionList.size

            if (m < missingCount) {
                addButton?.isEnabled = true
                addButton?.setTextColor(
                    ThemeUtils.getThemeColor(context, R.attr.text_1Color)
                )
            } else {
                addButton?.isEnabled = false
                addButton?.setTextColor(
                    context.resources.getColor(R.color.text_disabled)
                )
            }
            // The options menu is refreshed only in section mode so that it reflects the new
            // state. The cast throws if the fragment is not an ItemDetailsFragment.
            val detailsFragment = fragment as ItemDetailsFragment
            detailsFragment.refreshOptionsMenu()
        }
    }

    /**
     * Returns the adapter's section types, or an empty list without an adapter. showAddDialog
     * subtracts these from the allowed sections, so only sections not yet present are offered.
     */
    fun getMissingRows(): ArrayList<ItemDetailsSection> {
        val adapter = recyclerView?.adapter as? ItemDetailsAdapter

        return adapter?.getSectionTypes() ?: ArrayList()
    }

    /**
     * Replaces whatever was shown before. It releases the old adapter, builds a new one from the
     * settings stored by configure, and rebuilds the layout manager and drag helper. It then
     * reveals the details, notifies the fragment, starts the backdrop load and updates the
     * backdrop holder. configure must therefore have run first.
     */
    fun bindItem(item: MediaItem) {
        this.item = item

        val oldAdapter = recyclerView?.adapter as? ItemDetailsAdapter

        // The old adapter releases its resources before it is replaced, so nothing it holds
        // outlives the swap.
        oldAdapter?.releaseResources()

        val newAdapter = ItemDetailsAdapter(
            WeakReference(this),
            item, focusedIndex, itemDataSource,
            showEmptyFields, showEmptySections,
            allowEditing, allowReordering,
            itemIdsSource
        )
        recyclerView?.adapter = newAdapter

        val layoutManager = ItemDetailsLayoutManager(context, newAdapter, 2)
        recyclerView?.layoutManager = layoutManager

        // A SwipeCallback is created only when the new adapter implements ItemDetailsListener.
        // Otherwise the callback from an earlier bind is kept, and on the first bind the !! on the
        // next line would throw.
        val recyclerViewSelection = recyclerView?.getAdapter() as? ItemDetailsListener

        if (recyclerViewSelection != null) {
            selectionState = SwipeCallback(recyclerViewSelection)
        }
        scroller = ItemTouchHelper(selectionState!!)

        // The animation plays only when the page opens at the top. A null value clears any
        // animation left over from an earlier bind, so a restored position does not animate.
        val animation = if (initialPosition == 0) {
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        } else {
            null
        }

        (recyclerView as? ViewGroup)?.setLayoutAnimation(animation)

        // The placeholder stays visible from inflation until the first bind, and then the details
        // container replaces it.
        loadingPlaceholder?.visibility = View.GONE
        detailsContainer?.visibility = View.VISIBLE
        recyclerView?.scrollToPosition(initialPosition)

        val query = item.idOnServer

        val detailsFragment = fragmentRef?.get() as? ItemDetailsFragment

        // onCurrentItemBound fires only when the item's server id equals the fragment's search
        // query; onItemBound fires on every bind.
        if (query == detailsFragment?.getSearchQuery()) {
            (fragmentRef?.get() as? ItemDetailsFragment)?.onCurrentItemBound()
        }
        (fragmentRef?.get() as? ItemDetailsFragment)?.onItemBound()

        // Episodes and title lists get no backdrop here; title lists get their backdrops from the
        // slideshow started by showItem.
        if (AppSettings.isBackdropsEnabled() && item.itemType != ItemType.TV_SERIES_EPISODE && item.itemType != ItemType.TITLE_LIST) {
            startBackdropLoader(item)
        }
        refreshBackdrops()
    }

    /**
     * Each call starts a new task, and its result comes back through onBackdropLoaded.
     */
    private fun startBackdropLoader(item: MediaItem) {
        val task = BackdropLoadTask(WeakReference(this), item)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
    }

    /**
     * Three cases: a null bitmap hides the container; a bitmap arriving after recycle is recycled
     * at once; otherwise the container is shown with the image.
     */
    override fun onBackdropLoaded(bitmap: Bitmap?) {
        if (bitmap != null) {
            if (recycled) {
                bitmap.recycle()
            } else {
                backdropContainer?.visibility = View.VISIBLE
                backdropImage?.setImageBitmap(bitmap)
            }
        } else {
            backdropContainer?.visibility = View.GONE
        }
    }

    /**
     * Each of the four toggles sets one flag on selectionState, attaches or detaches the drag
     * helper, switches the adapter's reorder mode and updates the panel. Disabling either mode
     * detaches the helper even if the other flag is still set.
     */
    fun onSelectionDisabled() {
        selectionState?.canSwipeFirst = false
        scroller?.attachToRecyclerView(null)
        val adapter = recyclerView?.adapter as? ItemDetailsAdapter
        adapter?.exitFieldReorder()
        updateVisibility()
    }

    fun onScrollDisabled() {
        selectionState?.canSwipeSecond = false
        scroller?.attachToRecyclerView(null)
        val adapter = recyclerView?.adapter as? ItemDetailsAdapter
        adapter?.exitSectionReorder()
        updateVisibility()
    }

    fun onSelectionEnabled() {
        selectionState?.canSwipeFirst = true
        scroller?.attachToRecyclerView(recyclerView)
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        adapter?.enterFieldReorder()
        updateVisibility()
    }

    fun onScrollEnabled() {
        selectionState?.canSwipeSecond = true
        scroller?.attachToRecyclerView(recyclerView)
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        adapter?.enterSectionReorder()
        updateVisibility()
    }

    /**
     * The buttons panel and hint are shown while either reorder flag is set. The add button is
     * re-evaluated in both branches so that its enabled state always follows the mode.
     */
    private fun updateVisibility() {
        val b = selectionState
        if (b?.canSwipeFirst ?: false ||
            b?.canSwipeSecond ?: false
        ) {
            buttonsPanel?.setVisibility(View.VISIBLE)
            hintView?.setVisibility(View.VISIBLE)
            updateAddButton()
        } else {
            buttonsPanel?.setVisibility(View.GONE)
            hintView?.setVisibility(View.GONE)
            updateAddButton()
        }
    }

    /**
     * Returns 0 when no ItemDetailsLayoutManager is installed.
     */
    val firstVisiblePosition: Int
        get() {
            val layoutManager = recyclerView?.getLayoutManager() as? ItemDetailsLayoutManager
            return layoutManager?.findFirstVisibleItemPosition() ?: 0
        }

    /**
     * Reads the adapter's current sort option and falls back to FRONT when no adapter is set.
     * getSavedCoverRotation returns the stored value instead.
     */
    fun getCoverRotation(): CoverImage.CoverSide {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getSortOption() ?: CoverImage.CoverSide.FRONT
    }

    val currentItem: MediaItem?
        get() = item

    fun getHolderRef(): WeakReference<ItemCollectionViewRowItemViewHolder?>? {
        return holderRef
    }

    fun getSavedCoverRotation(): CoverImage.CoverSide? {
        return coverRotation
    }

    /**
     * startSlideshow also requires the item to be a TitleListItem, so a TITLE_LIST item of any
     * other class starts nothing.
     */
    fun showItem(item: MediaItem) {
        // Title lists get a backdrop slideshow, every other item gets its details loaded
        if (item.itemType === ItemType.TITLE_LIST) {
            startSlideshow(item)
        } else {
            startDetailsLoader(item)
        }
    }

    /**
     * Stores every setting that bindItem, loadAvatar and onGlobalLayout read, so it has to run
     * before them. It also recomputes the shared column count and cover width in the companion
     * object, which affects every instance.
     */
    fun configure(fragmentWeakRef: WeakReference<Fragment?>, itemId: String, focusedIndex: Int, itemDataSource: ConnectionType, itemCollectionType: ItemType, itemCountry: Country, itemLanguage: Language, itemIdsSource: ItemDetailsFragment.ItemIdsSource, initialPosition: Int, showEmptyFields: Boolean, showEmptySections: Boolean, allowEditing: Boolean, allowReordering: Boolean, coverRotationPosition: CoverImage.CoverSide) {
        this.fragmentRef = fragmentWeakRef
        this.itemId = itemId
        this.focusedIndex = focusedIndex
        this.itemDataSource = itemDataSource
        this.itemCollectionType = itemCollectionType
        this.itemCountry = itemCountry
        this.itemLanguage = itemLanguage
        this.itemIdsSource = itemIdsSource
        this.initialPosition = initialPosition
        this.coverRotation = coverRotationPosition
        this.showEmptyFields = showEmptyFields
        this.showEmptySections = showEmptySections
        this.allowEditing = allowEditing
        this.allowReordering = allowReordering
        val columns = getColumnCount(context)
        columnCount = columns
        // Width rounded down to a multiple of the column count
        val cover_width = 40f / columns
        // For example, 3 columns give 40 / 3 = 13.33, which floors to 13, then 13 * 3 = 39. 0
        // columns give an infinite quotient whose Int conversion is multiplied by 0, so the width
        // becomes 0.
        defaultCoverWidth = Math.floor(cover_width.toDouble()).toFloat().toInt() * columnCount
        itemWidth = defaultCoverWidth
    }

    /**
     * Field add mode is taken from the adapter's state, not from selectionState, and is false when
     * no adapter is set.
     */
    fun isAddingFields(): Boolean {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getFieldReorderActive() ?: false
    }

    fun isAddingSections(): Boolean {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getSectionReorderActive() ?: false
    }

    /**
     * Each of these four predicates forwards to one adapter visibility getter and returns false
     * when no adapter is set.
     */
    fun isSortable(): Boolean {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getLentVisible() ?: false
    }

    fun isRemovable(): Boolean {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getPurchaseVisible() ?: false
    }

    fun isCollapsible(): Boolean {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getEstimatedValueVisible() ?: false
    }

    fun isMovable(): Boolean {
        val adapter = recyclerView?.getAdapter() as? ItemDetailsAdapter
        return adapter?.getPersonalSectionVisible() ?: false
    }

    /**
     * Starts a details load with small-avatar dimensions in pixels and false as the boolean
     * argument. onGlobalLayout calls this once after the first layout.
     */
    fun loadAvatar() {
        val finalThumbWidth = resources.getDimension(R.dimen.small_avatar_width)
        val finalThumbHeight = resources.getDimension(R.dimen.small_avatar_height)

        ItemDetailsLoadTask(
            WeakReference(
                this
            ), itemId!!, itemDataSource, itemCollectionType, itemCountry, itemLanguage, false, finalThumbWidth.toInt(), finalThumbHeight.toInt()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
    }

    /** The display name of the country the page's item is shown for. */
    fun itemCountryCode(): String = itemCountry.displayName

    /**
     * Stores the new country before building the task, so the reload reads it. The call passes
     * true where loadAvatar passes false, and each call starts a separate task.
     */
    fun setItemCountry(country: Country) {
        val finalThumbWidth = resources.getDimension(R.dimen.small_avatar_width)
        val finalThumbHeight = resources.getDimension(R.dimen.small_avatar_height)

        this.itemCountry = country

        ItemDetailsLoadTask(
            WeakReference(
                this
            ), itemId!!, itemDataSource, itemCollectionType, itemCountry, itemLanguage, true, finalThumbWidth.toInt(), finalThumbHeight.toInt()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
    }

    /**
     * Same as setItemCountry, but stores the new language before the reload.
     */
    fun setItemLanguage(language: Language) {
        val finalThumbWidth = resources.getDimension(R.dimen.small_avatar_width)
        val finalThumbHeight = resources.getDimension(R.dimen.small_avatar_height)

        this.itemLanguage = language

        ItemDetailsLoadTask(
            WeakReference(
                this
            ), itemId!!, itemDataSource, itemCollectionType, itemCountry, itemLanguage, true, finalThumbWidth.toInt(), finalThumbHeight.toInt()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls(0))
    }

    /**
     * Rebuilds the rows for whichever mode is active, then refreshes the whole list and the add
     * button. With neither mode active only the refresh happens. The fade transition is posted, so
     * it starts after this method has returned.
     */
    private fun onResetToDefaults() {
        recyclerView?.post {
            TransitionManager.beginDelayedTransition(recyclerView, TransitionSet().addTransition(Fade()))
        }

        val adapter = recyclerView?.adapter as? ItemDetailsAdapter

        if (isAddingFields()) {
            adapter?.rebuildRows()
        } else if (isAddingSections()) {
            adapter?.rebuildSectionRows()
        }

        (recyclerView?.adapter as? ItemDetailsAdapter)?.notifyDataSetChanged()

        updateAddButton()
    }

    /**
     * Supplies the rows of the add-field dialog. Each row is a Button whose tag is the field it
     * shows, and a click passes that button to the shared listener.
     */
    class MissingFieldAdapter(private val missingRows: ArrayList<ItemDetailsField>, private val onItemClickListener: View.OnClickListener) : BaseAdapter() {
        override fun getCount(): Int {
            return missingRows.size
        }

        override fun getItem(position: Int): Any {
            return missingRows[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(
            position: Int,
            view: View?,
            parent: ViewGroup
        ): View {

            var convertView = view

            if (convertView == null) {
                val inflater = parent.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView =
                    inflater.inflate(R.layout.dialog_add_missing_row_list_item, null)

                val button = convertView!!.findViewById<Button>(R.id.title)
                // The listener is attached only when a row is first inflated. The tag is reset on
                // every getView, so a reused row reports the field it currently shows.
                button.setOnClickListener(this.onItemClickListener)
            }

            val titleButton = convertView.findViewById<Button>(R.id.title)

            // The label is the section label followed by ": " and the field's display name.
            titleButton.setText(
                missingRows[position].getSection()
                    .getLabel(
                        parent.context,
                        parent.context.getString(R.string.details_country)
                    ) + ": " + missingRows[position]
                    .getDisplayName(parent.context)
            )

            val tagButton = convertView.findViewById<Button>(R.id.title)

            tagButton.setTag(missingRows[position])

            return convertView
        }
    }

    /**
     * Same row scheme as MissingFieldAdapter, but each row is tagged with a section and labelled
     * with the section label alone.
     */
    class MissingSectionAdapter(private val missingRows: ArrayList<ItemDetailsSection>, private val onItemClickListener: View.OnClickListener) : BaseAdapter() {
        override fun getCount(): Int {
            return missingRows.size
        }

        override fun getItem(position: Int): Any {
            return missingRows[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(
            position: Int,
            view: View?,
            parent: ViewGroup
        ): View {

            var convertView = view

            if (convertView == null) {
                val inflater = parent.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView =
                    inflater.inflate(R.layout.dialog_add_missing_row_list_item, null)

                val button = convertView!!.findViewById<Button>(R.id.title)
                button.setOnClickListener(this.onItemClickListener)
            }

            val titleButton = convertView.findViewById<Button>(R.id.title)

            titleButton.setText(
                missingRows[position]
                    .getLabel(
                        parent.context,
                        parent.context.getString(R.string.details_country)
                    )
            )

            val tagButton = convertView.findViewById<Button>(R.id.title)

            tagButton.setTag(missingRows[position])

            return convertView
        }
    }

    /**
     * Finds the child views once after inflation and wires the add and reset buttons. The layout
     * listener registered last starts the first load.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        buttonsPanel =
            findViewById<LinearLayout>(R.id.configuring_buttons_panel)
        addButton = findViewById<Button>(R.id.configuring_add)

        addButton?.setOnClickListener {
            showAddDialog()
        }

        resetButton = findViewById<Button>(R.id.configuring_reset_to_defaults)

        resetButton?.setOnClickListener {
            onResetToDefaults()
        }

        hintView = findViewById<TextView>(R.id.configuring_hint)

        backdropContainer = findViewById<RelativeLayout>(R.id.backdrop_container)
        backdropImage = findViewById<ImageView>(R.id.backdrop)

        recyclerView =
            findViewById<RecyclerView>(R.id.item_details_recycler_view)
        loadingPlaceholder =
            findViewById<LinearLayout>(R.id.loading_placeholder)
        detailsContainer = findViewById<LinearLayout>(R.id.details_container)

        detailsContainer?.getViewTreeObserver()?.addOnGlobalLayoutListener(this)
    }

    /**
     * The listener removes itself first, so this runs only once. A title list loads only when its
     * id matches the fragment's search query; other types always load. configure must precede the
     * first layout, since loadAvatar needs itemId.
     */
    override fun onGlobalLayout() {
        detailsContainer?.getViewTreeObserver()?.removeOnGlobalLayoutListener(this)

        if (itemCollectionType === ItemType.TITLE_LIST) {
            val collectionFragment = (fragmentRef?.get() as? ItemDetailsFragment)
            if (itemId == collectionFragment?.getSearchQuery()) {
                loadAvatar()
            }
        } else {
            loadAvatar()
        }
    }

    /**
     * Builds the add dialog for the active mode. The dialog is created before the list adapters,
     * so their click handlers can dismiss it. The inflated root must be a ListView. With neither
     * mode active, the dialog has no title and no list adapter.
     */
    private fun showAddDialog() {
        val inflater = LayoutInflater.from(context)

        val v = inflater.inflate(R.layout.dialog_add_configuring_list_item, null)

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(v)
        dialogBuilder.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                onCancelDialog(di, i)
            }
        })

        if (isAddingFields()) {
            dialogBuilder.setTitle(R.string.select_field_to_add)
        } else if (isAddingSections()) {
            dialogBuilder.setTitle(R.string.select_section_to_add)
        }

        val dialog = dialogBuilder.create()

        if (isAddingFields()) {
            val adapter = recyclerView?.adapter as ItemDetailsAdapter?

            val currentItemType = adapter?.getDetailsItem()?.itemType ?: ItemType.UNDEFINED

            val model: ArrayList<ItemDetailsField> = ArrayList()

            // The !! requires an entry for the item type in getSectionsByType.
            val countryDetailSections =
                (DetailsLayoutSettings.getSectionsByType())[currentItemType]!!

            for (s in countryDetailSections) {
                if (s.isExpandable()) {
                    model.addAll(
                        DetailsLayoutSettings.getDefaultFieldsForSection(
                            currentItemType,
                            s
                        )
                    )
                }
            }

            // Candidates are all default fields of expandable sections minus the fields already
            // visible, so each field is offered at most once.
            model.removeAll(getAddedFields())

            val missingFieldsList = v as ListView

            missingFieldsList.setAdapter(
                MissingFieldAdapter(
                    model,
                    View.OnClickListener { view -> onFieldSelected(dialog, view) })
            )
        }
        else if (isAddingSections()) {
            val adapter = recyclerView?.adapter as? ItemDetailsAdapter

            val currentItemType = adapter?.getDetailsItem()?.itemType ?: ItemType.UNDEFINED

            val allowedSectionList =
                DetailsLayoutSettings.getAllowedSections(currentItemType)

            // Sections already present in the adapter are removed, leaving only allowed sections
            // that can still be added.
            allowedSectionList.removeAll(getMissingRows())

            val missingFieldsList = v as ListView

            missingFieldsList.setAdapter(
                MissingSectionAdapter(
                    allowedSectionList,
                    View.OnClickListener { view -> onSectionSelected(dialog, view) })
            )
        }

        dialog.show()
    }

    /**
     * Inserts the field whose tag the tapped row carries. The list is notified and scrolled only
     * when the insertion point is above 0; 0, or no adapter, skips both. For example, a return
     * value of 5 notifies an insert at 5 and scrolls there.
     */
    private fun onFieldSelected(dialog: AlertDialog, v: View) {
        dialog.dismiss()

        val field = v.tag as ItemDetailsField

        val adapter = recyclerView?.adapter as? ItemDetailsAdapter

        val insertionPoint = adapter?.insertFieldRow(field) ?: 0

        if (insertionPoint > 0) {
            recyclerView?.getAdapter()?.notifyItemInserted(insertionPoint)
            recyclerView?.smoothScrollToPosition(insertionPoint)
        }

        updateAddButton()
    }

    /**
     * A new section can add several rows, so the whole list is refreshed instead of one inserted
     * row.
     */
    private fun onSectionSelected(dialog: AlertDialog, v: View) {
        dialog.dismiss()

        val section = v.tag as ItemDetailsSection

        val adapter = recyclerView?.adapter as? ItemDetailsAdapter

        adapter?.addSection(section)

        recyclerView?.getAdapter()?.notifyDataSetChanged()

        updateAddButton()
    }

    private fun onCancelDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Pushes the bound item to the backdrop holder, the trailer button and the callbacks. Title
     * lists also update the presenter, owner and likes. It dereferences item with !!, so it runs
     * only after bindItem has set it.
     */
    private fun refreshBackdrops() {
        if (backdropViewRef != null) {
            backdropViewRef!!.get()?.bindItem(item!!, null)
        }


        if (backdropViewRef != null) {
            backdropViewRef!!.get()?.bindTrailerButton(item!!)
        }

        if (callbacksRef != null) {
            callbacksRef!!.get()
                ?.onItemLoaded(item!!, WeakReference(fragmentRef?.get() as? ItemDetailsFragment))
        }

        if (item is TitleListItem) {
            val theItemDetailsFragment: ItemDetailsFragment? =
                fragmentRef?.get() as? ItemDetailsFragment

            if (theItemDetailsFragment != null) {
                val itemDetailsPresenter = theItemDetailsFragment.getPresenter()

                itemDetailsPresenter?.updateViewsForItem(item as TitleListItem, false)
            }

            if (backdropViewRef != null) {
                backdropViewRef!!.get()?.bindOwner(
                    (item as TitleListItem).cover,
                    (item as TitleListItem).sortKey
                )
            }

            if (backdropViewRef != null) {
                backdropViewRef!!.get()?.bindLikes((item as TitleListItem).likes)
            }
        }
    }

    /**
     * Cycles through the list's child movies, showing each available backdrop on the UI thread and
     * passing INTERVAL to task.onProgress between images. It runs until the task is cancelled, the
     * stop rule below fires, or the server or user name is empty.
     */
    private fun runSlideshow(task: ProgressListener) {
        val list = (item as TitleListItem)

        val INTERVAL = 6000L

        var currentMovieIndex = -1
        var moviesWithBackdrop = 0
        // When an initial backdrop id is set, that image is shown first, and the index and count
        // start at the matching movie so the cycle continues after it.
        if (!TextUtils.isEmpty(list.initialBackdropId)) {
            val folders = DataFolders
            val initialBackdrop =
             folders.loadBackdropBitmap(folders.getBackdropsFolder()
                    + File.separator + list.initialBackdropId + ".jpg")

            if (initialBackdrop != null) {
                fragmentRef?.get()
                    ?.activity?.runOnUiThread(Runnable({ backdropViewRef?.get()?.showBackdrop(initialBackdrop) }))
            }

            task.onProgress(INTERVAL)

            list.childMovies.forEachIndexed { index, movie ->
                if (movie.idOnServer == list.initialBackdropId) {
                    currentMovieIndex = index
                    moviesWithBackdrop = 1
                }
            }
        }

        var iterations = 0
        // For example, with 4 movies and the initial one at index 1 and no other files, indexes 2,
        // 3 and 0 are tried, and the fourth iteration stops. An empty list stops on the first
        // iteration, before any indexing.
        while (!task.isCanceled()) {
            currentMovieIndex++
            iterations++

            // Stop after a full pass when at most one movie had a backdrop to show
            if (iterations >= list.childMovies.size && moviesWithBackdrop <= 1) {
                break
            }

            if (currentMovieIndex >= list.childMovies.size) {
                currentMovieIndex = 0
            }

            val movie = list.childMovies[currentMovieIndex]

            // Movies known to have no backdrop are skipped. Undefined ones are skipped when
            // ensureBackdrop returns an empty id.
            if (movie.backdropState == Movie.BackdropState.NO_BACKDROP) {
                continue
            } else if (movie.backdropState === Movie.BackdropState.UNDEFINED &&
                TextUtils.isEmpty(ListHelper.ensureBackdrop(list, movie))
            ) {
                continue
            }

            val listso =
                DataFolders
                    .getBackdropsFolder() + File.separator + movie.idOnServer + ".jpg"

            val mfile = File(listso)
            // Only an existing file leads to a wait and a settings check; a missing file moves
            // straight on to the next movie.
            if (mfile.exists()) {
                val movieBackdrop =
                    DataFolders.loadBackdropBitmap(
                            listso
                    )

                if (movieBackdrop != null) {
                    moviesWithBackdrop++

                    fragmentRef?.get()
                        ?.activity?.runOnUiThread(Runnable({
                            backdropViewRef?.get()?.showBackdrop(movieBackdrop)
                        }))
                }

                task.onProgress(INTERVAL)

                val listServer = AppSettings.server
                val listUsername =
                    AppSettings.getUserName()

                if (TextUtils.isEmpty(listServer) || TextUtils.isEmpty(listUsername)) {
                    break
                }
            }
        }
    }

    /**
     * Frees the bitmap belonging to the item's class when it has not already been recycled. It
     * then marks the page recycled, releases both adapters and stops the slideshow. The flag makes
     * any later onBackdropLoaded discard its bitmap.
     */
    fun recycle() {
        if (item is Movie) {
            if ((item as Movie).backdrop != null && !(item as Movie).backdrop!!.isRecycled) {
                (item as Movie).backdrop?.recycle()
            }
        } else if (item is Disc2) {
            if ((item as Disc2).coverBitmap != null && !(item as Disc2).coverBitmap!!.isRecycled) {
                (item as Disc2).coverBitmap?.recycle()
            }
        } else if (item is TitleListItem) {
            if ((item as TitleListItem).cover != null && !(item as TitleListItem).cover!!.isRecycled) {
                (item as TitleListItem).cover?.recycle()
            }
        }

        recycled = true

        holderRef?.get()?.releaseAdapter()

        (recyclerView?.getAdapter() as? ItemDetailsAdapter)?.releaseResources()

        cancelSlideshow()
    }

    /**
     * Forwards the field to the adapter's removeRowsForField; nothing happens when no adapter is
     * set.
     */
    fun addDetailsField(itemDetailsField: ItemDetailsField) {
        val adapter = recyclerView?.adapter as? ItemDetailsAdapter

        adapter?.removeRowsForField(itemDetailsField)
    }

    /**
     * Shared by every instance; configure overwrites both values on each call.
     */
    companion object {
        var defaultCoverWidth: Int = 40
            private set

        var columnCount: Int = 3
            private set

        /**
         * Counts how many whole posters fit across the screen. The width in pixels is divided by
         * the poster dimension, which getDimension also returns in pixels. For example, 1080 / 300
         * = 3.6 gives 3 columns.
         */
        fun getColumnCount(context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            var dpWidth = metrics.widthPixels.toFloat()
            val poster_width = resources.getDimension(R.dimen.poster_thumb_image_width)
            val columns = Math.floor((dpWidth / poster_width).toDouble()).toFloat()
            return columns.toInt()
        }
    }
}
