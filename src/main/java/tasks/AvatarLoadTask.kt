package tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer
import settings.AppSettings
import java.io.File
import java.lang.ref.WeakReference

/**
 * Stores the signed-in user's avatar, from the address the server gives (CheckUserCollection),
 * and reads it, scaled down to about the given size, into the side menu. Offline the one stored
 * before is read; with none the side menu keeps its placeholder.
 */
class AvatarLoadTask(private val drawerRef: WeakReference<Drawer>, private val width: Int, private val height: Int) :
    AsyncTask<Unit, Unit, Bitmap?>() {

    override fun doInBackground(vararg params: Unit): Bitmap? {
        val path = DataFolders.getUserAvatarPath(AppSettings.getUsername())
        val call = ApiCall(ApiEndpoint.CheckUserCollection).addParam("user", AppSettings.getUsername())
        call.execute()
        val url = if (call.isSuccessful()) (call.parser as? GenericApiResponseParser<*>)?.getResultMap()?.get("avatar") else null
        if (!url.isNullOrEmpty()) SyncManager.downloadToFile(url, path)
        if (!File(path).exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result != null) drawerRef.get()?.setAvatar(result)
    }
}
