/*
 * Loads the next page of title lists from the web service for a weakly held listener.
 * doInBackground asks for the total list count, derives a page range from how many lists are
 * already loaded, and fetches that range. For each list it refreshes the owner's local record and
 * flags whether the list is already stored locally. onPostExecute then hands any error and the
 * collected lists to the listener on the main thread.
 */
package app.lists

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.TitleListItem
import settings.AppSettings
import java.io.File
import java.lang.ref.WeakReference

class TitleListLoadTask (private val mPageSize: Int, private val listenerRef: WeakReference<ResultListener>) : AsyncTask<Unit, Unit, Unit>() {
    private var mErrorMessage: String? = null
    /**
     * Filled on the background thread and read in onPostExecute; stays empty when a step fails or
     * nothing is left to load.
     */
    private val mTitleLists = ArrayList<TitleListItem>()

    interface ResultListener {
        fun onListLoaded(errorMessage: String?, titleLists: ArrayList<TitleListItem>?)
    }

    override fun doInBackground(vararg params: Unit) {
        val collectionSettings = ItemDatabase.getCollectionSettings()
        // Without collection settings there is no loaded count to page from, so the task ends with
        // no error and an empty result.
        if (collectionSettings != null) {
            val call = ApiCall(ApiEndpoint.GetListsCount)
            call.addParam("listtype", "")
            call.addParam("languagecode", AppSettings.language.mCode)
            call.addParam("country", AppSettings.country.mInnerName)
            call.execute()
            if (call.isSuccessful()) {
                val parserCount = call.parser as GenericApiResponseParser<Int?>
                val totalCount = parserCount.getResult()
                if (totalCount != null) {
                    collectionSettings.setTotalCount(totalCount)
                    // Example: 20 lists loaded, page size 10 and total 25 give fromItem 21 and
                    // toItem 25. Once the loaded count reaches the total, toItem falls below
                    // fromItem and no request is made.
                    val fromItem = collectionSettings.getLoadedCount() + 1
                    val toItem = Math.min(collectionSettings.getTotalCount(), fromItem + mPageSize - 1)
                    if (toItem >= fromItem) {
                        val call2 = ApiCall(ApiEndpoint.GetLists)
                        call2.addParam("listtype", "")
                        call2.addParam("languagecode", AppSettings.language.mCode)
                        call2.addParam("country", AppSettings.country.mInnerName)
                        call2.addParam("fromitem", java.lang.String.valueOf(fromItem))
                        call2.addParam("toitem", java.lang.String.valueOf(toItem))
                        call2.execute()
                        if (call2.isSuccessful()) {
                            val parserTitleLists = call2.parser as GenericApiResponseParser<ArrayList<TitleListItem>>
                            val titleLists = parserTitleLists.getResult()
                            for (titleList in titleLists) {
                                val owner = titleList.getOwner()
                                if (owner != null) {
                                    val user = ItemDatabase.loadUserByCreatorId(owner.getUserId() ?: "")
                                    if (user != null) {
                                        // The cached avatar is outdated when the avatar URL has changed
                                        if (user.getAvatarUrl() != owner.getAvatarUrl()) {
                                            val avatarFile = File(DataFolders.getUserAvatarPath(owner.getUserId()!!))
                                            if (avatarFile.exists()) {
                                                avatarFile.delete()
                                            }
                                        }
                                        // The owner takes the name stored locally for this user in
                                        // place of the one in the reply. The owner is saved
                                        // whether or not a local user was found.
                                        owner.setName(user.getName() ?: "")
                                    }
                                    owner.saveToDatabase()
                                }
                                val existingList = ItemDatabase.checkListItemExists(titleList.getId())
                                // A null exists flag counts as not existing.
                                titleList.setExistsLocally(existingList.getExists() == true)
                                mTitleLists.add(titleList)
                            }
                        } else {
                            mErrorMessage = call2.error
                        }
                    }
                }
            } else {
                mErrorMessage = call.error
            }
        }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        val listener = listenerRef.get()
        // While still referenced, the listener receives the list even alongside an error message;
        // a cleared reference means nothing is delivered.
        listener?.onListLoaded(mErrorMessage, mTitleLists)
    }
}
