/*
 * Collects a revenue figure as free text in one EditText, keeps the fragment's menu title tinted
 * while the field holds any characters, and hands the typed text back from toData.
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

class RevenueEditor(context: Context, fragmentWeakRef: WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.REVENUE) {
    private var editText: EditText? = null

    override fun getLayoutRes() = R.layout.contribute_revenue

    override fun bindViews(editorView: View) {
        editText = editorView.findViewById(R.id.revenue)
        // Only onTextChanged acts; TextWatcher requires the other two callbacks.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The tint tracks whether the whole current text is empty. A collected fragment
                // skips the call.
                val fragment = fragmentWeakRef.get() as AddMissingDataFieldFragment?
                fragment?.tintMenuTitle(s.length != 0)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // The field takes focus when the editor is bound.
        editText?.requestFocus()
    }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        // Revenue is kept as typed text. Nothing here parses it or checks that it is a number.
        data.coverPath = editText?.text.toString()
        return data
    }
}
