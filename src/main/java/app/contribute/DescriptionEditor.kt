/*
 * Edits a title's description for contribution, with one layout per item type. bindViews inflates
 * nothing itself: it chooses initDiscView or initMovieView, and those fill the view fields. For a
 * disc, the description is shown beside a zoomable cover image decoded from imagePath. For a
 * movie, the description is paired with a metadata source picked from a popup list, which
 * SourceAdapter renders from sourceList and sourceMap. Each text or source change re-evaluates
 * whether the fragment's menu title is tinted, and toData reads the same fields back into a
 * MissingDataItem.
 */
package app.contribute

import app.movies.ContributionField
import android.content.Context
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R
import app.movies.ItemField
import app.movies.ItemType
import app.movies.MetadataSource
import app.ui.ThemeUtils
import app.image.CoverImages
import app.popup.PopupMenuView
import app.popup.ZoomImageView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import java.lang.ref.WeakReference

class DescriptionEditor(context: Context, private val itemType:ItemType, private val imagePath:String?, fragmentWeakRef: WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.DESCRIPTION) {

    private var descriptionField:EditText? = null
    private var sourceField:TextView? = null
    private var sourceDialog:PopupMenuView? = null
    /**
     * Localized source names in enum order, skipping UNDEFINED; it is filled by loadSourceNames
     * and backs SourceAdapter.
     */
    private var sourceList:ArrayList<String>? = null
    /**
     * Maps each localized source name to its MetadataSource label; the chosen label is what
     * sourceField keeps in its tag.
     */
    private var sourceMap: HashMap<String, String>? = null
    private var imageView: ZoomImageView? = null

    /**
     * Builds the source popup and sizes its width to the longest name by character count, so every
     * entry fits on one line. Because the test is strictly greater, the first of equally long
     * names wins. loadSourceNames must run first, since the adapter and the width both read
     * sourceList.
     */
    private fun setupSourceDialog() {
        sourceList = loadSourceNames()
        var maxItem = ""
        for (item in sourceList!!) {
            if(item.length > maxItem.length) {
                maxItem = item
            }
        }

        sourceDialog = PopupMenuView(context)
        val contentView = sourceDialog!!.inflateContent(R.layout.drop_down_menu_create_title_common, null) as LinearLayout
        val itemsList = contentView.findViewById<View>(R.id.items_list) as ListView
        itemsList.adapter = SourceAdapter()
        sourceDialog!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        sourceDialog!!.setPopupWidth(measureItemWidth(maxItem))
    }

