/*
 * Shows friends and friend requests in a plain list and sends taps to the matching screen.
 * onResume starts a LoadFriendsTask, which holds the fragment weakly, whenever none is running.
 * onFriendsLoaded clears that task, filters the result into rows and binds a new ArrayAdapter over
 * rows, so list positions and rows match. The options menu leads to the user search and the black
 * list.
 */
package app.friends

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.movies.Person
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

/**
 * The friends list (Screen FRIENDS, from the side menu): friends and friend requests as
 * GetFriends returns them. A friend opens the friend's collection, a request the asker's profile
 * (where it is accepted, blocked or ignored); the menu opens the user search and the black list.
 */
class FriendsListFragment : ScreenFragment(), LoadFriendsTask.FriendsListener {

    /**
     * Null between loads; onFriendsLoaded clears it, so each later onResume starts a fresh load
     * and the list refreshes whenever the screen comes back.
     */
    private var loadTask: LoadFriendsTask? = null
    private var listView: ListView? = null
    private var emptyView: TextView? = null
    private var progress: ProgressBar? = null
    /**
     * Backing list of the adapter; the click listener indexes it by list position.
     */
    private val rows = ArrayList<Person>()

    override fun getScreen() = NavigationHelper.Screen.FRIENDS

    override fun getTitleResId() = R.string.friends

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.friends_fragment, container, false)
        listView = view.findViewById(R.id.friends_list)
        emptyView = view.findViewById(R.id.empty_placeholder)
        progress = view.findViewById(R.id.loading_placeholder)
        listView?.setOnItemClickListener { _, _, position, _ -> openFriend(rows[position]) }
        return view
    }

    override fun onResume() {
        super.onResume()
        if (loadTask == null) {
            progress?.visibility = View.VISIBLE
            loadTask = LoadFriendsTask(WeakReference(this))
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Cleared first so the items are not added twice when the menu is prepared again; search
        // shows in the bar if there is room, and the black list stays in the overflow.
        menu.clear()
        menu.add(0, R.id.menu_item_search_friends, 0, R.string.search_friends).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, R.id.menu_item_black_list, 0, R.string.black_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a MainBaseActivity nothing can be opened, so the item is reported as not
        // handled.
        val activity = activity as? MainBaseActivity ?: return false
        when (item.itemId) {
            R.id.menu_item_search_friends -> activity.openFragment(NavigationHelper.Screen.SEARCH_FRIENDS)
            R.id.menu_item_black_list -> activity.openFragment(NavigationHelper.Screen.FRIENDS_BLACK_LIST)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onFriendsLoaded(errorMessage: String?, friends: ArrayList<Person>) {
        // Cleared before the availability check, so a reload can start on the next resume even
        // when this result is dropped.
        loadTask = null
        if (isUnavailable) return
        progress?.visibility = View.GONE
        // An error is shown, but the list is still rebuilt from the friends that came back,
        // possibly none.
        if (!TextUtils.isEmpty(errorMessage)) {
            (activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        }
        // Blocked and ignored users are on the black list, not here.
        rows.clear()
        // Only entries with neither seen nor hidden set are kept.
        rows.addAll(friends.filter { !it.seen && !it.hidden })
        listView?.adapter = object : ArrayAdapter<Person>(requireContext(), R.layout.friends_list_item, R.id.name, rows) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                val friend = rows[position]
                // Falls back to originalName when name is empty.
                row.findViewById<TextView>(R.id.name).text = if (TextUtils.isEmpty(friend.name)) friend.originalName else friend.name
                // owned shows the friend label, marked the requested-friendship label, and any
                // other row the request-sent label.
                row.findViewById<TextView>(R.id.status).setText(when {
                    friend.owned -> R.string.friend
                    friend.marked -> R.string.user_requested_friendship
                    else -> R.string.friend_request_was_sent
                })
                return row
            }
        }
        emptyView?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openFriend(friend: Person) {
        val activity = activity as? MainBaseActivity ?: return
        val args = Bundle()
        // Owned rows open the friend's collection with user name, key, display name and avatar;
        // other rows open the profile by original name.
        if (friend.owned) {
            args.putString("USERNAME", friend.originalName)
            args.putString("FRIEND_KEY", friend.friendId)
            args.putString("NAME", friend.name)
            args.putString("AVATAR_URL", friend.photoUrl)
            activity.openFragmentWithArgs(NavigationHelper.Screen.FRIEND_COLLECTION, args)
        } else {
            // the profile screen's UserArgument.USER_NAME
            args.putString("USER_NAME", friend.originalName)
            activity.openFragmentWithArgs(NavigationHelper.Screen.USER_PROFILE, args)
        }
    }
}
