/*
 * Collects a title and a sort title for contribution. Each field's watcher checks both fields and
 * turns the fragment's menu tint on only when both have text. Emptying either field clears the
 * tint, and toData returns the two texts in coverPath and backCoverPath.
 */
package app.contribute

import app.movies.ContributionField
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import dk.alvelor.mymovies4forandroidfree.R
import app.movies.ItemField
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import java.lang.ref.WeakReference

class TitleEditor(context: Context, fragmentWeakRef:WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.TITLE) {

    private var titleField: EditText? = null
    private var sortTitleField: EditText? = null

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        data.coverPath = titleField?.text.toString()
        data.backCoverPath = sortTitleField?.text.toString()
        return data
    }

    override fun getLayoutRes(): Int =
        R.layout.contribute_title

    override fun bindViews(editorView: View) {
        this.titleField = editorView.findViewById(R.id.title)
        this.titleField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            // When the edited field has text but the other is empty, the tint is left as it is. It
            // was already cleared when a field last became empty, or was never set.
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                if (text.isEmpty()) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    val sortTitleText = sortTitleField?.text
                    if (!TextUtils.isEmpty(sortTitleText)) {
                        (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                    }
                }
            }
        })
        // The sort-title field is looked up after the title watcher is added, which works because
        // that watcher reads sortTitleField only when text changes.
        this.sortTitleField = editorView.findViewById(R.id.sort_title)
        this.sortTitleField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                if (text.isEmpty()) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    val titleText = titleField?.text
                    if (!TextUtils.isEmpty(titleText)) {
                        (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                    }
                }
            }
        })
        // Focuses the title so typing starts there.
        this.titleField?.requestFocus()

    }

}
