/*
 * Collects a website address in a single text field and returns it as the coverPath of a
 * MissingDataItem. While the user types, the owning fragment's menu title is tinted active for any
 * non-empty text and inactive when the field is empty. The reference is weak, so nothing happens
 * once the fragment is gone. bindViews must run first so the field exists when toData reads it.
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

class WebsiteEditor(
    context: Context,
    fragmentWeakRef: WeakReference<*>
) : ContributeEditor(
    context, fragmentWeakRef, ContributionField.WEBSITE
) {
    private var websiteField: EditText? = null

    override fun getLayoutRes(): Int = R.layout.contribute_website

    override fun bindViews(editorView: View) {
        websiteField = editorView.findViewById(R.id.website)
        websiteField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Focus goes to the field so the user can type straight away.
        websiteField?.requestFocus()
    }

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            // The text is passed on as typed, with no trimming or format check.
            coverPath = websiteField?.text.toString()
        }
    }
}
