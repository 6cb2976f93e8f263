/*
 * Edits the count-as value with a single text field. bindViews finds the field, tints the hosting
 * fragment's menu title on each edit and focuses the field. toData copies the field's text into a
 * MissingDataItem.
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

class CountAsEditor(context: Context, fragmentWeakRef: WeakReference<*>)
    : ContributeEditor(context, fragmentWeakRef, ContributionField.COUNT_AS) {

    private var countAsField: EditText? = null

    /**
     * The text is stored in coverPath exactly as typed, with no trimming. An empty field gives an
     * empty string.
     */
    override fun toData(): MissingDataItem {
        val item = MissingDataItem()
        item.coverPath = countAsField?.text.toString()
        return item
    }

    override fun getLayoutRes(): Int = R.layout.contribute_count_as

    override fun bindViews(editorView: View) {
        countAsField = editorView.findViewById<View>(R.id.count_as) as EditText
        countAsField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // The menu title is tinted active for any non-empty text, including spaces only, and
            // inactive once the field is cleared. If the fragment has been collected, the weak
            // reference yields null and nothing is tinted.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    val fragment = fragmentRef.get() as AddMissingDataFieldFragment?
                    fragment?.tintMenuTitle(false)
                }
                else {
                    val fragment = fragmentRef.get() as AddMissingDataFieldFragment?
                    fragment?.tintMenuTitle(true)
                }
            }
        })
        countAsField?.requestFocus()
    }
}
