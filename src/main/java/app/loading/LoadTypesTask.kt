/*
 * Loads the list of type names for the type editor fragment off the main thread and hands it back
 * to that fragment. Before loading, the fragment's list is hidden and its loading indicator is
 * shown. The background step starts from the video source labels and adds stored series and movie
 * types. The fragment is held weakly, so each step checks that it still exists.
 */
package app.loading

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import app.database.ItemDatabase
import app.movies.VideoSource
import app.typeeditor.MovieAndSeriesTypeEditorFragment
import java.lang.ref.WeakReference

class LoadTypesTask(private val fragmentWeakRef: WeakReference<MovieAndSeriesTypeEditorFragment>) : AsyncTask<Void, Void, ArrayList<String>>() {
    override fun doInBackground(vararg params: Void?): ArrayList<String> {
        return loadTypes(*params)
    }

    override fun onPostExecute(result: ArrayList<String>) {
        deliverTypes(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        fragmentWeakRef.get()?.getRecyclerView()?.visibility = View.GONE
        fragmentWeakRef.get()?.getLoadingIndicator()?.visibility = View.VISIBLE
    }

    protected fun loadTypes(vararg params: Void?): ArrayList<String> {
        val result = ArrayList<String>()
        result.addAll(VideoSource.getLabels())

        // Prepend the stored series and movie types that are not in the list yet
        var da = ItemDatabase.getSerieItemTypes()
        if(TextUtils.isEmpty(da.second)) {
            for(str in da.first) {
                if (!result.contains(str))
                    // Inserting at index 0 reverses the stored order: labels ["X"] plus stored
                    // ["a","b"] give ["b","a","X"]; movie types end up ahead of series types.
                    result.add(0, str)
            }
        }
        var da2 = ItemDatabase.getMovieItemTypes()
        if(TextUtils.isEmpty(da2.second)) {
            for(str in da2.first) {
                if (!result.contains(str))
                    result.add(0, str)
            }
        }
        return result
    }

    protected fun deliverTypes(types: ArrayList<String>) {
        super.onPostExecute(types)

        // The fragment's task reference is cleared before the checks below, so it is cleared even
        // when the types are not shown.
        fragmentWeakRef.get()?.setLoadTask(null)
        val fragment = fragmentWeakRef.get()
        val act = fragment?.activity
        if (fragment != null && act != null && !act.isFinishing) {
            if(fragment.isUnavailable) return

            fragment.showTypes(types)
        }
    }
}
