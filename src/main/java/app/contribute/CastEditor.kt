/*
 * Editor for the cast field: it inflates contribute_cast but binds no views, and toData returns a
 * new MissingDataItem with nothing filled in.
 */
package app.contribute

import android.content.Context
import android.view.View
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class CastEditor(context: Context, fragmentWeakRef: WeakReference<*>)
    : ContributeEditor(context, fragmentWeakRef, ContributionField.CAST) {

    override fun toData(): MissingDataItem {
        return MissingDataItem()
    }

    override fun getLayoutRes(): Int = R.layout.contribute_cast

    override fun bindViews(editorView: View) {
    }
}
