package app.friends

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint

/**
 * Sends friend requests (AddFriend) for the profile and user-search screens and tells every
 * registered listener, on the main thread, how each request goes. A user name stays pending from
 * the start of its request until its answer.
 */
class FriendsManager private constructor() {

    interface FriendsListener {
        fun onFriendActionStarted(usernameOrEmail: String) {}
        fun onFriendRequestSent(usernameOrEmail: String) {}
        fun onFriendActionError(usernameOrEmail: String, errorString: String) {}
        /** Pending requests changed (action: the request's user name). */
        fun onDataChanged(action: String) {}
        /** A request was answered; message is the text to show the user. */
        fun onFriendAdded(userName: String, message: String) {}
        /** The user can no longer be asked: the request went out. */
        fun onFriendRemoved(userName: String) {}
    }

    private val listeners = ArrayList<FriendsListener>()
    private val pending = HashSet<String>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun addListener(listener: FriendsListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: FriendsListener) {
        listeners.remove(listener)
    }

    fun isRequestPending(userName: String?): Boolean = pending.contains(userName)

    fun sendFriendRequests(userNames: List<*>) = addFriend(userNames.map { it.toString() })

    fun addFriend(usernamesOrEmails: List<String>) {
        for (name in usernamesOrEmails) {
            if (TextUtils.isEmpty(name) || !pending.add(name)) continue
            listeners.toList().forEach { it.onFriendActionStarted(name); it.onDataChanged(name) }
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                val call = ApiCall(ApiEndpoint.AddFriend)
                call.addParam("usernameoremail", name)
                call.execute()
                val error = if (call.hasError()) null else call.error.ifEmpty { "Friend request failed." }
                mainThread.post { finish(name, error) }
            }
        }
    }

    private fun finish(name: String, error: String?) {
        pending.remove(name)
        for (listener in listeners.toList()) {
            if (error == null) {
                listener.onFriendRequestSent(name)
                listener.onFriendRemoved(name)
            } else {
                listener.onFriendActionError(name, error)
                listener.onFriendAdded(name, error)
            }
            listener.onDataChanged(name)
        }
    }

    companion object {
        private val instance = FriendsManager()

        @JvmStatic
        fun getInstance(): FriendsManager = instance
    }
}
