package app.contribute

import android.content.Context
import android.view.View
import app.fragments.MissingDataItem
import app.movies.ItemField2
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

/**
 * Has no inputs; toData always returns an empty MissingDataItem.
 */
class CastEditor(context: Context, fragmentWeakRef: WeakReference<*>)
    : ContributeEditor(context, fragmentWeakRef, ItemField2.CAST) {

    override fun toData(): MissingDataItem {
        return MissingDataItem()
    }

    override fun getLayoutRes(): Int = R.layout.contribute_cast

    override fun bindViews(editorView: View) {
    }
}
