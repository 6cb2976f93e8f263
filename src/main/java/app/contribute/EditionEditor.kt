/*
 * Lets the user type an edition text, which toData puts into coverPath, and keeps the fragment's
 * menu title tinted as enabled while the field holds any text and disabled while it is empty.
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

class EditionEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.EDITION) {
    override fun getLayoutRes(): Int =
        R.layout.contribute_edition
    private var editText: EditText? = null

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            coverPath = editText?.text.toString()
        }
    }

    override fun bindViews(editorView: View) {
        editText = editorView.findViewById<View>(R.id.edition) as EditText
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // The tint follows only edits; binding the field does not set it.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val fragment = fragmentWeakRef.get() ?: return
                if (charSequence.isEmpty()) {
                    fragment.tintMenuTitle(false)
                } else {
                    fragment.tintMenuTitle(true)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // Focuses the field as soon as the view is bound.
        editText?.requestFocus()
    }
}
