/*
 * Edits a single tagline text field for a contribution. While the user types, a text watcher tints
 * the host fragment's menu title, turning it on for non-empty text and off when the field becomes
 * empty. toData returns the current text in the coverPath field of a new MissingDataItem.
 */
package app.contribute

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import app.movies.ContributionField
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class TaglineEditor(context: Context, fragmentWeakRef: WeakReference<*>) :
    ContributeEditor(context, fragmentWeakRef, ContributionField.TAGLINE) {

    private var taglineInput: EditText? = null

    override fun getLayoutRes() = R.layout.contribute_tagline

    override fun bindViews(editorView: View) {
        taglineInput = editorView.findViewById(R.id.tagline)
        taglineInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // The tint follows only whether the current text is empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == 0) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Focus is requested once, when the views are bound.
        taglineInput?.requestFocus()
    }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        data.coverPath = taglineInput?.text.toString()
        return data
    }
}
