/*
 * Screen that loads and lists the reviews of one item, whose server id comes from the fragment
 * arguments. onCreate reads the arguments, then onCreateView binds the views and starts an
 * ItemLoadTask on the thread pool. The task reports back through onItemsLoaded, which reports any
 * error and passes the list to showReviews. showReviews either installs a new ReviewsAdapter or
 * shows the empty placeholder, and it sets the action bar title to match.
 */
package reviews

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
import app.itemload.ItemLoadTask
import app.ui.EditTextFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.reviews.ReviewsListLayoutManager
import java.lang.ref.WeakReference

/**
 * Implements ItemLoadListener so that ItemLoadTask can deliver the loaded reviews to it.
 */
class ReviewsFragment : ScreenFragment(), ItemLoadTask.ItemLoadListener {

    private var addCommentButton: Button? = null
    private var loadingView: ProgressBar? = null
    private var emptyView: TextView? = null
    private var reviewsRecycler: RecyclerView? = null

    /**
     * Stays empty when the arguments hold no id.
     */
    private var itemIdOnServer = ""

    /**
     * The enum names are the Bundle keys, so a caller must store the id under
     * ArgumentKey.ItemIdOnServer.name.
     */
    enum class ArgumentKey {
        ItemIdOnServer
    }

    /**
     * Opens the edit-text screen with an empty tag, empty initial text and the add-comment title;
     * nothing happens if the activity is not a MainBaseActivity.
     */
    private fun openAddComment() {
        val b = Bundle()
        b.putSerializable(EditTextFragment.EditTextArguments.Tag.name, "")
        b.putString(EditTextFragment.EditTextArguments.InitialText.name, "")
        b.putInt(EditTextFragment.EditTextArguments.FragmentTitleStringResId.name, R.string.add_comment)
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.EDIT_TEXT, b)
    }

    /**
     * Must run before startLoading, which sets the visibility and enabled state of these views.
     */
    private fun bindViews(v: View) {
        addCommentButton = v.findViewById<Button>(R.id.add_comment_button)
        addCommentButton?.setOnClickListener { openAddComment() }


        loadingView = v.findViewById(R.id.loading_placeholder)
        emptyView = v.findViewById(R.id.empty_placeholder)
        reviewsRecycler = v.findViewById(R.id.reviews_recycler_view)
    }

    override fun getTitleResId(): Int = R.string.reviews
    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.REVIEWS

    private fun readArguments() {
        // A missing Bundle or a missing key both give an empty string.
        itemIdOnServer = arguments?.getString(ReviewsFragment.ArgumentKey.ItemIdOnServer.name, "") ?: ""
    }

    /**
     * Non-null only while a load is running; startLoading uses it as a guard.
     */
    private var loadTask: ItemLoadTask? = null

    /**
     * A second call while a task is running does nothing, so recreating the view mid-load starts
     * no duplicate request. The comment button stays disabled until results arrive. The task holds
     * the fragment only weakly.
     */
    private fun startLoading() {
        if (loadTask == null) {
            loadingView?.visibility = View.VISIBLE
            reviewsRecycler?.visibility = View.GONE
            emptyView?.visibility = View.GONE
            addCommentButton?.isEnabled = false
            loadTask =
                    ItemLoadTask(WeakReference<ItemLoadTask.ItemLoadListener>(this), itemIdOnServer)
            loadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onItemsLoaded(exception: String?, loadedReviews: ArrayList<Review>) {
        // Cleared before the availability check so a later startLoading can run again even when
        // this result is dropped.
        loadTask = null
        if (isUnavailable) return

        loadingView?.visibility = View.GONE
        addCommentButton?.isEnabled = true
        // An error is shown but the list still gets displayed, so a failed load with no items ends
        // on the no-reviews placeholder.
        if (!TextUtils.isEmpty(exception)) {
            (activity as? MainBaseActivity)?.showErrorMessage(exception)
        }
        showReviews(loadedReviews)
    }

    private val reviews = ArrayList<Review>()
    /**
     * Releases the current adapter first. An empty list removes the adapter and shows the
     * no-reviews text under the plain title. Otherwise each call builds a new adapter, layout
     * manager and fall-down animation. For example, 3 reviews give the reviews title followed by "
     * (3)".
     */
    private fun showReviews(reviews: ArrayList<Review>) {
        (reviewsRecycler?.adapter as? ReviewsAdapter)?.release()
        if (reviews.isEmpty()) {
            reviewsRecycler?.adapter = null
            reviewsRecycler?.visibility = View.GONE
            emptyView?.text = getString(R.string.no_reviews_yet)
            emptyView!!.visibility = View.VISIBLE
            (activity as? MainBaseActivity)?.supportActionBar?.title = getString(R.string.reviews)
        } else {
            // The adapter receives this same list instance rather than a copy.
            reviewsRecycler!!.adapter = ReviewsAdapter(WeakReference<ReviewsFragment>(this), reviews)
            reviewsRecycler!!.layoutManager = ReviewsListLayoutManager(context, LinearLayoutManager.VERTICAL)
            reviewsRecycler!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            reviewsRecycler!!.visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE
            (activity as? MainBaseActivity)?.supportActionBar?.title = getString(R.string.reviews) + " (${reviews.size})"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        // Runs here so itemIdOnServer is set before onCreateView starts loading.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.reviews_fragment, container, false)
        bindViews(fragmentView)
        // Runs on every view creation; the loadTask guard stops overlapping loads.
        startLoading()
        return fragmentView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Skipped while detached; otherwise the menu is emptied, so this screen shows no option
        // items.
        if (activity == null) return

        menu.clear()
    }

    override fun onPause() {
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
    }
}
