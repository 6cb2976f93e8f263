/*
 * Shows the purchase and value details of the fragment's PersonalData as an editable RecyclerView
 * list, with a section header at the start of each group. At construction, buildRows lays out a
 * fixed, ordered mix of section rows and field rows. getItemViewType sends each row's RowType
 * ordinal to onCreateViewHolder, which inflates the matching layout and gives every non-section
 * row a click listener. A click reads the FieldDetailsRow that onBindViewHolder stored in the
 * view's tag and opens the dialog for that field. The dialog callback writes into the fragment's
 * PersonalData, records the field in changedFields and rebinds that row, which reads the value
 * back out and colours it as changed.
 */
package app.purchase

import android.content.DialogInterface
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.movies.Currency
import app.movies.PersonalData
import app.ui.ThemeUtils
import app.util.AppUtils
import dk.alvelor.mymovies4forandroidfree.R
import details.CollectionNumberInfo.FieldCategory
import details.CollectionNumberInfo.PersonalDataField
import details.FieldDetailsRow
import details.PersonalDataRow
import details.RowType
import details.RowViewHolder
import details.SectionRow
import details.SectionTitleViewHolder
import details.SingleLineViewHolder
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import ui.dialogs.DialogHelper

/**
 * Both the rows and the edited values live with this adapter and the fragment, and are not copied
 * elsewhere here; the fragment's PersonalData is read and written in place each time.
 */
