/*
 * Tells the user the database will be upgraded, and on OK runs an IndexBuildTask whose progress is
 * mirrored in two bars. The task reports through the ProgressListener callbacks. Each callback is
 * posted to the UI thread and dropped if the fragment has no activity. The first progress report
 * swaps the indeterminate spinner for the stage and item bars. Completion opens the regular
 * collection as on a fresh launch. The dialog is raised from onResume and is guarded so it appears
 * only once.
 */
package app.startup

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.account.IndexBuildTask
import app.collection.CollectionPresenter
import app.database.ListState
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class UpgradeDatabaseFragment : ScreenFragment(), IndexBuildTask.ProgressListener {
    private var indeterminateBar : ProgressBar? = null
    private var totalProgressBar : ProgressBar? = null
    private var totalText : TextView? = null
    private var progressBar : ProgressBar? = null
    private var progressText : TextView? = null
    /**
     * Assigned only when the dialog's OK button runs startUpgrade, so reading it before then
     * throws.
     */
    private lateinit var upgradeTask                : IndexBuildTask
    // Asked once per fragment: a resume after the dialog (back from the background) neither asks
    // again nor starts a second upgrade.
    private var upgradeAsked = false

    private fun bindViews(view: View) {
        indeterminateBar = view.findViewById(R.id.progress_indetermininte)
        totalProgressBar = view.findViewById(R.id.progress_bar_total)
        totalText        = view.findViewById(R.id.progress_total_text)
        progressBar      = view.findViewById(com.facebook.R.id.progress_bar)
        progressText     = view.findViewById(R.id.progress_text)
    }

    private fun startUpgrade() {
        // The task sees the fragment only through a WeakReference and reports back through
        // onProgress and onComplete.
        upgradeTask = IndexBuildTask(WeakReference(this))
        upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getTitleResId() = R.string.empty_string
    override fun getScreen() = NavigationHelper.Screen.UPGRADE_DATABASE
    override fun getResultBundle(): Bundle? = null

    override fun onProgress(stageProgress: Int, stageMax: Int, itemProgress: Int, itemMax: Int) {
        // Views are changed only inside this UI-thread block, and with no activity attached the
        // whole update is dropped.
        this.activity?.runOnUiThread {
            indeterminateBar?.visibility = View.GONE
            totalProgressBar?.visibility = View.VISIBLE
            totalText       ?.visibility = View.VISIBLE
            progressBar     ?.visibility = View.VISIBLE
            progressText    ?.visibility = View.VISIBLE

            // The stage and item bars are independent. For example, stageProgress 2, stageMax 5,
            // itemProgress 40 and itemMax 200 put the total bar at 2 of 5 and the item bar at 40
            // of 200, and the same numbers fill the two format strings.
            totalProgressBar?.max = stageMax
            totalProgressBar?.progress = stageProgress
            totalText?.text = String.format(getString(R.string.stage_x_of_y), stageProgress, stageMax)
            progressBar?.max = itemMax
            progressBar?.progress = itemProgress
            progressText?.text = String.format(getString(R.string.number_of_number), itemProgress, itemMax)
        }
    }

    override fun onComplete() {
        this.activity?.runOnUiThread {
            val args = Bundle()
            // These are the same launch arguments the welcome screen's skip uses: the app counts
            // as just launched and shows the regular collection.
            args.putBoolean(CollectionPresenter.LaunchReason.ApplicationJustLaunched.name, true)
            args.putSerializable(CollectionPresenter.LaunchReason.CollectionKind.name, ListState.CollectionKind.REGULAR_COLLECTION)
            (this.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_VIEW, args)
            // as on a start that opens the collection directly, the favorites saved elsewhere are pulled
            app.favorites.FavoritesSync.startSync()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.upgrade_database_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        val activity = (this.activity as? MainBaseActivity)
        activity?.let {
            // Runs on every resume, so the toolbar stays hidden and the drawer locked even when
            // the app comes back from the background.
            it.hideToolbar()
            it.lockDrawerClosed()
        }

        if (upgradeAsked) return
        upgradeAsked = true
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.my_movies)
        builder.setMessage(R.string.your_database_will_be_upgraded)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok){ _, _ -> startUpgrade() }
        builder.create().show()
    }
}
