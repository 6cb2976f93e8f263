/*
 * Shows a list of posters, one row each, with the poster number, global and user ratings,
 * language, a selection mark and a hint, and loads each row's thumbnail through DataToViewsLoader.
 * getView builds or reuses a row and tags its child views with the Poster so the click handlers
 * can pass it to the PosterActionListener; the row itself is tagged with its PosterItem. A row
 * whose PosterItem has no cached thumbnail is queued on the loader. The loader's formatData
 * callback decodes the bitmap into an ItemDataHolder, and renderView posts a main-thread step that
 * moves it onto the PosterItem and the image view. updatePosters copies fresh data into the
 * existing items, rewrites every row view still reachable through a weak reference, then notifies
 * the list.
 */
package ui.posters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import app.image.CoverImages
import app.image.DataToViewsLoader
import app.movies.Language
import app.movies.Poster
import app.util.LocalizedStrings
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class SelectPosterListAdapter: BaseAdapter, DataToViewsLoader.ViewBinder {
    /**
     * Carries one thumbnail request between formatData and applyThumbnail; onLoaded recycles and
     * drops a bitmap only if it is still held here, and applyThumbnail clears this field once it
     * hands the bitmap to the PosterItem.
     */
    class ItemDataHolder: DataToViewsLoader.DataHolder.LoadCallback {
        var item: PosterItem? = null
        var thumbnail: Bitmap? = null
        override fun onLoaded() {
            thumbnail?.let {
                if (it.isRecycled) {
                    return
                }
                it.recycle()
                thumbnail = null
            }
        }
    }

    /**
     * Keeps the decoded thumbnail for one poster, so getView can show it directly instead of
     * queueing another load while the field is non-null.
     */
    class PosterItem(val poster: Poster) {
        var thumbnail: Bitmap? = null
        fun recycle() {
            thumbnail?.let {
                if (it.isRecycled) { return }
                it.recycle()
                thumbnail = null
            }
        }
    }

    interface PosterActionListener {
        fun onReportIncorrectClicked(poster: Poster)
        fun onPosterLongClicked(poster: Poster)
        fun onThumbClicked(poster: Poster)
        fun onLanguageClicked(poster: Poster)
        fun onRatingClicked(poster: Poster)
    }

    private val items = ArrayList<PosterItem>()

    /**
     * getView appends one entry per call, reused row views included; weak references let views the
     * list drops be collected, and updatePosters skips those.
     */
    private val viewRefs = ArrayList<WeakReference<View>>()

    /**
     * When null, every click handler below does nothing beyond reading the view's tag.
     */
    private val listener: PosterActionListener?
    private val maxWidth: Int
    private val maxHeight: Int

    private var imageLoader: DataToViewsLoader? = null

    constructor(posters: ArrayList<Poster>, maxWidth: Int, maxHeight: Int, listener: PosterActionListener?) {
        this.listener = listener
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        posters.forEach {
            items.add(PosterItem(it))
        }
        // The adapter is the loader's ViewBinder, so the loader calls back into formatData and
        // renderView for each queued row.
        imageLoader = DataToViewsLoader(this)
        imageLoader?.pauseController()
    }

    /**
     * Every click handler expects getView to have set the clicked view's tag to a Poster; any
     * other tag makes the cast throw.
     */
    private fun onReportIncorrectClick(v: View) {
        val poster = v.tag as Poster
        listener?.onReportIncorrectClicked(poster)
    }

    /**
     * The user-rating container and the global-rating container both end up in onRatingClicked.
     */
    private fun onRatingContainerClick(v: View) {
        val poster = v.tag as Poster
        listener?.onRatingClicked(poster)
    }

    private fun onGlobalRatingClick(v: View) {
        val poster = v.tag as Poster
        listener?.onRatingClicked(poster)
    }

    /**
     * Returning true consumes the long press, so the thumbnail's ordinary click listener is not
     * also fired for it.
     */
    private fun onThumbLongClick(v: View): Boolean {
        val poster = v.tag as Poster
        listener?.onPosterLongClicked(poster)
        return true
    }

    private fun onThumbClick(v: View) {
        val poster = v.tag as Poster
        listener?.onThumbClicked(poster)
    }

    private fun onLanguageClick(v: View) {
        val poster = v.tag as Poster
        listener?.onLanguageClicked(poster)
    }

    /**
     * Linear scan over all items, run on each updateSelectionMark call.
     */
    private fun hasUserSelection(): Boolean {
        for (item in items) {
            if (item.poster.isUserSelected) {
                return true
            }
        }
        return false
    }

    /**
     * Decodes the poster's thumbFile into the holder rather than into a view, and returns null;
     * applyThumbnail later moves the bitmap to the PosterItem and the view.
     */
    override fun formatData(data: DataToViewsLoader.DataHolder, currentResult: String?): String? {
        val dataHolder = data.value as ItemDataHolder
        val thumb = dataHolder.item?.poster?.thumbFile.orEmpty()
        dataHolder.thumbnail = CoverImages.downloadBitmap(thumb, true, maxWidth, maxHeight)

        return null
    }

    /**
     * Moves the bitmap from the holder to the PosterItem, which now owns it, so
     * ItemDataHolder.onLoaded will not recycle it; the safe cast leaves the view untouched if
     * R.id.thumb is not an ImageView.
     */
    private fun applyThumbnail(dataContainer: DataToViewsLoader.DataHolder, viewsContainer: DataToViewsLoader.ViewsContainer) {
        val dataHolder = dataContainer.value as ItemDataHolder
        dataHolder.item?.thumbnail = dataHolder.thumbnail
        dataHolder.thumbnail = null

        val thumbView = viewsContainer.findView(R.id.thumb) as? ImageView
        thumbView?.setImageBitmap(dataHolder.item?.thumbnail)
    }

    override fun renderView(viewsContainer: DataToViewsLoader.ViewsContainer, dataContainer: DataToViewsLoader.DataHolder): String? {
        // View changes must run on the main thread, so the swap is posted to the main looper
        // instead of running where renderView was called.
        Handler(Looper.getMainLooper()).post {
            applyThumbnail(dataContainer, viewsContainer)
        }
        return null
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The id is only the position, so it does not follow a poster if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A user-selected poster gets the user mark; if no poster is user-selected, position 0 gets
     * the system mark; otherwise the mark is hidden. With three posters and none selected, row 0
     * shows the system mark and rows 1 and 2 hide theirs; once poster 2 is selected, row 2 shows
     * the user mark and row 0 hides.
     */
    private fun updateSelectionMark(view: ImageView, poster: Poster, position: Int) {
        if (poster.isUserSelected) {
            view.setImageResource(R.drawable.image_userselected)
            view.visibility = View.VISIBLE
        } else if (position == 0 && !hasUserSelection()) {
            view.setImageResource(R.drawable.image_systemselected)
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var result = convertView
        val reportIncorrectView: TextView
        val yourRatingContainerView: LinearLayout
        val globalRatingContainerView: LinearLayout
        val numberView: TextView?
        val globalRatingView: RatingBar
        val yourRatingView: RatingBar
        val thumbView: ImageView
        val languageValueView: TextView
        val languageContainerView: LinearLayout
        val selectionMarkView: ImageView
        val hintView: TextView

        // Listeners are attached only to newly inflated rows; reused rows keep theirs, and because
        // each handler reads the tag when clicked, re-tagging below is enough to retarget them.
        if (result == null) {
            result = LayoutInflater.from(parent?.context).inflate(R.layout.posters_list_item, parent, false)

            reportIncorrectView = result!!.findViewById(R.id.report_incorrect_button)
            yourRatingContainerView = result!!.findViewById(R.id.your_rating_container)
            globalRatingContainerView = result!!.findViewById(R.id.global_rating_container)
            // findViewById returns null if the layout has no poster_number view, which is why
            // numberView is nullable and checked below.
            numberView = result!!.findViewById(R.id.poster_number)
            globalRatingView = result!!.findViewById(R.id.global_rating)
            yourRatingView = result!!.findViewById(R.id.your_rating)
            thumbView = result!!.findViewById(R.id.thumb)
            languageValueView = result!!.findViewById(R.id.language_value)
            languageContainerView = result!!.findViewById(R.id.language_container)
            selectionMarkView = result!!.findViewById(R.id.mark)
            hintView = result!!.findViewById(R.id.hint)

            reportIncorrectView.setOnClickListener { onReportIncorrectClick(it) }
            yourRatingContainerView.setOnClickListener { onRatingContainerClick(it) }
            globalRatingContainerView.setOnClickListener { onGlobalRatingClick(it) }
            thumbView.setOnLongClickListener { onThumbLongClick(it) }
            thumbView.setOnClickListener { onThumbClick(it) }
            languageContainerView.setOnClickListener { onLanguageClick(it) }
        } else {
            reportIncorrectView = result!!.findViewById(R.id.report_incorrect_button)
            yourRatingContainerView = result!!.findViewById(R.id.your_rating_container)
            globalRatingContainerView = result!!.findViewById(R.id.global_rating_container)
            numberView = result!!.findViewById(R.id.poster_number)
            globalRatingView = result!!.findViewById(R.id.global_rating)
            yourRatingView = result!!.findViewById(R.id.your_rating)
            thumbView = result!!.findViewById(R.id.thumb)
            languageValueView = result!!.findViewById(R.id.language_value)
            languageContainerView = result!!.findViewById(R.id.language_container)
            selectionMarkView = result!!.findViewById(R.id.mark)
            hintView = result!!.findViewById(R.id.hint)
        }

        val item = items[position]

        reportIncorrectView.tag = item.poster
        yourRatingContainerView.tag = item.poster
        globalRatingContainerView.tag = item.poster
        globalRatingView.tag = item.poster
        yourRatingView.tag = item.poster
        thumbView.tag = item.poster
        languageValueView.tag = item.poster
        languageContainerView.tag = item.poster
        selectionMarkView.tag = item.poster
        hintView.tag = item.poster
        // The row is tagged with its PosterItem, not the Poster; updatePosters reads this tag
        // back.
        result.tag = item

        if (numberView != null) {
            // Without a parent context, the format comes from LocalizedStrings instead of
            // resources.
            val templatePosterNumber = parent?.context?.getString(R.string.poster_no) ?: LocalizedStrings.instance.posterNumberFormat
            val number = item.poster.number
            val numberText = String.format(templatePosterNumber, number)
            numberView.text = numberText
        }

        // Ratings are halved for display: a stored rating of 7 shows as 3.5 on the bar.
        globalRatingView.rating = item.poster.rating / 2.0f
        yourRatingView.rating = item.poster.userRating / 2.0f
        hintView.setText(if (item.poster.isUserSelected) R.string.poster_deselect_hint else R.string.poster_select_hint)
        languageValueView.text = Language.getDisplayName(result.context, item.poster.language)

        // No cached thumbnail yet: queue an asynchronous load for this row's image view
        if (item.thumbnail == null) {
            val container = DataToViewsLoader.ViewsContainer()
            container.addView(thumbView)
            val dataHolder = ItemDataHolder()
            dataHolder.item = item
            imageLoader?.enqueueData(dataHolder, container)
            // Clears the image so a reused row does not show the previous poster's thumbnail while
            // the new one loads.
            thumbView.setImageBitmap(null)
        } else {
            thumbView.setImageBitmap(item.thumbnail)
        }

        viewRefs.add(WeakReference(result))
        updateSelectionMark(selectionMarkView, item.poster, position)

        return result
    }

    /**
     * Frees every cached bitmap and nulls it, so the next getView for each row queues a fresh
     * load.
     */
    fun recycleThumbnails() {
        items.forEach {
            it.recycle()
        }
    }

    /**
     * Matches posters by id and copies new values into the existing Poster objects, so the Poster
     * and PosterItem tags already on views stay valid; items with no match keep their data, and
     * unmatched new posters are ignored.
     */
    fun updatePosters(newPosters: ArrayList<Poster>) {
        for (item in items) {
            for (poster in newPosters) {
                if (poster.id == item.poster.id) {
                    item.poster.copyFrom(poster)
                    break
                }
            }
        }

        for (viewRef in this.viewRefs) {
            // Views already collected are skipped.
            val view = viewRef.get() ?: continue

            val item = view.tag as PosterItem
            val globalRatingView = view.findViewById<RatingBar>(R.id.global_rating)
            val yourRatingView = view.findViewById<RatingBar>(R.id.your_rating)
            val languageValueView = view.findViewById<TextView>(R.id.language_value)
            val selectionMarkView = view.findViewById<ImageView>(R.id.mark)
            val hintView = view.findViewById<TextView>(R.id.hint)

            yourRatingView.rating = item.poster.userRating / 2.0f
            globalRatingView.rating = item.poster.rating / 2.0f
            languageValueView.text = Language.getDisplayName(globalRatingView.context, item.poster.language)
            hintView.setText(if (item.poster.isUserSelected) R.string.poster_deselect_hint else R.string.poster_select_hint)

            // indexOf recovers the row's position, which the system-mark rule for position 0
            // needs.
            updateSelectionMark(selectionMarkView, item.poster, items.indexOf(item))
        }

        // Makes the list rebind its rows through getView, on top of the direct updates above.
        notifyDataSetChanged()
    }
}
