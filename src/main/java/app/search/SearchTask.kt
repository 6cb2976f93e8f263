package app.search

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.TitleListItem
import java.lang.ref.WeakReference

/**
 * Searches the online catalogue for public title lists by title (SearchListByTitle) and hands the
 * lists, or the server's error, to the callback. The callback is held weakly.
 */
class SearchTask(private val callbackRef: WeakReference<out Callback>, private val query: String?) :
    AsyncTask<Unit, Unit, Unit>() {

    interface Callback {
        fun onSearchFinished(errorMessage: String?, result: ArrayList<TitleListItem>)
    }

    private var errorMessage: String? = null
    private val result = ArrayList<TitleListItem>()

    override fun doInBackground(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.SearchListByTitle)
        call.addParam("title", query ?: "")
        call.execute()
        if (call.isSuccessful()) {
            val parser = call.getParser() as GenericApiResponseParser<ArrayList<*>>
            parser.getResult()?.filterIsInstanceTo(result)
        } else {
            errorMessage = call.getError()
        }
    }

    override fun onPostExecute(unit: Unit?) {
        callbackRef.get()?.onSearchFinished(errorMessage, result)
    }
}
