/*
 * Collects a YouTube trailer id in a single text field and returns it as the coverPath of a
 * MissingDataItem. The text watcher tints the owning fragment's menu title active whenever the
 * field holds at least one character and inactive when it is empty. It does nothing once the weak
 * reference has been cleared. bindViews has to run before toData, since toData reads the field
 * that bindViews finds.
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

class YoutubeTrailerEditor(
    context: Context,
    fragmentWeakRef: WeakReference<*>
) : ContributeEditor(
    context, fragmentWeakRef, ContributionField.YOUTUBE_TRAILER_ID
) {
    private var trailerIdField: EditText? = null

    override fun getLayoutRes(): Int = R.layout.contribute_youtube_trailer_id

    override fun bindViews(editorView: View) {
        trailerIdField = editorView.findViewById(R.id.youtube_trailer_id)
        trailerIdField?.addTextChangedListener(object : TextWatcher {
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
        // Focus moves to the field so the id can be typed or pasted at once.
        trailerIdField?.requestFocus()
    }

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            // The id is stored exactly as entered, without trimming or checking its form.
            coverPath = trailerIdField?.text.toString()
        }
    }
}
