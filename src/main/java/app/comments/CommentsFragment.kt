/*
 * Screen listing the comments for one server item. onCreate reads the item id from the arguments.
 * onCreateView inflates the layout, binds the views and starts a background FetchListTask.
 * onDataLoaded takes the result, reports any error and hands the list to showComments, which
 * either installs a fresh adapter or shows the empty placeholder, and puts the count in the action
 * bar title. The commentsLoader field is set while a fetch is running and stops overlapping loads.
 */
package app.comments

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fetch.FetchListTask
import app.movies.RandomEntry
import app.ui.EditTextFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.comments.CommentsListLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class CommentsFragment :
    ScreenFragment(),
    FetchListTask.Listener {

    /**
     * Enum names serve as bundle keys, so a caller must store the item id under
     * ItemIdOnServer.name.
     */
    enum class ArgumentKey {
        ItemIdOnServer
    }

    private var addCommentButton: Button? = null
    private var loadingPlaceholder: ProgressBar? = null
    private var emptyPlaceholder: TextView? = null
    private var commentsRecyclerView: RecyclerView? = null

    /**
     * Stays empty when no id was supplied, and is passed to the task as is.
     */
    private var itemIdOnServer = ""
    /**
     * Non-null from the start of a fetch until its result is accepted in onDataLoaded.
     */
    private var commentsLoader: FetchListTask? = null

    private val comments = ArrayList<RandomEntry>()

    override fun getTitleResId() = R.string.comments

    override fun getScreen() = NavigationHelper.Screen.COMMENTS

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Needed so that onPrepareOptionsMenu is called, where the menu is cleared of any items
        // already present.
        setHasOptionsMenu(true)

        readArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.comments_fragment, container, false)

        bindViews(view)
        loadComments()

        return view
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {

        // Skips clearing while the fragment is not attached to an activity.
        if (activity == null) {
            return
        }

        menu.clear()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun openCommentEditor() {

        // Opens the edit screen with an empty tag and initial text, titled with the add_comment
        // string.
        val arguments = Bundle()

        arguments.putSerializable(EditTextFragment.EditTextArguments.Tag.name, "")
        arguments.putString(EditTextFragment.EditTextArguments.InitialText.name, "")
        arguments.putInt(EditTextFragment.EditTextArguments.FragmentTitleStringResId.name, R.string.add_comment)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.EDIT_TEXT,
            arguments
        )
    }

    private fun bindViews(view: View) {

        addCommentButton = view.findViewById(R.id.add_comment_button)
        addCommentButton?.setOnClickListener { openCommentEditor() }

        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        commentsRecyclerView = view.findViewById(R.id.comments_recycler_view)
    }

    private fun readArguments() {
        // The default "" covers a missing key, and the elvis covers a fragment created without any
        // arguments bundle.
        itemIdOnServer = arguments?.getString(ArgumentKey.ItemIdOnServer.name, "") ?: ""
    }

    private fun loadComments() {

        // A fetch is already running, so starting another would only duplicate it.
        if (commentsLoader != null) {
            return
        }

        // While loading, only the spinner is visible, and adding a comment is disabled until
        // results arrive.
        loadingPlaceholder?.visibility = View.VISIBLE
        commentsRecyclerView?.visibility = View.GONE
        emptyPlaceholder?.visibility = View.GONE

        addCommentButton?.isEnabled = false

        // The task gets only a weak reference, so it does not by itself keep this fragment
        // reachable.
        val listRef = WeakReference<FetchListTask.Listener>(this)

        commentsLoader = FetchListTask(listRef, itemIdOnServer)
        // THREAD_POOL_EXECUTOR lets this fetch run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        commentsLoader?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onDataLoaded(
        errorMessage: String?,
        loadedComments: ArrayList<RandomEntry>
    ) {

        // When isUnavailable is true, the result is dropped and commentsLoader stays set, so later
        // loadComments calls on this instance return early.
        if (isUnavailable) {
            return
        }

        commentsLoader = null

        loadingPlaceholder?.visibility = View.GONE

        addCommentButton?.isEnabled = true

        // TextUtils.isEmpty is true for both null and "". An error is shown, but the returned list
        // is still displayed, which may be empty.
        if (!TextUtils.isEmpty(errorMessage)) {
            (this.activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        }

        showComments(loadedComments)
    }

    private fun showComments(comments: ArrayList<RandomEntry>) {

        // The safe cast gives null when no adapter has been set yet, so release runs only on a
        // previous comments adapter.
        val adapter = commentsRecyclerView?.adapter as? CommentsAdapter

        adapter?.release()

        // With no comments, the adapter is detached and the placeholder text and plain title
        // replace the list.
        if (comments.isEmpty()) {

            commentsRecyclerView?.adapter = null

            commentsRecyclerView?.visibility = View.GONE
            emptyPlaceholder?.text = getString(R.string.no_comments_yet)
            emptyPlaceholder?.visibility = View.VISIBLE
            (activity as? MainBaseActivity)?.supportActionBar?.title = getString(R.string.comments)
        } else {

            // Each load gets a new adapter, layout manager and fall-down layout animation, so the
            // rows animate in again. With 3 entries, the title becomes the comments string
            // followed by " (3)".
            val listener = WeakReference(this)
            val commentsAdapter = CommentsAdapter(listener, comments)

            commentsRecyclerView?.adapter = commentsAdapter

            val layoutManager = CommentsListLayoutManager(context, LinearLayoutManager.VERTICAL)
            commentsRecyclerView?.layoutManager = layoutManager

            val resource = R.anim.layout_animation_fall_down
            val animation = AnimationUtils.loadLayoutAnimation(context, resource)
            commentsRecyclerView?.layoutAnimation = animation

            commentsRecyclerView?.visibility = View.VISIBLE
            emptyPlaceholder?.visibility = View.GONE
            (activity as? MainBaseActivity)?.supportActionBar?.title =
                getString(R.string.comments) + " (" + comments.size + ")"
        }
    }
}
