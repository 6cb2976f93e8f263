/*
 * Lets the user pick exactly one video format and, when show4k is set, mark it as mastered in 4K.
 * bindViews builds a VideoFormatAdapter from every VideoFormat label except UNDEFINED, all
 * unchecked, and hides the 4K checkbox and its separator when show4k is false. Row clicks go
 * through the adapter's listener, which keeps a single row checked and tints the hosting
 * fragment's menu title. toData then reads the checked row and the checkbox, and since it
 * dereferences adapter with !!, bindViews must run first.
 */
package app.contribute

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ListView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import app.movies.VideoFormat
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class VideoFormatEditor(context: Context, private val show4k:Boolean, fragmentWeakRef: WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.VIDEO_FORMAT) {
    private var adapter: VideoFormatAdapter? = null
    private var is4kCheckBox: CheckBox? = null

    private class VideoFormatItem {
        var selected = false
        var label = ""
        var value = ""
        private val iconRes = -1
    }

    /**
     * The list is built fresh on each read, in enum declaration order, so the row order follows
     * VideoFormat.
     */
    private val videoFormats: ArrayList<String>
        get() {
            val videoFormats = ArrayList<String>()
            for (format in VideoFormat.values()) {
                if (format != VideoFormat.UNDEFINED) {
                    videoFormats.add(format.label)
                }
            }
            return videoFormats
        }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        // Single choice leaves at most one label in coverPath, and nothing is checked until the
        // user clicks a row.
        data.coverPath = joinValues(adapter!!.selectedValues)
        // Short-circuiting means is4kCheckBox is never read when show4k is false. The result is
        // "True" only when show4k is set and the box is checked; otherwise it is "False".
        data.backCoverPath = if(show4k && is4kCheckBox!!.isChecked) "True" else "False"
        return data
    }

    override fun getLayoutRes(): Int {
        return R.layout.contribute_video_format
    }

    override fun bindViews(editorView: View) {
        is4kCheckBox = editorView.findViewById(R.id.is_mastered_in_4k)

        if(!show4k) {
            editorView.findViewById<View>(R.id.is_mastered_in_4k_separator).visibility = View.GONE
            editorView.findViewById<View>(R.id.is_mastered_in_4k).visibility = View.GONE
        }

        val formatsList = editorView.findViewById<View>(R.id.formats_list) as ListView
        val videoFormats = videoFormats
        val items = ArrayList<VideoFormatItem>()
        for (videoFormat in videoFormats) {
            val item = VideoFormatItem()
            item.label = videoFormat
            item.value = videoFormat
            item.selected = false
            items.add(item)
        }
        adapter = VideoFormatAdapter(items)
        formatsList.adapter = adapter
    }

    private inner class VideoFormatAdapter(private var items: ArrayList<VideoFormatItem>) : BaseAdapter() {
        // Single choice: only the clicked item stays selected
        private val itemClickListener = View.OnClickListener { view ->
            val item = view.tag as VideoFormatItem
            for (i in items) {
                // Clicking a row that is already checked leaves it checked, so the selection can
                // change but never be cleared. This is why the menu title is always tinted active
                // here.
                i.selected = i == item
            }
            val fragment = fragmentRef.get() as AddMissingDataFieldFragment?
            fragment?.tintMenuTitle(true)
            notifyDataSetChanged()
        }

        val selectedValues: ArrayList<String>
            get() {
                val selectedValues = ArrayList<String>()
                for (item in items) {
                    if (item.selected) {
                        selectedValues.add(item.value)
                    }
                }
                return selectedValues
            }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.single_choice_list_item, null)
                convertView.setOnClickListener(itemClickListener)
            }
            // The listener is set only at inflation, and rewriting the tag on every bind keeps
            // recycled views pointing at the row currently shown.
            val checkText = convertView!!.findViewById<View>(R.id.value) as CheckedTextView
            checkText.text = items[position].label
            checkText.isChecked = items[position].selected
            convertView.tag = items[position]
            return convertView
        }
    }
}