    private fun initDiscView(view:View) {
        descriptionField = view.findViewById(R.id.description_value)
        descriptionField!!.addTextChangedListener(object:TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // The watcher is registered before imageView is created further down, so any text
                // change before then is ignored.
                if(imageView == null) {
                    return
                }
                // An empty description marks the image as not laid out and clears the tint; any
                // text sets both.
                if(text.isEmpty()) {
                    imageView!!.setLaidOut(false)
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    imageView!!.setLaidOut(true)
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                }
            }
        })

        val imageContainer = view.findViewById<View>(R.id.image_container) as RelativeLayout
        imageView = ZoomImageView(context)
        val bitmap = BitmapFactory.decodeFile(this.imagePath)
        imageView!!.setImageBitmap(bitmap)
        // Allows zooming up to ten times the fitted size.
        imageView!!.setMaxScale(10f)
        val layoutParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        imageView!!.layoutParams = layoutParam

        imageContainer.addView(imageView)
    }

    /**
     * setupSourceDialog runs before the watcher and the click listener, both of which rely on
     * sourceDialog and sourceMap existing.
     */
    private fun initMovieView(view: View) {
        descriptionField = view.findViewById(R.id.description_value)
        sourceField  = view.findViewById(R.id.description_source_value)

        setupSourceDialog()

        // add text watcher to update the menu title tint
        descriptionField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {

                val title = text.toString()
                // The tag holds the chosen source's label and is null until a source is picked, so
                // the tint stays off until both the description and the source are set.
                val source = sourceField?.tag as? String
                val bothNonEmpty = bothNonEmpty(title, source)
                (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(bothNonEmpty)
            }
        })

        // add click listener to open source list dialog
        view.findViewById<LinearLayout>(R.id.description_source).setOnClickListener {
            sourceDialog!!.showAtLocation(Gravity.CENTER, 0, 0)
        }
        descriptionField?.requestFocus()

    }

    /**
     * Measures a throwaway drop-down row holding the label with no size limit, then adds the left
     * padding dimension twice for both sides. For example, a 200 px text with 16 px padding gives
     * 232; the float sum is truncated to Int.
     */
    private fun measureItemWidth(label: String): Int {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.drop_down_menu_text_item, null, false)
        val item = itemView as TextView
        item.text = label
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val paddings = resources.getDimension(R.dimen.drop_down_menu_item_left_padding) * 2
        val width = item.measuredWidth + paddings
        return width.toInt()
    }

    private fun bothNonEmpty(text1:String?, text2:String?):Boolean {
        return !TextUtils.isEmpty(text1) && !TextUtils.isEmpty(text2)
    }

    /**
     * The field shows the localized name while its tag stores the matching label from sourceMap,
     * which toData and the adapter's highlight compare against.
     */
    private fun setSource(source:String) {
        sourceField!!.text = source
        sourceField!!.tag = sourceMap!![source]

        val desc = descriptionField!!.text.toString()

        // The source name is always non-empty here, so the tint in effect follows whether the
        // description has text.
        if(bothNonEmpty(desc, source)) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }

    }

    /**
     * Also rebuilds sourceMap as a side effect. If two sources share a localized name, the later
     * one overwrites the map entry while the list keeps both.
     */
    private fun loadSourceNames(): ArrayList<String> {
        val list = ArrayList<String>()
        sourceMap = HashMap()
        val values = MetadataSource.values()
        for (value in values) {
            if(value != MetadataSource.UNDEFINED) {
                val sourceName = context.getString(value.nameResId)
                sourceMap!![sourceName] = value.label
                try {
                    list.add(context.getString(value.nameResId))
                } catch (ex: Exception) {
                    list.add(value.label)
                }
            }
        }
        return list
    }

    /**
     * Renders sourceList as rows, highlighting the row whose label matches the current selection
     * in sourceField's tag.
     */
    private inner class SourceAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return sourceList!!.size
        }

        override fun getItem(position: Int): Any {
            return sourceList!![position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val itemView:View
            val label:TextView
            // The click listener is attached only when a row is first inflated; recycled rows keep
            // it, and since the tag is reset below for each position, the click always reads the
            // name now shown.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false)
                (view as TextView).setOnClickListener {
                    val source = it.tag as String
                    setSource(source)
                    sourceDialog!!.dismiss()
                }
                itemView = view
                label = view
            } else {
                itemView = convertView
                label = itemView as TextView
            }

            val source = sourceList!![position]
            label.text = source
            label.tag = source

            // Compares labels rather than display names, because sourceField stores the label.
            if(sourceMap!![source] == sourceField?.tag as? String) {
                label.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor))
            } else {
                label.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }

            return itemView
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows report themselves disabled to the ListView, so picking is handled only by each
         * row's own click listener.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }
    }

    /**
     * For a disc, only the description is stored, in coverPath. For a movie, the source label also
     * goes into backCoverPath; the non-null String cast needs a source to have been picked first.
     */
    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        when (itemType) {
            ItemType.DISC -> {
                data.coverPath = descriptionField!!.text.toString()
            }
            ItemType.MOVIE -> {
                data.coverPath = descriptionField!!.text.toString()
                data.backCoverPath = sourceField!!.tag as String
            }
            else -> {
                TODO("EditMissingDescriptionView.getContributionData() not implemented for $missingDataField and $itemType")
            }
        }
        return data
    }

    override fun getLayoutRes(): Int =
        when (itemType) {
            ItemType.DISC -> R.layout.contribute_disc_description
            ItemType.MOVIE -> R.layout.contribute_movie_description
            else -> {
                TODO("EditMissingDescriptionView.layoutResId not implemented for $itemType")
            }
        }

    override fun bindViews(editorView: View) {
        when (itemType) {
            ItemType.DISC -> {
                initDiscView(editorView)
            }
            ItemType.MOVIE -> {
                initMovieView(editorView)
            }
            else -> {
                TODO("EditMissingDescriptionView.initViews not implemented for $itemType")
            }
        }
    }

    /**
     * Recycles the zoom image's bitmap after the base class releases its own images.
     */
    override fun releaseImages() {
        super.releaseImages()
        CoverImages.recycleImage(imageView)
    }


}
