/*
 * Runs one GetUserInfo call off the main thread, fetches the avatar into the returned UserProfile
 * and hands error text and profile to the listener on the main thread. AsyncTask runs
 * doInBackground before onPostExecute, so the two fields carry the results between them without
 * locking.
 */
package profileloader

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.image.CoverImages
import app.movies.UserProfile
import java.lang.ref.WeakReference

/**
 * Loads a user's profile (GetUserInfo: the user, the counts of the collection and the friendship
 * with the signed-in user) and its avatar at avatarSize pixels, for the profile screen.
 */
class ProfileLoadTask(
    private val username: String?,
    private val userId: String?,
    private val avatarSize: Int,
    private val listenerRef: WeakReference<ProfileLoadListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var profile: UserProfile? = null
    private var errorMessage: String? = null

    override fun doInBackground(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.GetUserInfo)
        // The id sent is userId when non-empty; for a null or "" userId it is username, and ""
        // when that is null too.
        call.addParam("userid", if (TextUtils.isEmpty(userId)) username ?: "" else userId!!)
        call.execute()
        if (!call.hasError()) {
            errorMessage = call.error
            return
        }
        val loaded = (call.parser as GenericApiResponseParser<*>).result as UserProfile
        // Without an avatar URL no bitmap is fetched; otherwise a square avatarSize by avatarSize
        // image is downloaded on this background thread.
        if (!TextUtils.isEmpty(loaded.avatarUrl)) {
            loaded.avatar = CoverImages.downloadBitmap(loaded.avatarUrl, true, avatarSize, avatarSize)
        }
        profile = loaded
    }

    override fun onPostExecute(result: Unit?) {
        // If the listener has already been collected, the result is dropped.
        listenerRef.get()?.onProfileLoaded(errorMessage, profile)
    }

    interface ProfileLoadListener {
        fun onProfileLoaded(errorMessage: String?, profile: UserProfile?)
    }
}
