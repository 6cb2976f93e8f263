/*
 * Sends collection number -1 to the server for every disc currently in the collection, one call
 * per disc, and copies each result into the local item and the stored synchronization date. A
 * weakly held listener gets 0 of 1 from onPreExecute and a progress call after each disc. On
 * completion it receives errorMessage. The loop stops at the first call or save that sets
 * errorMessage, and discs handled before that keep their new values.
 */
package task.collections

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.ItemField
import app.movies.Disc2
import app.util.MediaUtils
import java.lang.ref.WeakReference
import settings.AppSettings

internal class ClearCollectionNumbersTask(private val listenerWeakRef: WeakReference<ClearCollectionNumbersListener?>) : AsyncTask<Unit?, Void?, Unit?>() {
   /**
    * Written on the background thread and read in onPostExecute; it stays null when the collection
    * is empty.
    */
   private var errorMessage: String? = null

   //region Methods
   protected fun resetCollectionNumbers(vararg params: Unit?) {
      val database: ItemDatabase = ItemDatabase
      val itemsInCollection: ArrayList<Disc2> = database.getItemIdsInCollection()
      var i = 0
      for (disc in itemsInCollection) {
         val apiCall = ApiCall(ApiEndpoint.ChangeTitleCollectionNumber)
         apiCall.addParam("titleid", disc.idOnServer)
         apiCall.addParam("collectionnumber", "-1")
         apiCall.execute()
         if (!apiCall.hasError()) {
            errorMessage = apiCall.getError()
            break
         }
         val response: GenericApiResponseParser<HashMap<String, String>> = apiCall.getParser() as GenericApiResponseParser<HashMap<String, String>>
         val map: HashMap<String, String> = response.result
         disc.loadField(ItemField.COLLECTION_NUMBER)
         // The server's PersonalDataChanged value is parsed to millis and saved together with the
         // number, so local and server change times match.
         disc.crew.personalDataChanged = MediaUtils.parseDateMillis(map["PersonalDataChanged"])
         // The same -1 sent to the server is stored locally.
         disc.crew.collectionNumber = -1
         errorMessage = disc.saveFieldValues(arrayListOf(ItemField.COLLECTION_NUMBER, ItemField.PERSONAL_DATA_CHANGED))
         // A failed local save stops the loop before the synchronized date advances past this
         // disc.
         if (errorMessage != null) break
         AppSettings.setSynchronizedDate(map["SynchronizedDate"])
         val listener: ClearCollectionNumbersListener? = listenerWeakRef.get()
         // Reported after the disc is saved, so with 4 discs the listener sees 0 of 1 from
         // onPreExecute, then 0 through 3 of 4.
         listener?.onResetProgress(i, itemsInCollection.size)
         i++
      }
   }

   protected fun onResetFinished(v: Unit?) {
      super.onPostExecute(v)
      val listener: ClearCollectionNumbersListener? = listenerWeakRef.get()
      // Called on success as well; a null error is how the listener tells the run completed.
      listener?.onResetError(errorMessage)
   }

   protected override fun doInBackground(vararg params: Unit?): Unit? {
      resetCollectionNumbers(*params)
      return Unit
   }

   protected override fun onPostExecute(result: Unit?) {
      onResetFinished(result)
   }

   protected override fun onPreExecute() {
      super.onPreExecute()
      val listener: ClearCollectionNumbersListener? = listenerWeakRef.get()
      listener?.onResetProgress(0, 1)
   }

   interface ClearCollectionNumbersListener {
      fun onResetProgress(current: Int, total: Int)
      fun onResetError(error: String?)
   } //endregion
}
