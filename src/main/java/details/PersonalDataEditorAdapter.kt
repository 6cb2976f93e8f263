/*
 * Drives a RecyclerView list for viewing and editing personal data fields. It builds a flat list
 * of section-title rows and field rows from an ordered field list, keeps the working value objects
 * in fieldValues, and records touched fields in changedFields. A click on a field row opens a
 * dialog or another screen chosen by field type; dialog callbacks change the shared value object
 * in place, mark the field changed, ask the owning PersonalDataEditorFragment to refresh its add
 * button, and rebind only that row. Edit mode shows drag handles and plain colours, and drag and
 * swipe callbacks reorder or drop rows. The host reads results back through the getter methods.
 */
package details

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.categories.CategoriesEditorFragment
import app.collection2.MovieGroup
import app.movies.Currency
import app.movies.VideoSource
import app.ui.EditTextFragment
import app.ui.NavigationHelper
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import details.CollectionNumberInfo.BooleanPersonalDataValue
import details.CollectionNumberInfo.CollectionNumberMode
import details.CollectionNumberInfo.CollectionNumberValue
import details.CollectionNumberInfo.DoublePersonalDataValue
import details.CollectionNumberInfo.FieldCategory
import details.CollectionNumberInfo.GroupPersonalDataValue
import details.CollectionNumberInfo.LongPersonalDataValue
import details.CollectionNumberInfo.PersonalDataField
import details.CollectionNumberInfo.PersonalDataValue
import details.CollectionNumberInfo.ListValue as StringListPersonalDataValue
import details.CollectionNumberInfo.StringPersonalDataValue
import groups.GroupsFragment
import settings.AppSettings
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

/**
 * The fragment passed in must be a PersonalDataEditorFragment, because every edit path casts it to
 * that type to call updateAddButtonState. fieldsValues must hold an entry for every field in
 * fieldsOrder, since binding casts the looked-up value without a null check. displayMode is read
 * only by the collection number picker.
 */
