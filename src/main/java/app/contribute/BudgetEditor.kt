/*
 * Edits the budget through a single text field that takes focus when bound. On each text change
 * the menu title is tinted on if the field is non-empty and off if it is empty. toData returns the
 * text as typed in coverPath.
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

class BudgetEditor(
    context: Context,
    fragmentRef: WeakReference<*>
) : ContributeEditor(context, fragmentRef, ContributionField.BUDGET) {

    private var budgetView: EditText? = null

    override fun getLayoutRes(): Int = R.layout.contribute_budget

    override fun bindViews(editorView: View) {
        budgetView = editorView.findViewById(R.id.budget)
        budgetView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any text counts as input, even whitespace, because only the length is checked.
                if (s.isEmpty()) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // Focus goes to the field right away, so the user can start typing without tapping it.
        budgetView?.requestFocus()
    }

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            // The text is passed on as typed, not parsed as a number; an empty field gives an
            // empty string.
            coverPath = budgetView?.text.toString()
        }
    }
}
