/*
 * Lets the user pick one media type for the MEDIA_TYPE field from the database list. bindViews
 * turns each raw type string into a localized label, builds a map sorted by label, and wraps each
 * entry in a MediaTypeItem held by MediaTypeAdapter. Rows show the label, while selection output
 * uses the raw value. Clicking a row makes it the only selection. toData joins the selected raw
 * values into coverPath, and applyData marks rows again from a stored coverPath.
 */
package app.contribute

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import kotlin.text.Regex as RegexReplacer
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class MediaTypeEditView(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>)
    : ContributeEditor(context, fragmentWeakRef, ContributionField.MEDIA_TYPE) {

  private var adapter: MediaTypeAdapter? = null

  override fun toData(): MissingDataItem {
      val item = MissingDataItem()
      // adapter!! requires bindViews to have run before toData.
      item.coverPath = joinValues(adapter!!.selectedValues)
      return item
    }

  override fun getLayoutRes(): Int =
    R.layout.contribute_media_type

  override fun bindViews(editorView: View) {

    val listView = editorView.findViewById(R.id.media_types_list) as ListView

    val mediaTypeItems = ArrayList<MediaTypeItem>()
    val availableMediaTypes = buildMediaTypeMap(ItemDatabase.instance.getMediaTypes())
    // TreeMap iteration yields rows in alphabetical order of label. Each item's key holds the
    // shown label and its displayName holds the raw database value.
    for ((key, value) in availableMediaTypes) {
      val mediaTypeItem = MediaTypeItem()
      mediaTypeItem.key = key
      mediaTypeItem.displayName = value
      mediaTypeItem.isSelected = false
      mediaTypeItems.add(mediaTypeItem)
    }
    adapter = MediaTypeAdapter(mediaTypeItems)
    listView.adapter = adapter
  }

  override fun applyData(missingDataItem: MissingDataItem?) {
    super.applyData(missingDataItem)

    if (missingDataItem == null) {
      return
    }

    // The whole coverPath is passed as one value, so it selects a row only if it equals that row's
    // raw type exactly.
    if (missingDataItem.coverPath != null && adapter != null) {
      adapter!!.selectValue(missingDataItem.coverPath!!)
    }
  }

  private fun buildMediaTypeMap(mediaTypesList: ArrayList<String>): SortedMap<String, String> {
    val mediaTypesMap = TreeMap<String, String>()

    for (value in mediaTypesList) {
      // Spaces, commas, hyphens, dots and slashes are removed to form a string resource name; for
      // example "Blu-ray 3D" becomes "Bluray3D" and is looked up in the app package.
      val regExp = "[ ,\\-./]"
      val key = RegexReplacer(regExp).replace(value, "")
      val id = resources.getIdentifier(key, "string", context.packageName)
      // getIdentifier returns 0 when no resource matches, and getString(0) throws
      // Resources.NotFoundException. That lands in the catch, where the raw value becomes its own
      // label.
      try {
        val internationalizedValue = context.getString(id)
        // If two raw values translate to the same label, the later one overwrites the earlier in
        // the map and only one row appears.
        mediaTypesMap.put(internationalizedValue, value)
      } catch (e: Exception) {
        mediaTypesMap.put(value, value) // Fall back to the raw value if no string resource is found.
      }

    }

    return mediaTypesMap
  }

  private class MediaTypeItem {
    var isSelected = false
    var key: String = ""
    var displayName: String = ""
    private var sortIndex = -1
  }

  private inner class MediaTypeAdapter(mediaTypeItems: ArrayList<MediaTypeItem>) : BaseAdapter() {
    private var items = ArrayList<MediaTypeItem>()

    /**
     * Returns the raw values of selected rows in list order. Because clicks keep a single
     * selection, this holds at most one entry unless selectValue added more.
     */
    val selectedValues: ArrayList<String>
      get() {
        val values = ArrayList<String>()
        for (item in items) {
          if (item.isSelected) values.add(item.displayName)
        }
        return values
      }

    private val itemClickListener: View.OnClickListener = View.OnClickListener { view ->
      val selectedItem = view.tag as MediaTypeItem

      for (item in items) {
        // Items are compared by reference, so only the clicked row ends up selected. The tint is
        // therefore always turned on.
        item.isSelected = item == selectedItem
      }


      val fragment = fragmentRef.get()
      fragment?.tintMenuTitle(true)

      notifyDataSetChanged()
    }

    init {
      items = mediaTypeItems
    }

    override fun getCount(): Int {
      return items.size
    }

    override fun getItem(position: Int): Any {
      return items[position]
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    fun selectValue(mediaType: String) {
      for (item in items) {
        // Compares against displayName, the raw value, and selects without clearing other items.
        if (item.displayName == mediaType) {
          item.isSelected = true
        }
      }

      notifyDataSetChanged()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
      var view = view
      // The click listener is set once per newly inflated row. Recycled rows keep it and rely on
      // the tag set below to know which item they now show.
      if (view == null) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.single_choice_list_item, null)
        view!!.setOnClickListener(itemClickListener)
      }

      val titleView = view!!.findViewById(R.id.value) as CheckedTextView
      titleView.text = items[position].key
      titleView.isChecked = items[position].isSelected

      view.tag = items[position]

      return view
    }
  }

}
