/*
 * Lets the user contribute a movie collection item that arrives as a Serializable argument. It
 * shows the item's original title in an editable field and writes edits back to the item. A
 * "contribute" menu action is enabled only while the item's IMDB remote id matches the id pattern,
 * a confirmation checkbox is ticked and the sort title is not the empty string. Pressing the
 * action starts a SyncManager sync tagged with this screen's action name. While resumed, the
 * fragment listens for sync events, shows a progress dialog when a sync is requested, and on
 * finish either starts an upload of the item or dismisses that dialog.
 */
package ui.contribute

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import app.api.SyncManager
import app.collection4.CollectionUploadTask
import app.movies.MovieCollectionItem
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.util.HelpUrls
import app.util.LocalizedStrings
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import kotlin.text.Regex as RegexReplacer
import settings.AppSettings
import java.lang.ref.WeakReference

class ContributeMovieCollectionFragment : ScreenFragment(),
    Selectable,
    SyncManager.SyncListener {

    /**
     * The constant's name is the Bundle key under which the caller stores the MovieCollectionItem.
     */
    enum class ArgumentKey {
        MovieCollection
    }

    /**
     * The constant's name is stored as the sync request's itemId, so showContributionResult can
     * tell this screen's contribution sync from other syncs.
     */
    enum class ActionKind {
        CONTRIBUTE_MOVIECOLLECTION
    }

    override fun getScreen() = NavigationHelper.Screen.CONTRIBUTE_MOVIECOLLECTION_TITLE
    override fun getResultBundle(): Bundle? = null
    override fun isSelected() = false

    private var movieCollection: MovieCollectionItem? = null
    private var scrollContainer: ScrollView? = null
    /**
     * Captured in onPause, restored in onResume and kept in saved state, so the scroll offset
     * survives both pausing and recreation.
     */
    private var scrollPosition = 0
    private var originalTitleEdit: EditText? = null
    /**
     * Keeps the warning dialog to a single showing, including after recreation, because it is
     * restored from saved state.
     */
    private var descriptionDialogShown = false
    private var correctConfirmCheckBox: CheckBox? = null
    /**
     * Stays null until onPrepareOptionsMenu runs; until then updateDoneEnabled does nothing.
     */
    private var doneMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The argument is read before onCreateView runs, so showCollectionTitle already has an
        // item to display.
        loadMovieCollectionArgument()

        if (savedInstanceState != null) {
            descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.contribute_moviecollection_item, container, false)
        setupViews(rootView)
        // setText fires the TextWatcher, which writes the title back to the item and recomputes
        // the enabled state.
        movieCollection?.let { showCollectionTitle(it) }
        return rootView
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        scrollPosition = scrollContainer?.scrollY ?: 0
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only between onResume and onPause, so sync events sent while
        // paused never reach this screen.
        SyncManager.addListener(this)

        // Runs on every resume but returns at once after the first showing.
        showWarningDialog()

        scrollContainer?.scrollTo(0, scrollPosition)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("descriptionDialogWasShown", descriptionDialogShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
    }

    private fun setupViews(rootView: View) {
        scrollContainer = rootView.findViewById(R.id.scroll_container)

        correctConfirmCheckBox = rootView.findViewById(R.id.correct_confirm)

        val contributionGuidelines = rootView.findViewById<TextView>(R.id.contribution_guidelines)
        if (contributionGuidelines != null) {
            contributionGuidelines.text = getString(R.string.contribution_guidelines)
            // OR-ing adds underlining while keeping the view's other paint flags.
            contributionGuidelines.paintFlags = contributionGuidelines.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            contributionGuidelines.setOnClickListener { openContributionGuidelines(it) }
        }

        originalTitleEdit = rootView.findViewById(R.id.et_originalTitle)
        originalTitleEdit!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the field stores null on the item, not an empty string.
                if (s.isEmpty())
                    movieCollection?.originalTitle3 = null
                else
                    movieCollection?.originalTitle3 = s.toString()

                updateDoneEnabled(isInputValid)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        (rootView.findViewById<View>(R.id.correct_confirm) as CheckBox).setOnCheckedChangeListener { _, _ -> onConfirmChanged() }
    }

    // IMDb ids are "tt" followed by 7 or 8 digits
    private fun isImdbIdValid(imdbId: String): Boolean {
        // The whole string must match, so "tt0111161" passes while "tt123" and "xtt0111161" fail.
        return RegexReplacer("tt[0-9]{7,8}").matches(imdbId)
    }

    private fun loadMovieCollectionArgument() {
        movieCollection = arguments?.getSerializable(ArgumentKey.MovieCollection.name) as? MovieCollectionItem
    }

    private val isInputValid: Boolean
        get() {
            val remotes = movieCollection?.remoteIds
            // If the item, its remote id map or the "IMDB" entry is null, toString() yields
            // "null", which fails the pattern and keeps the action disabled.
            return isImdbIdValid(remotes?.get("IMDB").toString()) && correctConfirmCheckBox!!.isChecked && movieCollection?.sortTitle != ""
        }

    fun updateDoneEnabled(enabled: Boolean) {
        doneMenuItem?.apply {
            isEnabled = enabled
            val spannableString = SpannableString(title.toString())
            // The whole title is coloured with text_1Color when enabled and text_4Color when
            // disabled, resolved from the activity's theme.
            spannableString.setSpan(ForegroundColorSpan(ThemeUtils.getThemeColor(activity, if (enabled) R.attr.text_1Color else R.attr.text_4Color)), 0, spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            title = spannableString
        }
    }

    private fun openContributionGuidelines(view: View) {
        val bundle = Bundle()
        // The guide URL depends on the localized locale name and the session's locale code, and
        // the SHOW_URL screen is allowed to navigate back inside its web view.
        bundle.putString("URL_TO_SHOW", HelpUrls.instance.getMovieCollectionContributionGuideUrl(LocalizedStrings.instance.localizedLocaleName, AppSettings.session.localeSettings.code))
        bundle.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, bundle)
    }

    private fun onConfirmChanged() {
        updateDoneEnabled(isInputValid)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity ?: return

        // Clearing first stops each prepare pass from adding another copy of the done item.
        menu.clear()

        doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.contribute))
            .setOnMenuItemClickListener {
                onDoneClicked(it)
            }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // The item is rebuilt on each pass, so its enabled state and colour must be applied again.
        updateDoneEnabled(isInputValid)
    }

    private fun onDoneClicked(item: MenuItem): Boolean {
        submitContribution()
        // Returning true marks the click as handled.
        return true
    }

    private fun showWarningDialog() {
        if (descriptionDialogShown) return

        AlertDialog.Builder(activity)
            .setTitle(R.string.contribute_moviecollection)
            .setMessage(R.string.contribute_moviecollection_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .create()
            .show()

        // The flag is set as soon as the dialog is shown, not when OK is tapped, so it is not
        // shown again even if OK was never pressed.
        descriptionDialogShown = true
    }

    private fun showCollectionTitle(collection: MovieCollectionItem) {
        originalTitleEdit?.setText(collection.originalTitle3)
    }

    override fun getTitleResId(): Int {
        return R.string.contribute_moviecollection_to_service
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun submitContribution() {
        // Nothing happens without an item, and the request carries only the action name as itemId,
        // not the item itself.
        movieCollection?.let {
            SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION).apply {
                itemId = ActionKind.CONTRIBUTE_MOVIECOLLECTION.name
            })
        }
    }

    override fun onSyncRequested(request: SyncManager.SyncRequest) {
        super.onSyncRequested(request)
        // The availability check is repeated inside showSyncing, because the screen can become
        // unavailable before the posted block runs.
        if (isUnavailable) return

        activity?.runOnUiThread {
            showSyncing()
        }
    }

    private fun showSyncing() {
        if (isUnavailable) return

        (activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
    }

    override fun onSyncFinished(result: SyncManager.SyncResult, request: SyncManager.SyncRequest) {
        super.onSyncFinished(result, request)
        if (isUnavailable) return

        // runOnUiThread keeps the dialog and upload work on the main thread, whatever thread
        // delivered the callback.
        activity?.runOnUiThread {
            showContributionResult(result, request)
        }
    }

    private fun showContributionResult(result: SyncManager.SyncResult, request: SyncManager.SyncRequest) {
        if (isUnavailable) return

        // For example, a request with itemId "CONTRIBUTE_MOVIECOLLECTION", a null or empty message
        // and isComplete false starts the upload. Any message, a complete result or another itemId
        // only dismisses the progress dialog.
        if (request.itemId == ActionKind.CONTRIBUTE_MOVIECOLLECTION.name &&
                TextUtils.isEmpty(result.message) && !result.isComplete) {
            // The item is marked non-private before it is handed to the upload task.
            movieCollection?.isPrivate = false

            // The task receives the fragment through a WeakReference, so it does not keep the
            // fragment reachable.
            CollectionUploadTask(WeakReference(this@ContributeMovieCollectionFragment), movieCollection!!)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
        }
    }
}
