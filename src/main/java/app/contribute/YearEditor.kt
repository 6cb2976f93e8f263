/*
 * Collects a production year from a single EditText. While the user types, the fragment's menu
 * title is tinted on whenever the field has text and off when it is empty, and toData returns the
 * raw text in the item's coverPath field.
 */
package app.contribute

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class YearEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.PRODUCTION_YEAR) {

    private var yearField: EditText? = null

    override fun getLayoutRes(): Int =
        R.layout.contribute_production_year

    /**
     * Returns the text exactly as typed, with no parsing, so an empty field gives an empty string.
     */
    override fun toData(): MissingDataItem {
        val result = MissingDataItem()
        result.coverPath = yearField?.text.toString()
        return result
    }

    override fun bindViews(editorView: View) {
        yearField = editorView.findViewById(R.id.production_year)
        yearField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Only emptiness is checked, so any non-empty text, digits or not, turns the tint on.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    fragmentRef.get()?.tintMenuTitle(false)
                } else {
                    fragmentRef.get()?.tintMenuTitle(true)
                }
            }
        })
        // Focus is requested right after binding so that typing goes straight into the year field.
        yearField?.requestFocus()
    }
}
