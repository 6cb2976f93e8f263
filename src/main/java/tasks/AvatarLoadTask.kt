package tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import app.database.DataFolders
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer
import settings.AppSettings
import java.io.File
import java.lang.ref.WeakReference

/**
 * Reads the signed-in user's stored avatar, scaled down to about the given size, into the side
 * menu. No stored avatar gives a null bitmap.
 */
class AvatarLoadTask(private val drawerRef: WeakReference<Drawer>, private val width: Int, private val height: Int) :
    AsyncTask<Unit, Unit, Bitmap?>() {

    override fun doInBackground(vararg params: Unit): Bitmap? {
        val path = DataFolders.getUserAvatarPath(AppSettings.getUsername())
        if (!File(path).exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    override fun onPostExecute(result: Bitmap?) {
        drawerRef.get()?.setAvatar(result)
    }
}
