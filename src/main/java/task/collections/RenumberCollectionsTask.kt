/*
 * Gives consecutive collection numbers to every disc that is not yet in the collection. Numbering
 * starts at ItemDatabase.getNextCollectionNum, and each disc is sent to the server, then saved
 * locally with the server's PersonalDataChanged time. A weakly held listener gets 0 of 1 from
 * onPreExecute, a progress call per disc, and errorMessage from onPostExecute. Processing stops at
 * the first call or save that sets errorMessage, and discs numbered before that keep their
 * numbers.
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

internal class RenumberCollectionsTask(private val listenerWeakRef: WeakReference<RenumberListener?>) : AsyncTask<Unit?, Void?, Unit?>() {
   private var errorMessage: String? = null

   //region Methods
   protected fun renumberCollections(vararg params: Unit?) {
      val database: ItemDatabase = ItemDatabase
      val itemsNotInCollection: ArrayList<Disc2> = database.getItemIdsNotInCollection()
      // Starting point for the run; if it returns 10 and three discs succeed, they get 10, 11 and
      // 12.
      var collectionNumber = database.getNextCollectionNum()
      var i = 0
      for (disc in itemsNotInCollection) {
         val apiCall = ApiCall(ApiEndpoint.ChangeTitleCollectionNumber)
         apiCall.addParam("titleid", disc.idOnServer)
         // The number is turned into a string by concatenation, because request parameters are
         // passed as text.
         apiCall.addParam("collectionnumber", "" + collectionNumber)
         apiCall.execute()
         if (!apiCall.hasError()) {
            errorMessage = apiCall.getError()
            break
         }
         val response: GenericApiResponseParser<HashMap<String, String>> = apiCall.getParser() as GenericApiResponseParser<HashMap<String, String>>
         val map: HashMap<String, String> = response.result
         disc.loadField(ItemField.COLLECTION_NUMBER)
         disc.crew.personalDataChanged = MediaUtils.parseDateMillis(map["PersonalDataChanged"])
         disc.crew.collectionNumber = collectionNumber
         errorMessage = disc.saveFieldValues(arrayListOf(ItemField.COLLECTION_NUMBER, ItemField.PERSONAL_DATA_CHANGED))
         // Breaking here skips the increment, so the next run's getNextCollectionNum decides where
         // numbering resumes.
         if (errorMessage != null) break
         AppSettings.setSynchronizedDate(map["SynchronizedDate"])
         // Incremented only after a successful save, so numbers stay contiguous across the discs
         // that were stored.
         collectionNumber++
         val listener: RenumberListener? = listenerWeakRef.get()
         // Sent after the disc is saved and the number advanced; the index runs from 0 to size
         // minus 1.
         listener?.onRenumberProgress(i, itemsNotInCollection.size)
         i++
      }
   }

   protected fun onRenumberFinished(v: Unit?) {
      super.onPostExecute(v)
      val listener: RenumberListener? = listenerWeakRef.get()
      // Also called when errorMessage is null, which signals that every disc was handled.
      listener?.onRenumberError(errorMessage)
   }

   protected override fun doInBackground(vararg params: Unit?): Unit? {
      renumberCollections(*params)
      return Unit
   }

   protected override fun onPostExecute(result: Unit?) {
      onRenumberFinished(result)
   }

   protected override fun onPreExecute() {
      super.onPreExecute()
      val listener: RenumberListener? = listenerWeakRef.get()
      listener?.onRenumberProgress(0, 1)
   }

   interface RenumberListener {
      fun onRenumberProgress(current: Int, total: Int)
      fun onRenumberError(error: String?)
   } //endregion
}