class PersonalDataEditorAdapter constructor(
    fragmentWeakRef: WeakReference<Fragment>,
    displayMode: Int,
    fieldsOrder: ArrayList<PersonalDataField>,
    fieldsValues: HashMap<PersonalDataField, PersonalDataValue>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDetailsPagerItemView.ItemDetailsListener {

    //<editor-fold desc="PRIVATE VARS">
    private val rows: ArrayList<PersonalDataRow> = ArrayList()
    /**
     * Held weakly so the adapter does not keep the fragment alive. Each method that needs it
     * returns early once it is cleared, so clicks, binds and edits after that point do nothing.
     */
    private val fragmentRef: WeakReference<Fragment> = fragmentWeakRef

    /**
     * Maps each field to the object getRawValue returned when it was loaded. Dialog callbacks
     * receive that same instance and change it in place, so the map needs no re-put afterwards;
     * only updateFieldValue and updateFieldValues replace entries.
     */
    private val fieldValues: HashMap<PersonalDataField, PersonalDataValue> = HashMap()
    /**
     * Used as an ordered set: every add is guarded by contains, so a field appears at most once.
     * It decides the blue colouring in view mode and what hasChanges, getChangedFieldList and
     * getChangedValues report.
     */
    private val changedFields: ArrayList<PersonalDataField> = ArrayList()
    private val displayMode: Int = displayMode
    /**
     * Starts false. It is passed to getValueText, and it controls drag-handle visibility and
     * whether changed values are coloured.
     */
    private var editMode = false
    private var recyclerView: RecyclerView? = null
    //</editor-fold>

    init {
        // Values are loaded before the rows are built. Neither step notifies, because the adapter
        // is not yet attached to a list at this point.
        loadFieldValues(fieldsValues)
        buildRows(fieldsOrder)
    }

    /**
     * The holder type matches rows[position] because onCreateViewHolder built it from that row's
     * RowType. If the fragment is gone, the method returns without binding, so a recycled holder
     * keeps whatever it showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fragment = fragmentRef.get() ?: return

        val rowType = (holder as RowViewHolder).rowType

        when (rowType) {
            RowType.SINGLE_LINE_DETAILS -> {
                val singleLineHolder = holder as SingleLineViewHolder

                val row = rows[position] as FieldDetailsRow

                val title = holder.itemView.context.getString(row.fieldType.labelResId)
                singleLineHolder.title.text = title
                singleLineHolder.title.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE

                // The cast fails if this row's field has no entry in fieldValues, so addFieldRow
                // and setFieldsOrder rely on values already being present.
                val value = fieldValues[row.fieldType] as PersonalDataValue
                // Outside edit mode, a collection number in NEXT_NUMBER mode is rewritten before
                // its text is built. onNextNumber stores Integer.MIN_VALUE; after one bind in view
                // mode the same object holds -1, and getRowValues and getChangedValues then return
                // -1.
                if (!editMode) {
                    when (row.fieldType) {
                        PersonalDataField.COLLECTION_NUMBER -> {
                            val coll = value as CollectionNumberValue
                            val mode = coll.getMode()
                            if (mode == CollectionNumberMode.NEXT_NUMBER) {
                                coll.value = -1
                                value.setMode(CollectionNumberMode.NEXT_NUMBER)
                            }
                        }
                        else -> {}
                    }
                }
                // editMode is passed through, so the same value may be rendered differently while
                // editing.
                val valueText = row.getValueText(singleLineHolder.itemView.context, value, editMode)

                // ak sa nic nasetlo, tak sem vypiseme placeholder
                if (TextUtils.isEmpty(valueText)) {
                    singleLineHolder.valueText.visibility = View.GONE
                    singleLineHolder.valuePlaceholder.visibility = View.VISIBLE
                    singleLineHolder.valuePlaceholder.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.itemDetailsSectionTitleColor))
                    singleLineHolder.valuePlaceholder.text = singleLineHolder.itemView.context.getString(R.string.not_set_value_placeholder)
                } else {
                    singleLineHolder.valueText.visibility = View.VISIBLE
                    singleLineHolder.valueText.text = valueText
                    singleLineHolder.valuePlaceholder.visibility = View.GONE
                }

                // farba na zaklade toho ci hodnota bola zmenena!
                if (!editMode) {
                    if (changedFields.contains(row.fieldType)) {
                        if (singleLineHolder.valuePlaceholder.visibility == View.VISIBLE) {
                            singleLineHolder.valuePlaceholder.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.blue_selectedColor))
                        }
                        singleLineHolder.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.blue_selectedColor))

                    } else {
                        singleLineHolder.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.detailspage_textColor))
                    }
                } else {
                    singleLineHolder.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.detailspage_textColor))
                }

                // ikonka
                val image = row.getIcon(singleLineHolder.itemView.context, value)

                // The icon container is cleared and hidden in both branches, so a recycled holder
                // never carries icons from another row.
                if (image == null) {
                    singleLineHolder.valueSingleIcon.visibility = View.GONE
                    singleLineHolder.valueIconsContainer.removeAllViews()
                    singleLineHolder.valueIconsContainer.visibility = View.GONE
                } else {
                    singleLineHolder.valueSingleIcon.visibility = View.VISIBLE
                    singleLineHolder.valueSingleIcon.setImageDrawable(image)
                    singleLineHolder.valueIconsContainer.removeAllViews()
                    singleLineHolder.valueIconsContainer.visibility = View.GONE
                }

                singleLineHolder.disclosureIcon.visibility = if (row.fieldType.hasDisclosure()) View.VISIBLE else View.GONE

                // handleRowClick reads this tag to find the clicked field, so every clickable row
                // must set it on each bind.
                singleLineHolder.itemView.tag = row
            }
            RowType.SECTION_TITLE -> {
                val sectionHolder = holder as SectionTitleViewHolder

                val row: SectionRow = rows[position] as SectionRow
                // The title comes from the string resource of the row's FieldCategory.
                sectionHolder.title.text = fragment.context!!.getString(row.section.getStringResId())
            }
            RowType.RATING -> {
                val ratingHolder = holder as RatingViewHolder

                val row = rows[position] as FieldDetailsRow

                val title = holder.itemView.context.getString(row.fieldType.labelResId)
                ratingHolder.title.text = title
                ratingHolder.title.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE

                // Ratings are stored in a CollectionNumberValue, just like the collection number.
                val ratingValue = fieldValues[row.fieldType] as CollectionNumberValue

                val valueText = row.getValueText(ratingHolder.itemView.context, ratingValue, editMode)

                if (TextUtils.isEmpty(valueText)) {
                    ratingHolder.ratingValueContainer.visibility = View.GONE

                    ratingHolder.valuePlaceholder.visibility = View.VISIBLE
                    ratingHolder.valuePlaceholder.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.itemDetailsSectionTitleColor))
                    ratingHolder.valuePlaceholder.text = ratingHolder.itemView.context.getString(R.string.not_set_value_placeholder)
                } else {

                    ratingHolder.ratingValueContainer.visibility = View.VISIBLE
                    ratingHolder.ratingValue.text = valueText
                    // The stored number is halved for the bar, so a stored 7 shows 3.5 stars. A
                    // non-empty text is taken to mean the value is non-null. In VARIES mode the
                    // bar is hidden and only the text is shown.
                    ratingHolder.ratingBar.rating = ratingValue.value!!.toFloat() / 2.0f
                    ratingHolder.ratingBar.visibility = if (ratingValue.getMode() == CollectionNumberMode.VARIES) View.GONE else View.VISIBLE
                    ratingHolder.valuePlaceholder.visibility = View.GONE
                }

                // farba na zaklade toho ci hodnota bola zmenena!
                if (!editMode) {
                    if (changedFields.contains(row.fieldType)) {
                        if (ratingHolder.valuePlaceholder.visibility == View.VISIBLE) {
                            ratingHolder.valuePlaceholder.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.blue_selectedColor))
                        }
                        ratingHolder.ratingValue.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.blue_selectedColor))

                    } else {
                        ratingHolder.ratingValue.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.detailspage_textColor))
                    }
                } else {
                    ratingHolder.ratingValue.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.detailspage_textColor))
                }

                ratingHolder.itemView.tag = row
            }
            else -> {}
        }

        // Only holders implementing ItemType have a drag handle, and it is visible only while
        // editing.
        if (holder is ItemType) {
            holder.dragHandle.visibility = if (!editMode) View.GONE else View.VISIBLE
        }
    }

    /**
     * viewType is the RowType ordinal that getItemViewType returns, so values()[viewType] gets
     * back the same RowType, its layout and its holder. The click listener reads the view's tag at
     * click time, so it follows whichever row the holder is bound to later. Section titles get no
     * listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val rowType = RowType.values()[viewType]

        val convertView = LayoutInflater.from(parent.context).inflate(rowType.layoutRes, parent, false)

        val viewHolder = rowType.createViewHolder(convertView)

        if (viewHolder !is SectionTitleViewHolder) {
            convertView.setOnClickListener({ v -> handleRowClick(v) })
        }
        return viewHolder
    }

    /**
     * Replaces the whole changed set, dropping duplicates from the input, then rebinds every row
     * so the colours match.
     */
    fun setChangedFields(newChangedValues: ArrayList<PersonalDataField>) {
        changedFields.clear()
        // sanity check
        for (newChangesField in newChangedValues) {
            if (!changedFields.contains(newChangesField)) {
                changedFields.add(newChangesField)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Replaces the map entry instead of changing an existing object, marks the field changed and
     * rebinds only its row. A field that has no row is still stored and counted as changed, but
     * nothing is redrawn. Nothing is stored if the fragment is gone.
     */
    fun updateFieldValue(field: PersonalDataField, value: PersonalDataValue) {
        val fragment = fragmentRef.get() ?: return

        fieldValues.put(field, value)
        if (!changedFields.contains(field)) {
            changedFields.add(field)
        }


        (fragment as PersonalDataEditorFragment).updateAddButtonState()

        val rowIndex = rows.indexOfFirst { it is FieldDetailsRow && it.fieldType == field }
        if (rowIndex >= 0) {
            notifyItemChanged(rowIndex)
        }
    }

    /**
     * Rebuilds rows without any notify call, so the list shows the new order only after a later
     * notify.
     */
    fun setFieldsOrder(fieldsOrder: ArrayList<PersonalDataField>) {
        buildRows(fieldsOrder)
    }

    /**
     * Merges by key, keeping entries that are absent from the input. Values are stored as given,
     * without getRawValue and without the currency default from loadFieldValues. The changed set
     * is emptied and nothing is redrawn.
     */
    fun updateFieldValues(newFieldsValues: HashMap<PersonalDataField, PersonalDataValue>) {
        for ((key, value) in newFieldsValues) {
            fieldValues.put(key, value)
        }
        changedFields.clear()
    }

    /**
     * The value for field must already be in fieldValues, because this only inserts a row. Example
     * with rows [GENERAL a, GENERAL b, title PURCHASED, PURCHASED c]: adding a PURCHASED field
     * puts it at index 4, after c. Adding a VALUE field finds no VALUE rows, so a VALUE title and
     * the field are appended at indices 4 and 5.
     */
    fun addFieldRow(field: PersonalDataField) {
        val fieldRow = FieldDetailsRow(field)

        when (field.group) {
            FieldCategory.PURCHASED, FieldCategory.VALUE -> {

                // pozrieme sa rovno, kam v korektnej sekcii by sa to malo vsunut
                var insertRowIndex: Int = -1

                val sz = rows.size
                var i = 0
                // The scan overwrites the index on every match, so it ends at the last row of the
                // group rather than the first.
                while (i < sz) {
                    val row = rows[i]
                    if (row is FieldDetailsRow) {
                        if (row.fieldType.group == field.group) {
                            insertRowIndex = i
                        }
                    }
                    i++
                }

                if (insertRowIndex == -1) {
                    // podsekcie este nemame, takze ju musime pridat
                    rows.add(SectionRow(field.group))

                    notifyItemChanged(rows.size)

                    rows.add(fieldRow)

                    notifyItemChanged(rows.size)
                } else {
                    rows.add(insertRowIndex + 1, fieldRow)

                    notifyItemChanged(insertRowIndex + 1)
                }

            }
            else -> {
                // vsunieme to do general podsekcie
                var insertGeneralRowIndex: Int = -1

                val sz = rows.size
                var i = 0
                while (i < sz) {
                    val row = rows[i]
                    if (row is FieldDetailsRow) {
                        if (row.fieldType.group == FieldCategory.GENERAL) {
                            insertGeneralRowIndex = i
                        }
                    }
                    i++
                }

                if (insertGeneralRowIndex == -1) {
                    rows.add(0, fieldRow)
                    notifyItemChanged(0)
                } else {
                    rows.add(insertGeneralRowIndex + 1, fieldRow)

                    notifyItemChanged(insertGeneralRowIndex + 1)
                }
            }
        }
    }

    /**
     * Covers only fields that currently have a row. The result is a HashMap, so display order is
     * lost; use getRowFields for order. A row whose field has no value throws at the non-null
     * assertion.
     */
    fun getRowValues(): HashMap<PersonalDataField, PersonalDataValue> {
        val result = HashMap<PersonalDataField, PersonalDataValue>()

        for (pdr in rows) {
            if (pdr is FieldDetailsRow) {
                val fieldType = pdr.fieldType
                val dataValue = fieldValues[fieldType]
                result.put(fieldType, dataValue!!.getRawValue())
            }
        }

        return result
    }

    /**
     * Returns a copy, so a caller changing the list does not change the adapter's changed set.
     */
    fun getChangedFieldList(): ArrayList<PersonalDataField> {
        val result = ArrayList<PersonalDataField>()
        for (f in changedFields) {
            result.add(f)
        }

        return result
    }

    /**
     * Covers every changed field, including ones whose row has since been removed, because
     * removing a row never touches changedFields or fieldValues.
     */
    fun getChangedValues(): HashMap<PersonalDataField, PersonalDataValue> {
        val values: HashMap<PersonalDataField, PersonalDataValue> = HashMap()
        for (f in changedFields) {
            val value = fieldValues[f]
            values.put(f, value!!.getRawValue())
        }

        return values
    }

    /**
     * Gives the field order as it is displayed now, with section titles skipped, so drags made by
     * the user are reflected.
     */
    fun getRowFields(): ArrayList<PersonalDataField> {
        val result = ArrayList<PersonalDataField>()

        for (pdr in rows) {
            if (pdr is FieldDetailsRow) {
                result.add(pdr.fieldType)
            }
        }

        return result
    }

    /**
     * Covers every stored field, whether or not it has a row.
     */
    fun getAllValues(): HashMap<PersonalDataField, PersonalDataValue> {
        val values: HashMap<PersonalDataField, PersonalDataValue> = HashMap()

        for (ent in fieldValues.entries) {
            values.put(ent.key, ent.value.getRawValue())
        }

        return values
    }

    /**
     * Called with the position of a swiped row. Once that row is gone, a PURCHASED or VALUE title
     * that has no rows left is removed too. Example: [title PURCHASED, PURCHASED c, GENERAL a]
     * with position 1 removed leaves the title at index 0 with no rows, so it is removed as well.
     * The field's value and changed mark stay stored.
     */
    override fun onRowRemoved(position: Int) {
        // ked sa poddrzana sekcia vyprazdni, tak tiez treba odstranit aj section title
        rows.removeAt(position)

        notifyItemRemoved(position)

        var hasPurchasedSection: Boolean = false
        var hasPurchasedRows: Boolean = false
        var hasValuesSection: Boolean = false
        var hasValuesRows: Boolean = false

        // zistime, ci potrebujeme odstranit sectiontitle
        for (pdr in rows) {
            if (pdr is SectionRow) {
                if (pdr.section == FieldCategory.PURCHASED) {
                    hasPurchasedSection = true
                } else if (pdr.section == FieldCategory.VALUE) {
                    hasValuesSection = true
                }
            } else if (pdr is FieldDetailsRow) {
                if (pdr.fieldType.group == FieldCategory.PURCHASED) {
                    hasPurchasedRows = true
                } else if (pdr.fieldType.group == FieldCategory.VALUE) {
                    hasValuesRows = true
                }
            }
        }

        // purchased
        if (hasPurchasedSection && !hasPurchasedRows) {
            // This is recomputed after the first removal, so the index already accounts for the
            // shifted list.
            val index = rows.indexOfFirst { it is SectionRow && it.section == FieldCategory.PURCHASED }
            rows.removeAt(index)

            notifyItemRemoved(index)
        }

        // values
        if (hasValuesSection && !hasValuesRows) {
            val index = rows.indexOfFirst { it is SectionRow && it.section == FieldCategory.VALUE }
            rows.removeAt(index)

            notifyItemRemoved(index)
        }

        val fragment = fragmentRef.get()
        fragment?.let {
            (it as PersonalDataEditorFragment).updateAddButtonState()
        }
    }

    /**
     * Called repeatedly during a drag. Rows whose type is not swipeable never move. A move is
     * applied only when the row at toPosition has the same FieldCategory as the moved row, which
     * keeps drags inside a section.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        if (!(rows[fromPosition]).rowType.isSwipeable()) {
            // tento riadok nie je swipeable, takze sa nemoze hybat
            return
        }

        val leftSectionType = (rows[fromPosition] as FieldDetailsRow).fieldType.group
        val rightSectionType = (rows[toPosition] as FieldDetailsRow).fieldType.group

        if (leftSectionType != rightSectionType) {
            return
        }

        // Removing and then inserting at toPosition swaps neighbours one step at a time, matching
        // notifyItemMoved.
        val itemToMove = rows.removeAt(fromPosition)
        rows.add(toPosition, itemToMove)

        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * A full rebind hides drag handles, restores change colours and applies the NEXT_NUMBER
     * rewrite in onBindViewHolder.
     */
    fun exitEditMode() {
        editMode = false
        notifyDataSetChanged()
    }


    /**
     * A full rebind shows drag handles and switches text to edit formatting with normal colours.
     */
    fun enterEditMode() {
        editMode = true
        notifyDataSetChanged()
    }

    /**
     * A title is added only before the first PURCHASED field and the first VALUE field; other
     * groups get none. Example: [A GENERAL, P1 PURCHASED, V1 VALUE, P2 PURCHASED] gives A,
     * PURCHASED title, P1, VALUE title, V1, P2. A group's fields are therefore grouped under their
     * title only if fieldsOrder keeps them contiguous.
     */
    private fun buildRows(fieldsOrder: ArrayList<PersonalDataField>) {
        rows.clear()

        // pridame riadoky so sectionmi podla nastavenia poradia stlpcov
        var missingPurchaseSection = true
        var missingValueSection = true

        for (field in fieldsOrder) {

            if (field.group == FieldCategory.PURCHASED && missingPurchaseSection) {
                rows.add(SectionRow(FieldCategory.PURCHASED))
                missingPurchaseSection = false
            } else if (field.group == FieldCategory.VALUE && missingValueSection) {
                rows.add(SectionRow(FieldCategory.VALUE))
                missingValueSection = false
            }

            rows.add(FieldDetailsRow(field))

        }
    }

    /**
     * Replaces all stored values with getRawValue copies of the input. A blank value in either
     * currency field is first filled with the "currency" preference and set to SET. This changes
     * the caller's input object. When no preference exists, the value becomes an empty string that
     * is still marked SET.
     */
    private fun loadFieldValues(newFieldsValues: HashMap<PersonalDataField, PersonalDataValue>) {
        fieldValues.clear()

        for (k in newFieldsValues) {
            if (k.key == PersonalDataField.VALUE_CURRENCY || k.key == PersonalDataField.PURCHASE_CURRENCY) {
                val c = k.value
                val sv: StringPersonalDataValue? = if (c is StringPersonalDataValue) c else null
                if (sv != null) {
                    if (TextUtils.isEmpty(sv.value)) {
                        val value = AppSettings.getPreferences()?.getString("currency", "") ?: ""

                        sv.value = value
                        sv.setMode(CollectionNumberMode.SET)
                    }
                }
            }
            fieldValues.put(k.key, k.value.getRawValue())
        }
    }

    /**
     * Plain indexed access, so positions outside 0 until getItemCount throw.
     */
    fun getRow(position: Int): PersonalDataRow {
        return rows[position]
    }

    fun getFragmentRef(): WeakReference<Fragment> = fragmentRef

    override fun getItemCount(): Int = rows.size

    /**
     * Pairs with onCreateViewHolder, which turns the ordinal back into a RowType.
     */
    override fun getItemViewType(position: Int): Int = rows[position].rowType.ordinal

    /**
     * True once any field has been touched, even if it was set back to its original value. A
     * collection number reset to VARIES no longer counts.
     */
    fun hasChanges(): Boolean {
        return changedFields.size > 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    /**
     * displayMode 1 opens the dialog with rating; any value above 1 passes true as the fourth
     * argument; 0 or less passes false for both. Each callback encodes the choice as a mode plus a
     * sentinel number: NOT_SET -1, VARIES Integer.MAX_VALUE, NEXT_NUMBER Integer.MIN_VALUE, or SET
     * with the chosen number.
     */
    private fun showCollectionNumberPicker(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return
        val activity = fragment.activity

        val collectionWithRating = (displayMode == 1)

        val value = fieldValues[row.fieldType] as CollectionNumberValue

        DialogHelper.showCollectionNumberDialog(activity,
                collectionWithRating,
                value,
                displayMode > 1,
                object : DialogHelper.CollectionNumberListener {
                    override fun onNotSpecified() {
                        value.setMode(CollectionNumberMode.NOT_SET)
                        value.value = -1

                        if (!changedFields.contains(row.fieldType)) {
                            changedFields.add(row.fieldType)
                        }

                        (fragment as PersonalDataEditorFragment).updateAddButtonState()

                        notifyItemChanged(rows.indexOf(row))
                    }

                    // The only callback that unmarks the field, so a VARIES collection number is
                    // left out of getChangedValues and drawn in the normal colour.
                    override fun onDoNotAssign() {
                        value.setMode(CollectionNumberMode.VARIES)
                        value.value = Integer.MAX_VALUE

                        if (changedFields.contains(row.fieldType)) {
                            changedFields.remove(row.fieldType)
                        }
                        (fragment as PersonalDataEditorFragment).updateAddButtonState()

                        notifyItemChanged(rows.indexOf(row))
                    }

                    override fun onNumberSet(number: Int) {
                        value.setMode(CollectionNumberMode.SET)
                        value.value = number

                        if (!changedFields.contains(row.fieldType)) {
                            changedFields.add(row.fieldType)
                        }

                        (fragment as PersonalDataEditorFragment).updateAddButtonState()

                        notifyItemChanged(rows.indexOf(row))

                    }

                    override fun onNextNumber() {
                        value.setMode(CollectionNumberMode.NEXT_NUMBER)
                        value.value = Integer.MIN_VALUE

                        if (!changedFields.contains(row.fieldType)) {
                            changedFields.add(row.fieldType)
                        }

                        (fragment as PersonalDataEditorFragment).updateAddButtonState()

                        notifyItemChanged(rows.indexOf(row))
                    }
                })
    }

    /**
     * Cancel leaves the value and the changed set untouched. All other outcomes mark the field
     * changed.
     */
    private fun showTypeEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = fieldValues[row.fieldType] as StringPersonalDataValue

        DialogHelper.showTypeDialog(fragment.activity, stringValue.value, object : DialogHelper.TypeListener {
            override fun onCancel() {

            }

            override fun onClear() {
                stringValue.value = null
                stringValue.setMode(CollectionNumberMode.NOT_SET)

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateAddButtonState()

                notifyItemChanged(rows.indexOf(row))
            }

            override fun onTypeSelected(videoSource: VideoSource?, customValue: String?) {
                // UNDEFINED means the user typed a custom type: empty text clears the value, other
                // text is stored as typed. Any other VideoSource is stored as its label.
                if (videoSource == VideoSource.UNDEFINED) {
                    if (TextUtils.isEmpty(customValue)) {
                        stringValue.value = null
                        stringValue.setMode(CollectionNumberMode.NOT_SET)
                    } else {
                        stringValue.value = customValue
                        stringValue.setMode(CollectionNumberMode.SET)
                    }
                } else {
                    stringValue.value = videoSource!!.label
                    stringValue.setMode(CollectionNumberMode.SET)
                }

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }

                (fragment as PersonalDataEditorFragment).updateAddButtonState()

                notifyItemChanged(rows.indexOf(row))
            }

        })
    }

    private fun showConditionPicker(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = fieldValues[row.fieldType] as StringPersonalDataValue

        DialogHelper.showConditionDialog(fragment.activity, stringValue.value, object : DialogHelper.ConditionListener {
            override fun onConditionSet(condition: String?) {
                // The condition is stored as given, so an empty string is kept as the value while
                // the mode becomes NOT_SET.
                stringValue.value = condition
                if (TextUtils.isEmpty(condition)) {
                    stringValue.setMode(CollectionNumberMode.NOT_SET)
                } else {
                    stringValue.setMode(CollectionNumberMode.SET)
                }
                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }
                (fragment as PersonalDataEditorFragment).updateAddButtonState()

                notifyItemChanged(rows.indexOf(row))
            }

        })
    }

    private fun showCurrencyPicker(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = fieldValues[row.fieldType] as StringPersonalDataValue

        val selectedCurrency: Currency
        // The stored string must be a Currency constant name, because valueOf throws
        // IllegalArgumentException otherwise. A SET but empty value, as loadFieldValues can
        // produce, opens the dialog on UNDEFINED.
        if (stringValue.getMode() == CollectionNumberMode.SET && !TextUtils.isEmpty(stringValue.value)) {
            selectedCurrency = Currency.valueOf(stringValue.value!!)
        } else {
            selectedCurrency = Currency.UNDEFINED
        }


        DialogHelper.showCurrencyDialog(fragment.activity, selectedCurrency, object : DialogHelper.CurrencyListener {
            override fun onSelected(newCurrency: app.movies.Currency?) {
                // A null or UNDEFINED choice clears the value. Any other currency is stored by its
                // enum name, which is the form valueOf above reads back.
                if (newCurrency == null || newCurrency == Currency.UNDEFINED) {
                    stringValue.value = null
                    stringValue.setMode(CollectionNumberMode.NOT_SET)
                } else {
                    stringValue.value = newCurrency.name
                    stringValue.setMode(CollectionNumberMode.SET)
                }

                if (!changedFields.contains(row.fieldType)) {
                    changedFields.add(row.fieldType)
                }
                (fragment as PersonalDataEditorFragment).updateAddButtonState()

                notifyItemChanged(rows.indexOf(row))
            }

            override fun onCancel() {
            }

        })
    }

    private fun showDatePicker(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val longValue = fieldValues[row.fieldType] as LongPersonalDataValue

        val date: Date
        // NOT_SET and CURRENT_DATE have no stored millis, so the dialog opens on today. Otherwise
        // the stored millis are turned back into a Date.
        if (longValue.getMode() == CollectionNumberMode.NOT_SET || longValue.getMode() == CollectionNumberMode.CURRENT_DATE) {
            date = Date()
        } else {
            val now = Calendar.getInstance()
            now.setTimeInMillis(longValue.value!!)
            date = now.getTime()
        }


        DialogHelper.showDatePickerDialog(fragment.activity, date, true, true, { actionWasClose, actionWasCurrentDate, d -> applyDateSelection(longValue, row, fragment, actionWasClose, actionWasCurrentDate, d) }
        )
    }

    /**
     * Only opens the GROUPS screen with a one-element list holding the current group, or
     * MovieGroup.UNDEFINED when no group is set. Nothing here writes the value or marks it
     * changed. If the activity is not a MainBaseActivity, the safe cast makes the call do nothing.
     */
    private fun showGroupPicker(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val groupPersonalDataValue = fieldValues[row.fieldType] as GroupPersonalDataValue

        val bundle = Bundle()
        bundle.putSerializable(GroupsFragment.Argument.SelectedGroups.name, arrayListOf(if (groupPersonalDataValue.getMode() == CollectionNumberMode.SET) groupPersonalDataValue.value else MovieGroup.UNDEFINED))

        (fragment.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, bundle)
    }

    private fun showLocationEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = fieldValues[row.fieldType] as StringPersonalDataValue

        val title = fragment.getString(R.string.location)

        DialogHelper.showTextInputDialog(fragment.activity, InputType.TYPE_CLASS_TEXT, title, stringValue.value, null
        ) { str -> applyLocationSelection(stringValue, row, fragment, str) }
    }

    /**
     * Only TAGS and NOTES have a title here; any other field returns without opening anything. The
     * field type goes in the bundle under the Tag key, together with the current text, for the
     * EDIT_TEXT screen.
     */
    private fun showTextEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = fieldValues[row.fieldType] as StringPersonalDataValue

        val title: Int
        when (row.fieldType) {
            PersonalDataField.TAGS -> title = R.string.tags
            PersonalDataField.NOTES -> title = R.string.notes
            else -> return
        }

        val bundle = Bundle()
        bundle.putInt(EditTextFragment.EditTextArguments.FragmentTitleStringResId.name, title)
        bundle.putSerializable(EditTextFragment.EditTextArguments.Tag.name, row.fieldType)
        bundle.putString(EditTextFragment.EditTextArguments.InitialText.name, stringValue.value)

        (fragment.activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.EDIT_TEXT, bundle)
    }

    /**
     * The row comes from the tag set in onBindViewHolder; section titles never get here because
     * they have no click listener.
     */
    private fun handleRowClick(view: View?) {
        fragmentRef.get() ?: return

        if (view == null) return

        val r = view.tag as FieldDetailsRow
        when (r.fieldType) {
            PersonalDataField.CATEGORIES -> showCategoriesEditor(r)
            PersonalDataField.NOTES, PersonalDataField.TAGS -> showTextEditor(r)
            PersonalDataField.LOCATION -> showLocationEditor(r)
            PersonalDataField.GROUP -> showGroupPicker(r)
            PersonalDataField.RATING -> showRatingPicker(r)
            PersonalDataField.PURCHASE_PRICE, PersonalDataField.VALUE_PRICE -> showPriceEditor(r)
            PersonalDataField.PURCHASE_PLACE -> showPlaceEditor(r)
            PersonalDataField.TYPE -> showTypeEditor(r)
            PersonalDataField.CONDITION -> showConditionPicker(r)
            PersonalDataField.COLLECTION_NUMBER -> showCollectionNumberPicker(r)
            PersonalDataField.PURCHASE_CURRENCY, PersonalDataField.VALUE_CURRENCY -> showCurrencyPicker(r)
            PersonalDataField.INVISIBLE_TO_FRIENDS, PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> showBooleanEditor(r)
            PersonalDataField.PURCHASE_DATE, PersonalDataField.VALUE_DATE -> showDatePicker(r)
            else -> {
                TODO("Implement for " + r.fieldType)
            }
        }

    }

    /**
     * A null result clears the value. Any non-null text, including an empty string, is stored with
     * mode SET.
     */
    private fun showPlaceEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringValue = fieldValues[row.fieldType] as StringPersonalDataValue

        val title = fragment.getString(R.string.place)

        DialogHelper.showTextInputDialog(fragment.activity, InputType.TYPE_CLASS_TEXT, title, stringValue.value, null
        ) { str ->
            if (str == null) {
                stringValue.setMode(CollectionNumberMode.NOT_SET)
            } else {
                stringValue.setMode(CollectionNumberMode.SET)
            }

            stringValue.value = str

            if (!changedFields.contains(row.fieldType)) {
                changedFields.add(row.fieldType)
            }
            (fragment as PersonalDataEditorFragment).updateAddButtonState()

            notifyItemChanged(rows.indexOf(row))
        }
    }

    /**
     * Prefills the field with two decimals in the default locale, so 12.5 shows as "12.50".
     * NOT_SET or a null value leaves it empty. The cancel button only dismisses the dialog, and
     * the field is not marked changed.
     */
    private fun showPriceEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val doublePersonalDataValue = fieldValues[row.fieldType] as DoublePersonalDataValue

        val title = fragment.getString(R.string.price)

        var str = ""
        if (doublePersonalDataValue.getMode() != CollectionNumberMode.NOT_SET) {
            if (doublePersonalDataValue.value != null) {
                str = String.format("%.2f", doublePersonalDataValue.value)
            }
        }

        DialogHelper.showTextInputDialogWithButtons(fragment.activity, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED, title,
                "", "", str, { s -> applyPriceSelection(doublePersonalDataValue, row, fragment, s) }, DialogHelper.ButtonOption(
                fragment.getString(R.string.cancel)
        ) { dialog, which -> dialog.dismiss() }, false, null)
    }

    /**
     * Only a SET rating is passed to the dialog; every other mode passes -1, which
     * applyRatingSelection also reads as "no rating".
     */
    private fun showRatingPicker(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val ratingValue = fieldValues[row.fieldType] as CollectionNumberValue

        val ratingVal = if (ratingValue.getMode() == CollectionNumberMode.SET) ratingValue.value!! else -1

        DialogHelper.showRatingBarDialog(fragment.activity, if (fragment.activity != null) fragment.activity!!.getString(R.string.rating) else "", ratingVal) { selectedNum -> applyRatingSelection(ratingValue, row, fragment, selectedNum) }
    }

    /**
     * The stored Boolean must be non-null even when the mode is NOT_SET, because of the non-null
     * assertion. The fourth argument is true whenever the mode is not SET.
     */
    private fun showBooleanEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val booleanValue = fieldValues[row.fieldType] as BooleanPersonalDataValue

        val title = if (row.fieldType == PersonalDataField.INVISIBLE_TO_FRIENDS) {
            fragment.activity!!.getString(R.string.details_invisible_to_friends)
        } else {
            fragment.activity!!.getString(R.string.details_exclude_online_collection)
        }

        DialogHelper.showBooleanChoiceDialog(fragment.activity, arrayOf<CharSequence>(fragment.activity!!.getString(R.string.yes), fragment.activity!!.getString(R.string.no)), booleanValue.value!!, booleanValue.getMode() != CollectionNumberMode.SET, title, { value -> applyBooleanSelection(booleanValue, row, fragment, value) }, null)
    }

    /**
     * Opens the categories editor with the current list, or an empty one when it is null. Nothing
     * here writes the value or marks it changed.
     */
    private fun showCategoriesEditor(row: FieldDetailsRow) {
        val fragment = fragmentRef.get() ?: return

        val stringListPersonalDataValue = fieldValues[row.fieldType] as StringListPersonalDataValue

        val categoriesList = stringListPersonalDataValue.value ?: ArrayList()

        val bundle = Bundle()
        bundle.putSerializable(CategoriesEditorFragment.ArgumentKey.Categories.name, categoriesList)

        (fragment.activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.CATEGORIES_EDITOR, bundle)
    }

    /**
     * Same rule as the place editor: only null clears the value, and an empty string is stored as
     * SET.
     */
    private fun applyLocationSelection(stringValue: StringPersonalDataValue, row: FieldDetailsRow, fragment: Fragment, str: String?) {
        if (str == null) {
            stringValue.setMode(CollectionNumberMode.NOT_SET)
        } else {
            stringValue.setMode(CollectionNumberMode.SET)
        }

        stringValue.value = str

        if (!changedFields.contains(row.fieldType)) {
            changedFields.add(row.fieldType)
        }
        (fragment as PersonalDataEditorFragment).updateAddButtonState()

        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * Every outcome counts as a change, including the close button, which clears the date.
     * CURRENT_DATE keeps no millis; showDatePicker opens such a value on today. Only the
     * plain-date branch needs d, and it asserts it is non-null.
     */
    private fun applyDateSelection(longValue: LongPersonalDataValue, row: FieldDetailsRow, fragment: Fragment, actionWasClose: Boolean, actionWasCurrentDate: Boolean, d: Date?) {
        // kliklo tlacidlo cancel
        if (actionWasClose) {
            longValue.value = null
            longValue.setMode(CollectionNumberMode.NOT_SET)
        } else if (actionWasCurrentDate) {
            // neda to nic dat, len to da rovno na current date bez toho, aby figuroval vo fielde!
            longValue.value = null

            longValue.setMode(CollectionNumberMode.CURRENT_DATE)
        } else {
            longValue.value = d!!.getTime()
            longValue.setMode(CollectionNumberMode.SET)
        }

        if (!changedFields.contains(row.fieldType)) {
            changedFields.add(row.fieldType)
        }

        (fragment as PersonalDataEditorFragment).updateAddButtonState()

        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * A choice always gives SET, so this editor can never return the field to NOT_SET.
     */
    private fun applyBooleanSelection(booleanValue: BooleanPersonalDataValue, row: FieldDetailsRow, fragment: Fragment, value: Boolean) {
        booleanValue.setMode(CollectionNumberMode.SET)
        booleanValue.value = value

        if (!changedFields.contains(row.fieldType)) {
            changedFields.add(row.fieldType)
        }
        (fragment as PersonalDataEditorFragment).updateAddButtonState()

        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * -1 is the same "no rating" marker that showRatingPicker passes in, so it maps back to
     * NOT_SET with a null value.
     */
    private fun applyRatingSelection(ratingValue: CollectionNumberValue, row: FieldDetailsRow, fragment: Fragment, selectedNum: Int) {
        if (selectedNum == -1) {
            ratingValue.setMode(CollectionNumberMode.NOT_SET)
            ratingValue.value = null
        } else {
            ratingValue.setMode(CollectionNumberMode.SET)
            ratingValue.value = selectedNum
        }

        if (!changedFields.contains(row.fieldType)) {
            changedFields.add(row.fieldType)
        }
        (fragment as PersonalDataEditorFragment).updateAddButtonState()

        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * null clears the price. Text that parseDouble rejects also clears it: "12.5" becomes 12.5,
     * and so does "12,5" (the dialog's own text where the decimal separator is a comma), while
     * "abc" becomes NOT_SET. Both cases still count as a change.
     */
    private fun applyPriceSelection(doublePersonalDataValue: DoublePersonalDataValue, row: FieldDetailsRow, fragment: Fragment, s: String?) {
        if (s == null) {
            doublePersonalDataValue.setMode(CollectionNumberMode.NOT_SET)
            doublePersonalDataValue.value = null
        } else {
            try {
                doublePersonalDataValue.value = java.lang.Double.parseDouble(s.replace(',', '.'))
                // The mode is set only after parseDouble succeeds, so when parsing throws, the
                // catch sets both the mode and the value itself.
                doublePersonalDataValue.setMode(CollectionNumberMode.SET)
            } catch (e1: Exception) {
                doublePersonalDataValue.setMode(CollectionNumberMode.NOT_SET)
                doublePersonalDataValue.value = null
            }

        }

        if (!changedFields.contains(row.fieldType)) {
            changedFields.add(row.fieldType)
        }

        (fragment as PersonalDataEditorFragment).updateAddButtonState()

        notifyItemChanged(rows.indexOf(row))
    }
}
