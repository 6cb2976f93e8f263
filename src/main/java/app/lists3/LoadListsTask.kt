/*
 * Loads one page of lists on a background thread and hands them to a weakly held listener. It
 * first asks the server for a total count, stores it as limit in the shared collection settings,
 * then requests items from index+1 up to one page further, clamped to that limit. Each returned
 * list's owner is merged with the stored user and saved, and each list gets its local hidden flag
 * and in-collection count before being added to results.
 */
package app.lists3

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.DataFolders
import app.database.ItemDatabase
import app.lists2.ConnectedListsFragment
import app.movies.TitleListItem
import settings.AppSettings as SettingsManager
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * With pageSize 0, toItem becomes from-1, so no page request is made.
 */
class LoadListsTask(
    private val pageSize: Int,
    private val listenerRef: WeakReference<ListsListener>,
    private val mode: ConnectedListsFragment.ListMode,
    private val subtype: String?,
    private val sortBy: String?
) : AsyncTask<Unit, Unit, Unit>() {

    private var errorMessage: String? = null
    private val results = ArrayList<TitleListItem>()

    private fun loadLists(vararg params: Unit?) {
        // With no collection settings the task returns at once, and the listener gets an empty
        // list and a null error.
        val cs = ItemDatabase.collectionSettings ?: return

        // Count request
        val countCall = ApiCall(ApiEndpoint.GetListsCount)
        // In ConnectedLists mode subtype must be non-null or the !! throws; any other mode adds
        // none of these three parameters.
        when (mode) {
            ConnectedListsFragment.ListMode.ConnectedLists -> {
                countCall.addParam("listtype", "Movie")
                countCall.addParam("subtype", subtype!!)
                countCall.addParam("by", "")
            }
            ConnectedListsFragment.ListMode.UserLists -> {
                countCall.addParam("subtype", "")
                countCall.addParam("by", sortBy ?: "")
            }
            else -> {}
        }
        countCall.addParam("languagecode", SettingsManager.language.code)
        countCall.addParam("country", SettingsManager.country.displayName)
        countCall.execute()

        if (countCall.hasError()) {
            val totalCount = (countCall.parser as GenericApiResponseParser<Int?>).result
            if (totalCount != null) {
                // cs.limit is written here on the background thread, on the settings object shared
                // through ItemDatabase.
                cs.limit = totalCount

                // Example: index 20, pageSize 20, limit 35 gives from 21 and toItem 35. With index
                // 40, toItem 35 is below from 41, so no page request runs and results stay empty
                // with no error.
                val from = cs.index + 1
                val toItem = min(cs.limit, from + pageSize - 1)
                if (toItem >= from) {
                    val call = ApiCall(ApiEndpoint.GetLists)
                    // The same mode parameters as the count request, so the page is taken from the
                    // same set that was counted.
                    when (mode) {
                        ConnectedListsFragment.ListMode.ConnectedLists -> {
                            call.addParam("listtype", "Movie")
                            call.addParam("subtype", subtype!!)
                            call.addParam("by", "")
                        }
                        ConnectedListsFragment.ListMode.UserLists -> {
                            call.addParam("subtype", "")
                            call.addParam("by", sortBy ?: "")
                        }
                        else -> {}
                    }
                    call.addParam("languagecode", SettingsManager.language.code)
                    call.addParam("country", SettingsManager.country.displayName)
                    call.addParam("fromitem", from.toString())
                    call.addParam("toitem", toItem.toString())
                    call.execute()

                    if (call.hasError()) {
                        val lists = (call.parser as GenericApiResponseParser<ArrayList<TitleListItem>>).result
                        for (list in lists) {
                            val owner = list.owner
                            if (owner != null) {
                                // An owner with a null id is looked up under an empty creator id.
                                val creatorId = owner.userId ?: ""
                                val oldUser = ItemDatabase.loadUserByCreatorId(creatorId)
                                if (oldUser != null) {
                                    // Drop the cached avatar when the owner's avatar changed
                                    if (oldUser.avatarUrl != owner.avatarUrl) {
                                        val f = File(DataFolders.getUserAvatarPath(owner.userId!!))
                                        if (f.exists()) {
                                            f.delete()
                                        }
                                    }
                                    // The stored name replaces the one from the server, and
                                    // becomes "" when the stored name is null.
                                    owner.name = oldUser.name ?: ""
                                }
                                // The owner is saved whether or not it was found in the database.
                                owner.saveToDatabase()
                            }

                            // isHidden is true only when the first component of the lookup is
                            // exactly true; false or null gives false.
                            list.isHidden = ItemDatabase.checkListItemExists(list.idOnServer).first == true
                            // the row's count of the list's movies that are in the collection
                            list.index = list.childMovies.count { ItemDatabase.checkMovieExists(it.idOnServer).value == true }
                            results.add(list)
                        }
                    } else {
                        // The page's error text is kept, and results stay empty because nothing
                        // was added.
                        errorMessage = call.error
                    }
                }
            }
        } else {
            // The page request is never made, so results stay empty.
            errorMessage = countCall.error
        }
    }

    private fun deliverResult(result: Unit?) {
        super.onPostExecute(result)
        // The task's own results list is passed, and it is empty on every error path.
        listenerRef.get()?.onListsLoaded(errorMessage, results)
    }

    override fun doInBackground(vararg params: Unit?) {
        loadLists(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverResult(result)
    }

    interface ListsListener {
        fun onListsLoaded(errorMessage: String?, lists: ArrayList<TitleListItem>)
    }
}