internal class PersonalDataEditorAdapter(fragmentWeakRef: WeakReference<PurchaseDetailsEditorFragment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held weakly, so the adapter does not keep the fragment reachable; every access goes through
     * get(), which yields null once the fragment is collected, and handleRowClick and
     * onBindViewHolder return early in that case.
     */
    val fragmentRef: WeakReference<PurchaseDetailsEditorFragment>
    /**
     * A mix of SectionRow and FieldDetailsRow, indexed directly by adapter position for binding,
     * view type and getRow.
     */
    private val rows: ArrayList<PersonalDataRow>
    /**
     * Each committed edit appends its field, so a field edited twice appears twice; only
     * contains() is read, so repeats do not change how a row is coloured.
     */
    private val changedFields: ArrayList<PersonalDataField>

    init {
        this.rows = ArrayList()
        this.changedFields = ArrayList()
        this.fragmentRef = fragmentWeakRef
        // Rows must exist before the RecyclerView first asks for getItemCount.
        buildRows()
    }

    private fun buildRows() {
        // Clearing first means a second call rebuilds the list instead of appending a duplicate
        // copy.
        rows.clear()

        // The order of this list is the order on screen.
        val fields: MutableList<PersonalDataField> = ArrayList()
        fields.add(PersonalDataField.PURCHASE_DATE)
        fields.add(PersonalDataField.PURCHASE_PRICE)
        fields.add(PersonalDataField.PURCHASE_CURRENCY)
        fields.add(PersonalDataField.PURCHASE_PLACE)

        fields.add(PersonalDataField.VALUE_DATE)
        fields.add(PersonalDataField.VALUE_PRICE)
        fields.add(PersonalDataField.VALUE_CURRENCY)

        fields.add(PersonalDataField.CONDITION)

        // Each group gets a section header before its first field
        var showedPurchaseHeader = true
        var showedValueHeader = true
        // Each flag stays true until its group's header has been emitted. For example,
        // PURCHASE_DATE adds SectionRow(PURCHASED) and then its own row, PURCHASE_PRICE adds only
        // its row, and VALUE_DATE adds SectionRow(VALUE) first. A field whose group is neither
        // category gets no header and sits under the last one emitted.
        for (field in fields) {
            if (field.group == FieldCategory.PURCHASED && showedPurchaseHeader) {
                rows.add(SectionRow(FieldCategory.PURCHASED))
                showedPurchaseHeader = false
            } else if (field.group == FieldCategory.VALUE && showedValueHeader) {
                rows.add(SectionRow(FieldCategory.VALUE))
                showedValueHeader = false
            }

            val row: FieldDetailsRow = FieldDetailsRow(field)
            rows.add(row)
        }
    }


    /**
     * Only field rows get this listener, so the tag set in onBindViewHolder is a FieldDetailsRow
     * and the cast holds for any row that has been bound.
     */
    private fun handleRowClick(view: View?) {
        val fragment = fragmentRef.get()
        if (fragment == null) return

        if (view == null) return
        val row = view.getTag() as FieldDetailsRow
        val itemType = row.fieldType

        when (itemType) {
            // Opens on the stored millisecond timestamp, or on the current time when none is
            // stored; the picker's three results are passed on unchanged to
            // setPurchaseDateFromPicker.
            PersonalDataField.PURCHASE_DATE -> DialogHelper.showDatePickerDialog(
                fragment.activity, if (fragmentRef.get()?.getPersonalData()!!.purchaseDate == null) Date() else Calendar.getInstance().also {
                    it.timeInMillis = fragmentRef.get()?.getPersonalData()!!.purchaseDate!!
                }.time,
                true,
                true
            ) { isCleared: Boolean, isUndefined: Boolean, date: Date? ->
                setPurchaseDateFromPicker(
                    row,
                    isCleared,
                    isUndefined,
                    date
                )
            }

            // Numeric keyboard that allows a sign and a decimal point, prefilled with the
            // formatted current price; the extra Cancel button only dismisses, so nothing is
            // written or marked changed.
            PersonalDataField.PURCHASE_PRICE -> DialogHelper.showTextInputDialogWithButtons(
                fragment.activity, InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER,
                fragment.getString(R.string.price), "", "",
                fragmentRef.get()?.getPersonalData()!!.formattedPurchasePrice,
                { value: String? -> setPurchasePriceFromText(row, value) },
                DialogHelper.ButtonOption(fragment.getString(R.string.cancel)) { dialog: DialogInterface, which: Int -> dismissPurchasePriceDialog(dialog, which) },
                false, null
            )

            PersonalDataField.PURCHASE_CURRENCY -> {
                var currency = Currency.UNDEFINED
                // valueOf throws for a string that is not an enum constant name, for example the
                // empty string stored for UNDEFINED, so such values fall back to UNDEFINED. A null
                // currency maps to UNDEFINED's own name.
                try {
                    currency = Currency.valueOf(fragmentRef.get()?.getPersonalData()!!.purchaseCurrency ?: currency.name)
                } catch (e: Exception) {
                    // Do nothing
                }
                DialogHelper.showCurrencyDialog(
                    fragment.activity,
                    currency,
                    object : DialogHelper.CurrencyListener {
                        override fun onSelected(selectedCurrency: Currency?) {
                            // UNDEFINED is stored as the empty string, so binding shows the
                            // not-set placeholder for it.
                            fragmentRef.get()?.getPersonalData()!!.purchaseCurrency = if (selectedCurrency == Currency.UNDEFINED) "" else selectedCurrency?.name
                            changedFields.add(row.fieldType)
                            notifyItemChanged(rows.indexOf(row))
                        }

                        override fun onCancel() {}
                    }
                )
            }

            PersonalDataField.PURCHASE_PLACE -> {
                // Prefilled with the current place; the entered text is stored as is by
                // setPurchasePlaceFromText.
                DialogHelper.showTextInputDialog(
                    fragment.activity, InputType.TYPE_CLASS_TEXT,
                    fragment.getString(R.string.place), fragmentRef.get()?.getPersonalData()!!.purchasePlace, null,
                    { value: String? -> setPurchasePlaceFromText(row, value) }
                )
            }

            PersonalDataField.VALUE_DATE -> DialogHelper.showDatePickerDialog(
                fragment.activity, if (fragmentRef.get()?.getPersonalData()!!.valueDate == null) Date() else Calendar.getInstance().also {
                    it.timeInMillis = fragmentRef.get()?.getPersonalData()!!.valueDate!!
                }.time,
                true,
                true
            ) { isCleared: Boolean, isUndefined: Boolean, date: Date? ->
                setValueDateFromPicker(
                    row,
                    isCleared,
                    isUndefined,
                    date
                )
            }

            PersonalDataField.VALUE_PRICE -> DialogHelper.showTextInputDialogWithButtons(
                fragment.activity, InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER,
                fragment.getString(R.string.price), "", "",
                fragmentRef.get()?.getPersonalData()!!.formattedValuePerAmount,
                { value: String? -> setValuePriceFromText(row, value) },
                DialogHelper.ButtonOption(fragment.getString(R.string.cancel)) { dialog: DialogInterface, which: Int -> dismissValuePriceDialog(dialog, which) },
                false, null
            )

            PersonalDataField.VALUE_CURRENCY -> {
                var currency = Currency.UNDEFINED
                try {
                    // Same fallback as the purchase currency: any stored name that is not an enum
                    // constant leaves the dialog on UNDEFINED.
                    currency = Currency.valueOf(fragmentRef.get()?.getPersonalData()!!.valueCurrency ?: currency.name)
                } catch (e: Exception) {
                    // Do nothing
                }

                DialogHelper.showCurrencyDialog(
                    fragment.activity,
                    currency,
                    object : DialogHelper.CurrencyListener {
                        override fun onSelected(selectedCurrency: Currency?) {
                            fragmentRef.get()?.getPersonalData()!!.valueCurrency = if (selectedCurrency == Currency.UNDEFINED) "" else selectedCurrency?.name
                            changedFields.add(row.fieldType)
                            notifyItemChanged(rows.indexOf(row))
                        }

                        override fun onCancel() {}
                    }
                )
            }

            PersonalDataField.CONDITION -> {

                // The dialog starts on the stored condition, and the chosen text is written back
                // unchanged.
                DialogHelper.showConditionDialog(
                    fragment.activity,
                    fragmentRef.get()?.getPersonalData()!!.condition
                ) { value: String? -> setConditionFromText(row, value) }
            }

            else -> {
                TODO("Implement for " + row.fieldType)
            }
        }
    }

    /**
     * A cleared picker and an undefined picker both store null; only a picked date stores its
     * epoch milliseconds.
     */
    private fun setValueDateFromPicker(row: FieldDetailsRow, isCleared: Boolean, isUndefined: Boolean, date: Date?) {
        if (isCleared) {
            fragmentRef.get()?.getPersonalData()!!.valueDate = null
        } else if (isUndefined) {
            fragmentRef.get()?.getPersonalData()!!.valueDate = null
        } else {
            fragmentRef.get()?.getPersonalData()!!.valueDate = date!!.time
        }

        // indexOf finds the row by equality, and the rebind at that position picks up the new
        // value and the changed colour.
        changedFields.add(row.fieldType)
        notifyItemChanged(rows.indexOf(row))
    }

    private fun setPurchaseDateFromPicker(row: FieldDetailsRow, isCleared: Boolean, isUndefined: Boolean, date: Date?) {
        if (isCleared) {
            fragmentRef.get()?.getPersonalData()!!.purchaseDate = null
        } else if (isUndefined) {
            fragmentRef.get()?.getPersonalData()!!.purchaseDate = null
        } else {
            fragmentRef.get()?.getPersonalData()!!.purchaseDate = date!!.time
        }

        changedFields.add(row.fieldType)
        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * Commas become dots before parsing, so "12,50" is stored as 12.5. Null input or text that
     * does not parse, such as "abc", stores -1.0.
     */
    private fun setPurchasePriceFromText(row: FieldDetailsRow, value: String?) {
        if (value == null) {
            fragmentRef.get()?.getPersonalData()!!.purchasePrice = -1.0
        } else {
            try {
                fragmentRef.get()?.getPersonalData()!!.purchasePrice = value.replace(',', '.').toDouble()
            } catch (e: Exception) {
                fragmentRef.get()?.getPersonalData()!!.purchasePrice = -1.0
            }
        }

        changedFields.add(row.fieldType)
        notifyItemChanged(rows.indexOf(row))
    }

    private fun dismissPurchasePriceDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Same parsing as the purchase price, but written to valuePrice while the dialog was prefilled
     * from formattedValuePerAmount.
     */
    private fun setValuePriceFromText(row: FieldDetailsRow, value: String?) {
        if (value == null) {
            fragmentRef.get()?.getPersonalData()!!.valuePrice = -1.0
        } else {
            try {
                fragmentRef.get()?.getPersonalData()!!.valuePrice = value.replace(',', '.').toDouble()
            } catch (e: Exception) {
                fragmentRef.get()?.getPersonalData()!!.valuePrice = -1.0
            }
        }

        changedFields.add(row.fieldType)
        notifyItemChanged(rows.indexOf(row))
    }

    private fun dismissValuePriceDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The text is stored as given, null included, and the row is then marked changed.
     */
    private fun setPurchasePlaceFromText(row: FieldDetailsRow, value: String?) {
        fragmentRef.get()?.getPersonalData()!!.purchasePlace = value
        changedFields.add(row.fieldType)
        notifyItemChanged(rows.indexOf(row))
    }

    private fun setConditionFromText(row: FieldDetailsRow, value: String?) {
        fragmentRef.get()?.getPersonalData()!!.condition = value
        changedFields.add(row.fieldType)
        notifyItemChanged(rows.indexOf(row))
    }


    /**
     * Section rows get their label text, and field rows get their label, current value, change
     * colour and tag.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fragment = fragmentRef.get()
        if (fragment == null) return

        // Every holder comes from RowType.createViewHolder, and the cast assumes each one exposes
        // its rowType.
        val rowType = (holder as RowViewHolder).rowType
        when (rowType) {
            RowType.SECTION_TITLE -> {
                val sectionTitleViewHolder = holder as SectionTitleViewHolder
                val row = rows[position] as SectionRow
                sectionTitleViewHolder.title.setText(fragment.context!!.getString(row.section.label()))
            }

            RowType.SINGLE_LINE_DETAILS -> {
                val singleLineDetailsViewHolder = holder as SingleLineViewHolder
                var row = rows[position] as FieldDetailsRow
                val labelText = holder.itemView.context.getString(row.fieldType.labelResId)
                singleLineDetailsViewHolder.title.text = labelText
                // A field with an empty label hides its title view rather than showing a blank
                // line.
                TextUtils.isEmpty(labelText).let { singleLineDetailsViewHolder.title.visibility = if (it) View.GONE else View.VISIBLE }

                // Fields not listed below keep the empty string and so show the placeholder.
                var valueText: String? = ""
                when (row.fieldType) {
                    PersonalDataField.PURCHASE_DATE -> valueText = AppUtils.formatDate(fragmentRef.get()?.getPersonalData()!!.purchaseDate)
                    PersonalDataField.PURCHASE_PRICE -> valueText = fragmentRef.get()?.getPersonalData()!!.formattedPurchasePrice
                    PersonalDataField.PURCHASE_CURRENCY -> valueText = fragmentRef.get()?.getPersonalData()!!.purchaseCurrency ?: ""
                    PersonalDataField.PURCHASE_PLACE -> valueText = fragmentRef.get()?.getPersonalData()!!.purchasePlace ?: ""

                    PersonalDataField.VALUE_DATE -> valueText = AppUtils.formatDate(fragmentRef.get()?.getPersonalData()!!.valueDate)
                    PersonalDataField.VALUE_PRICE -> valueText = fragmentRef.get()?.getPersonalData()!!.formattedValuePerAmount
                    PersonalDataField.VALUE_CURRENCY -> valueText = fragmentRef.get()?.getPersonalData()!!.valueCurrency ?: ""

                    PersonalDataField.CONDITION -> valueText = fragmentRef.get()?.getPersonalData()!!.condition ?: ""
                    else -> {}
                }

                // TextUtils.isEmpty is true for both null and "", so a null formatted price or an
                // unset date also shows the placeholder.
                if (TextUtils.isEmpty(valueText)) {
                    singleLineDetailsViewHolder.valueText.visibility = View.GONE
                    singleLineDetailsViewHolder.valuePlaceholder.visibility = View.VISIBLE
                    singleLineDetailsViewHolder.valuePlaceholder.text = singleLineDetailsViewHolder.itemView.context.getString(R.string.not_set_value_placeholder)
                } else {
                    singleLineDetailsViewHolder.valueText.visibility = View.VISIBLE
                    singleLineDetailsViewHolder.valueText.text = valueText
                    singleLineDetailsViewHolder.valuePlaceholder.visibility = View.GONE
                }

                // A field edited through this adapter is drawn in the selected colour; otherwise
                // the normal details colour is used.
                if (changedFields.contains(row.fieldType)) {
                    singleLineDetailsViewHolder.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.blue_selectedColor))
                } else {
                    singleLineDetailsViewHolder.valueText.setTextColor(ThemeUtils.getThemeColor(fragment.context, R.attr.detailspage_textColor))
                }

                // Hide value icons
                singleLineDetailsViewHolder.valueSingleIcon.visibility = View.GONE
                // Holders are recycled, so icons left over from an earlier binding are removed
                // before the container is hidden.
                singleLineDetailsViewHolder.valueIconsContainer.removeAllViews()
                singleLineDetailsViewHolder.valueIconsContainer.visibility = View.GONE

                // Disclosure icon only for disclosable fields
                singleLineDetailsViewHolder.disclosureIcon.visibility = if (row.fieldType.hasDisclosure()) View.VISIBLE else View.GONE

                // handleRowClick reads this tag to learn which field was tapped.
                singleLineDetailsViewHolder.itemView.tag = row
            }

            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType, so indexing values() turns it back
        // into the same RowType.
        val rowType = RowType.values()[viewType]
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(rowType.layoutRes, parent, false)
        val viewHolder = rowType.createViewHolder(itemView)

        // Section titles stay non-clickable; every other holder routes taps to handleRowClick.
        if (viewHolder !is SectionTitleViewHolder) {
            // set listener
            itemView.setOnClickListener { view: View? ->
                handleRowClick(view)
            }
        }

        return viewHolder
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until getItemCount().
     */
    fun getRow(position: Int): PersonalDataRow {
        return rows[position]
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The ordinal round-trips through onCreateViewHolder, so RowType's order must stay stable for
     * as long as the adapter is in use.
     */
    override fun getItemViewType(position: Int): Int = rows[position].rowType.ordinal


}
