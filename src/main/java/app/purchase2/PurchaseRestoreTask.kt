/*
 * Sends a JSON body, read from preferences and passed through AppUtils.decodeXor, to
 * ApiEndpoint.InAppPurchase on a background thread; an empty value sends nothing, and a failed
 * call sets a boolean preference.
 */
package app.purchase2

import android.os.AsyncTask
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint
import app.util.AppUtils
import settings.AppSettings

class PurchaseRestoreTask : AsyncTask<Unit, Unit, Unit>() {

  override fun doInBackground(vararg args: Unit?) {
    val apiCall: ApiCall
    val jsonData = AppUtils.decodeXor(AppSettings.preferences()?.getString("PuJ", "") ?: "", "PuJ")
    if (TextUtils.isEmpty(jsonData)) {
      return
    }
    apiCall = ApiCall(ApiEndpoint.InAppPurchase)
    apiCall.setType("application/json")
    apiCall.executeWithBody(jsonData)
    if (apiCall.hasError()) {
      AppSettings.preferences()?.edit()?.putBoolean("PuWaReOMBaFl", true)?.commit()
    }
  }
}
