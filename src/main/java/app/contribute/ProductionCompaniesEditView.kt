/*
 * Builds a multi-select list of production companies for the PRODUCTION_COMPANIES field, seeded
 * from the database, plus a text field and an Add control for new names. CompanyNameTextWatcher
 * enables Add only for non-empty text that is not already an item key, and Add inserts the name at
 * the top, selected. CompanyAdapter holds the items, toggles selection on row clicks, and tells
 * the owning fragment whether anything is selected so it can tint its menu title. toData outputs
 * the selected names both joined into coverPath and as the people list, and applyData restores
 * selection from people.
 */
package app.contribute

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class ProductionCompaniesEditView(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, ContributionField.PRODUCTION_COMPANIES) {

    private var adapter: CompanyAdapter? = null

  private inner class CompanyNameTextWatcher(private val addButton: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      // Empty text or a name already present disables Add and dims it with text_2Color; anything
      // else enables it with text_1Color. The duplicate check is exact and case-sensitive, so
      // "Pixar" is blocked when "Pixar" is listed but "pixar" is allowed.
      if (s.length == 0) {
        addButton.isEnabled = false
        addButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
      } else if (adapter!!.containsName(s.toString())) {
        addButton.isEnabled = false
        addButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
      } else {
        addButton.isEnabled = true
        addButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
      }
    }
    override fun afterTextChanged(s: Editable) { }
  }

  override fun toData(): MissingDataItem {
      val item = MissingDataItem()
      // The same selected names go both into coverPath and into people. people is the list
      // applyData reads back.
      item.coverPath = joinValues(adapter!!.getSelectedValues())
      item.people.addAll(adapter!!.getSelectedValues())
      return item
    }

  override fun getLayoutRes(): Int =
    R.layout.contribute_production_companies

    override fun bindViews(editorView: View) {
    // companyNameInputView is the clickable Add control, and addCompanyInputView is the EditText
    // that holds the typed name.
    val companyNameInputView = editorView.findViewById(R.id.add_new_company) as TextView
    val addCompanyInputView = editorView.findViewById(R.id.new_company) as EditText

    addCompanyInputView.addTextChangedListener(CompanyNameTextWatcher(companyNameInputView))
    companyNameInputView.setOnClickListener {
      val newCompanyName = addCompanyInputView.text.toString()

      val company = CompanyItem()
      company.key = newCompanyName
      company.displayName = newCompanyName
      company.isSelected = true

      // New companies go to the top of the list
      adapter!!.addItem(company, 0)

      // Clearing the field already fires the watcher's empty-text branch; the two lines after it
      // set the same disabled state directly.
      addCompanyInputView.setText("")

      companyNameInputView.isEnabled = false
      companyNameInputView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
    }

    val listView = editorView.findViewById(R.id.production_companies_list) as ListView

    val companyItems = ArrayList<CompanyItem>()
    val availableCompanies = ItemDatabase.instance.getProductionCompanies()
    for (company in availableCompanies) {
      val companyItem = CompanyItem()
      companyItem.key = company
      companyItem.displayName = company
      companyItem.isSelected = false
        companyItems.add(companyItem)
    }
    // selectedIndex -1 means there is no preselected row, so row clicks take the plain toggle
    // branch.
    adapter = CompanyAdapter(companyItems, -1)

    listView.adapter = adapter
  }

  @Override
  override fun applyData(missingDataItem: MissingDataItem?) {
    super.applyData(missingDataItem)

    if (missingDataItem == null) {
      return
    }
    if (adapter != null) {
    // Selection is restored from people. A name not in the list (typed on an earlier visit) goes
    // back on top, selected, as Add puts it.
    adapter!!.setValues(missingDataItem.people)
    }
  }

    private class CompanyItem {
    var isSelected = false

    var key: String = ""
    var displayName: String = ""
    var logoResource = -1
      private set
  }

  /**
   * Keeps the passed list itself as items, so additions through addItem change that same list.
   */
  private inner class CompanyAdapter(values: ArrayList<CompanyItem>, selectedIndex: Int) : BaseAdapter() {
    private var clickListener: View.OnClickListener? = null
      private var items = ArrayList<CompanyItem>()
      private var selectedIndex = -1

    private val itemClickListener: View.OnClickListener = View.OnClickListener { view ->
      val selectedItem = view.getTag() as CompanyItem
      var selection = false

      // Clicking the preselected item toggles it and clears all others
      if (selectedIndex != -1 && items.get(selectedIndex) == selectedItem) {
        for (item in items) {
          if (item == selectedItem) {
            item.isSelected = !item.isSelected
          } else {
            item.isSelected = false
          }
        }
      } else {
        if (selectedIndex != -1) {
          items.get(selectedIndex).isSelected = false
        }
        selectedItem.isSelected = !selectedItem.isSelected
      }

      // The tint follows whether any row is still selected after the toggle, so deselecting the
      // last row turns it off.
      for (item in items) {
        if (item.isSelected) {
          selection = true
          break
        }
      }

      val fragment = fragmentRef.get()
      if(fragment != null) {
          fragment.tintMenuTitle(selection)
      }
      if (clickListener != null) {
        clickListener!!.onClick(view)
      }

      notifyDataSetChanged()
    }

      fun addItem(item: CompanyItem, index: Int) {
      // Forces selection, including for names restored by setValues, and always tints the title
      // on. An index of -1 appends; any other index inserts at that position.
      item.isSelected = true
      if (index == -1) {
        items.add(item)
      } else {
        items.add(index, item)
      }

      val fragment = fragmentRef.get()
      if(fragment != null) {
          fragment.tintMenuTitle(true)
      }

      notifyDataSetChanged()
    }

    fun getSelectedValues(): ArrayList<String> {
      val values = ArrayList<String>()
      for (item in items) {
        if (item.isSelected) {
          values.add(item.displayName)
        }
      }
      return values
    }

    /**
     * Compares the whole key exactly and scans every item even after a match.
     */
    fun containsName(name: String): Boolean {
      var containsName = false
      for (item in items) {
        if (item.key == name) {
          containsName = true
        }
      }
      return containsName
    }

    init {
      items = values
      this.selectedIndex = selectedIndex
    }

    override fun getCount(): Int {
      return items.size
    }

    override fun getItem(position: Int): Any {
      return items.get(position)
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    fun setValues(values: ArrayList<String>) {
      for (item in items) {
        // The first pass marks existing rows by displayName. The second walks the names in reverse
        // and inserts each missing one at index 0, so missing names land on top in their original
        // order; for example, missing [A, B] inserts B and then A, giving A, B.
        item.isSelected = values.contains(item.displayName)
      }
      for (name in values.reversed()) if (!containsName(name)) addItem(CompanyItem().apply { key = name; displayName = name }, 0)

      notifyDataSetChanged()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        var view = view
        if (view == null) {
        // As in the media type list, the listener is attached only to newly inflated rows, and the
        // tag tells a recycled row which item it now shows.
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.multi_choice_list_item, null)
        view!!.setOnClickListener(itemClickListener)
      }

      val iconImageView = view!!.findViewById(com.facebook.R.id.icon) as ImageView
      val titleView = view.findViewById(R.id.value) as CheckedTextView
      titleView.text = items.get(position).key
      titleView.isChecked = items.get(position).isSelected

      // An item whose logoResource is still the default -1 hides the icon instead of showing a
      // blank space.
      if (items.get(position).logoResource != -1) {
        iconImageView.setImageResource(items.get(position).logoResource)
        iconImageView.visibility = View.VISIBLE
      } else {
        iconImageView.visibility = View.GONE
      }

      view.tag = items.get(position)

      return view
    }
  }

}
