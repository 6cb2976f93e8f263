/*
 * Runs in the background over every item id in ItemDatabase, asking the server for each title's
 * box-set info and building two maps. discsById stores each returned disc by its server id, and
 * missingTitlesByBoxSet lists the box-set entries that the local database does not have. Progress
 * goes to a weakly held listener during the loop. onPostExecute then hands the listener the error
 * string and both maps on the UI thread, after the background work has finished.
 */
package task.collections

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.Disc2
import java.lang.ref.WeakReference

internal class BoxSetTitlesTask constructor(private val listenerWeakRef: WeakReference<BoxSetTitlesListener?>) : AsyncTask<Unit?, Void?, String?>() {
   /**
    * Keyed by the box-set disc's server id; a key is created only when at least one of its entries
    * is reported absent.
    */
   private val missingTitlesByBoxSet: HashMap<String?, ArrayList<String?>>
   private val discsById: HashMap<String?, Disc2?>

   //region Methods
   protected fun loadBoxSetTitles(vararg params: Unit?): String? {
      val ids: ArrayList<String?> = ItemDatabase.getAllIds()
      var i = 0
      for (itemId in ids) {
         // The weak reference is re-read on each pass because the listener may be collected
         // mid-run; progress is sent before each call, so 3 ids report 0, 1 and 2 of 3.
         val listener: BoxSetTitlesListener? = listenerWeakRef.get()
         listener?.onBoxSetProgress(i, ids.size)
         val apiCall = ApiCall(ApiEndpoint.GetTitlesInBoxSet)
         apiCall.addParam("titleid", itemId ?: "")
         apiCall.execute()
         if (!apiCall.hasError()) return apiCall.getError()
         val response: GenericApiResponseParser<Disc2> = apiCall.getParser() as GenericApiResponseParser<Disc2>
         val disc: Disc2 = response.result
         // A later disc with the same server id replaces the earlier entry.
         discsById[disc.idOnServer] = disc
         for (boxSetItem in disc.boxSetInfo.entries) {
            val exist = ItemDatabase.hasDiscItem(boxSetItem.idOnServer)
            exist.hasError()
            // Only an explicit false counts as missing; a null value leaves the entry out.
            if (exist.value == false) {
               if (!missingTitlesByBoxSet.containsKey(disc.idOnServer)) missingTitlesByBoxSet[disc.idOnServer] = ArrayList<String?>()
               missingTitlesByBoxSet[disc.idOnServer]!!.add(boxSetItem.idOnServer)
            }
         }
         i++
      }
      return null
   }

   protected fun onBoxSetTitlesFinished(error: String?) {
      super.onPostExecute(error)
      val listener: BoxSetTitlesListener? = listenerWeakRef.get()
      // If the listener has been collected, the maps and error are dropped without notice.
      listener?.onBoxSetsLoaded(error, discsById, missingTitlesByBoxSet)
   }

   protected override fun doInBackground(vararg params: Unit?): String? {
      return loadBoxSetTitles(*params)
   }

   protected override fun onPostExecute(result: String?) {
      onBoxSetTitlesFinished(result)
   }

   init {
      missingTitlesByBoxSet = HashMap<String?, ArrayList<String?>>()
      discsById = HashMap<String?, Disc2?>()
   }

   interface BoxSetTitlesListener {
      fun onBoxSetsLoaded(error: String?, discsById: HashMap<String?, Disc2?>?, missingTitlesByBoxSet: HashMap<String?, ArrayList<String?>>?)
      fun onBoxSetProgress(current: Int, total: Int)
   } //endregion
}
