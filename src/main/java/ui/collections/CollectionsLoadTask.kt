/*
 * Fetches the user's movie collections from the server in English and fills the fragment's
 * collections list in the background. Each item is marked hidden when ItemDatabase reports a
 * matching item. onPreExecute shows the container and loading placeholder and hides the list and
 * empty view. showResult clears the fragment's task reference, gives up if the fragment or its
 * activity is gone, finishing or unavailable, and then either reloads the collections or shows an
 * ErrorDialog and the empty state. The fragment is held only through a weak reference.
 */
package ui.collections

import android.app.Activity
import android.os.AsyncTask
import android.view.View
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.discover.DiscoverMovieCollectionsFragment
import app.movies.MovieCollectionItem
import java.lang.ref.WeakReference
import ui.dialogs.ErrorDialog

internal class CollectionsLoadTask(private val fragmentWeakRef: WeakReference<DiscoverMovieCollectionsFragment?>) : AsyncTask<Void?, Void?, ApiCall>() {
   //region Methods
   protected fun loadCollections(vararg params: Void?): ApiCall {
      val fragment = fragmentWeakRef.get()
      // Cleared before the request so a rerun does not duplicate entries; if the fragment is gone,
      // fetched items are simply discarded.
      fragment?.collections?.clear()
      val apiCall = ApiCall(ApiEndpoint.GetMovieCollectionsForUser)
      apiCall.addParam("languagecode", "en")
      apiCall.execute()
      if (apiCall.hasError()) {
         val response: GenericApiResponseParser<ArrayList<MovieCollectionItem>> = apiCall.getParser() as GenericApiResponseParser<ArrayList<MovieCollectionItem>>
         val collectionItems: ArrayList<MovieCollectionItem> = response.getResult()
         for (collectionItem in collectionItems) {
            val exist = ItemDatabase.checkMovieCollectionItemExists(collectionItem.idOnServer)
            exist.hasError()
            // Hidden only on a definite true; false or null leave the item visible.
            collectionItem.isHidden = exist.value == true
            fragment?.collections?.add(collectionItem)
         }
      }
      // The call object itself is returned so showResult can read its status and error text on the
      // UI thread.
      return apiCall
   }

   protected override fun doInBackground(vararg params: Void?): ApiCall {
      return loadCollections(*params)
   }

   protected override fun onPostExecute(result: ApiCall) {
      showResult(result)
   }

   protected fun showResult(apiCall: ApiCall) {
      super.onPostExecute(apiCall)
      val fragment = fragmentWeakRef.get() ?: return
      // Cleared before the checks below, so the fragment can start a new load even when this
      // result is thrown away.
      fragment.setLoadTask(null)
      if (fragment.getActivity() == null) return
      val activity: Activity? = fragment.getActivity()
      // Skips all view work for a finishing activity or an unavailable fragment, so no dialog
      // appears on a closing screen.
      if ((activity != null && activity.isFinishing) || fragment.isUnavailable) return
      if (apiCall.hasError()) {
         fragment.reloadCollections()
      } else {
         ErrorDialog(fragment.getActivity(), apiCall.getError())
         fragment.showEmptyState()
      }
   }

   protected override fun onPreExecute() {
      super.onPreExecute()
      // The reference is read again for each view; if it has been cleared, that step is skipped.
      fragmentWeakRef.get()?.collectionsContainer?.setVisibility(View.VISIBLE)
      fragmentWeakRef.get()?.recyclerView?.setVisibility(View.GONE)
      fragmentWeakRef.get()?.emptyPlaceholder?.setVisibility(View.GONE)
      fragmentWeakRef.get()?.loadingPlaceholder?.setVisibility(View.VISIBLE)
   } //endregion
}
