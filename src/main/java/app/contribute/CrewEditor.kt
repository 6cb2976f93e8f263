/*
 * Editor for the CREW contribution field. It inflates contribute_crew, wires no views, and returns
 * a fresh, empty MissingDataItem from toData, so nothing in that layout is read back.
 */
package app.contribute

import android.content.Context
import android.view.View
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class CrewEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.CREW) {

    override fun getLayoutRes(): Int =
        R.layout.contribute_crew

    override fun toData(): MissingDataItem {
        return MissingDataItem()
    }

    override fun bindViews(editorView: View) {
    }
}
