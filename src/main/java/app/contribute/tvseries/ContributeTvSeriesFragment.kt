/*
 * Lets the user contribute a TV series that arrives as a serialized TvSeries argument. Its IMDb id
 * and sort title are bound into two edit fields, and their text watchers write edits back into
 * that same object and re-check whether the Contribute action may be enabled. Tapping Contribute
 * does not upload directly: it starts a sync tagged with this screen's name. Between onResume and
 * onPause the fragment listens to SyncManager, shows a progress dialog when a sync is requested,
 * and when it ends either runs SeriesUploadTask or closes the dialog. Scroll position and the
 * intro dialog flag survive recreation through saved state.
 */
package app.contribute.tvseries

import android.app.AlertDialog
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
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.api.SyncManager
import app.movies.TvSeries
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.collection4.SeriesUploadTask
import settings.AppSettings
import app.util.HelpUrls
import app.util.LocalizedStrings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import kotlin.text.Regex as RegexReplacer
import imdb.ImdbIdSearchFragment
import java.lang.ref.WeakReference

class ContributeTvSeriesFragment : ScreenFragment(), SyncManager.SyncListener, Selectable {

    /**
     * Its name is put on the sync request as itemId, so onSyncFinished can tell syncs started here
     * from other syncs.
     */
    enum class ScreenTag {
        CONTRIBUTE_TVSERIES
    }

    /**
     * Rebuilt on every onPrepareOptionsMenu; while it is null, updateDoneMenuState does nothing.
     */
    private var doneMenuItem: MenuItem? = null
    private var scrollContainer: ScrollView? = null
    /**
     * Taken from the scroll view in onPause, written to saved state, and reapplied in onResume.
     */
    private var scrollPosition: Int = 0
    /**
     * Once true, showDescriptionDialog returns at once; it is saved, so the dialog is not shown
     * again after recreation.
     */
    private var descriptionDialogShown = false
    private var savedBundle: Bundle? = null

    /**
     * The object being edited; the watchers mutate it in place, and the upload task receives this
     * same instance.
     */
    private var tvSeries: TvSeries? = null
    private var imdbEditText: EditText? = null
    private var titleEditText: EditText? = null
    private var confirmCheckBox: CheckBox? = null

    enum class ArgumentKey { TVSeries }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Runs before onCreateView, so tvSeries is already set when the views are bound.
        readArguments()
        if (savedInstanceState != null) {
            descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contribute_tvseries_item, container, false)
        bindViews(view)
        // With no series the fields stay blank, and the form can never become valid.
        tvSeries?.let { bindTvSeries(it) }
        return view
    }

    // Submitting needs a valid IMDb id, the confirmation ticked and a title that is not blank.
    private fun isFormValid(): Boolean {
        var tvSeriesAttrNonEmpty = false
        // When the series, its id map or the IMDB entry is missing, toString yields the text
        // "null", which fails the pattern. Example: "tt1234567" with the box ticked and title
        // "Lost" gives true. The checkbox is dereferenced with !!, so this must run only after
        // bindViews.
        if (isValidImdbId(tvSeries?.remoteIds?.get("IMDB").toString()) && confirmCheckBox!!.isChecked) {
            val tvSeriesSortTitle = tvSeries?.sortTitle
            if (!tvSeriesSortTitle.isNullOrEmpty()) {
                tvSeriesAttrNonEmpty = true
            }
        }
        return tvSeriesAttrNonEmpty
    }

    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        // A pending IMDb result is applied first, then the one-time dialog is shown, and the saved
        // scroll offset is restored last.
        applyImdbResult()
        showDescriptionDialog()
        scrollContainer?.scrollTo(0, scrollPosition)
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        val container = scrollContainer
        // Storing the offset here lets onSaveInstanceState, which can run after onPause, write the
        // latest value.
        scrollPosition = if (container != null) container.getScrollY() else 0
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) {
            return
        }

        // Clearing first keeps the Contribute item from being added again each time the menu is
        // re-prepared.
        menu.clear()
        doneMenuItem = menu.add(
                0, R.id.action_bar_btn_done, 0,
                getString(R.string.contribute)
        ).setOnMenuItemClickListener {
            startContribution()
            true
        }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The freshly added item starts out matching the current form state.
        updateDoneMenuState(isFormValid())
    }

    /**
     * Called by all three input listeners and by onPrepareOptionsMenu, so the action always
     * follows the latest edit.
     */
    fun updateDoneMenuState(isEnabled: Boolean) {
        if (doneMenuItem != null) {
            doneMenuItem!!.setEnabled(isEnabled)
            // The title is recoloured along with the enabled flag: text_1Color when enabled and
            // text_4Color when disabled, over the whole title.
            val spannableString = SpannableString(doneMenuItem?.title.toString())
            spannableString.setSpan(
                ForegroundColorSpan(ThemeUtils.getThemeColor(activity,
                if (isEnabled) R.attr.text_1Color else R.attr.text_4Color)), 0, spannableString.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            doneMenuItem?.title = spannableString
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("descriptionDialogWasShown", descriptionDialogShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
    }

    // Takes over the IMDb id chosen on the lookup screen, if one is waiting.
    private fun applyImdbResult() {
        val main = activity as? MainBaseActivity ?: return
        if (main.hasPendingFragment(NavigationHelper.Screen.GET_IMDB_ID)) {
            // Reading the pending bundle consumes it; if none is returned, the stored id stays as
            // it was.
            val args = main.takePendingBundle() ?: return
            tvSeries?.remoteIds?.let { remoteIds ->
                remoteIds["IMDB"] = args.getString(ImdbIdSearchFragment.ResultKey.ImdbId.name) as String
            }
            // Setting the field's text fires the IMDb watcher, which writes the same value back
            // and re-validates the form.
            updateImdbField()
        }
    }

    private fun bindViews(view: View) {
        scrollContainer = view.findViewById(R.id.scroll_container)
        confirmCheckBox = view.findViewById(R.id.correct_confirm)

        // The guidelines text is underlined and opens the contribution guide in the in-app URL
        // screen, localized by locale name and session language code.
        view.findViewById<TextView?>(R.id.contribution_guidelines)?.let {
            it.text = getString(R.string.contribution_guidelines)
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            it.setOnClickListener {
                val main = activity as? MainBaseActivity
                val args = Bundle().apply {
                    putString(
                        "URL_TO_SHOW",
                        HelpUrls.instance.getTvSeriesContributionGuideUrl(
                            LocalizedStrings.instance.localizedLocaleName,
                            AppSettings.instance.session.language.code
                        )
                    )
                    putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
                }
                main?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, args)
            }
        }

        // Empty text is stored as null, so the isNullOrEmpty check in isFormValid rejects it.
        titleEditText = view.findViewById<EditText?>(R.id.et_title)!!.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    if (s.isEmpty()) {
                        tvSeries?.sortTitle = null
                    } else {
                        tvSeries?.sortTitle = s.toString()
                    }
                    updateDoneMenuState(isFormValid())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }

        view.findViewById<ImageView?>(R.id.search_IMDB)!!.apply {
            setOnClickListener {
                openImdbSearch()
            }
        }

        imdbEditText = view.findViewById<EditText?>(R.id.et_IMDB)!!.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    if (s.isEmpty()) {
                        // Cleared text is stored as an empty string rather than removed, and an
                        // empty string fails the id pattern.
                        tvSeries?.remoteIds?.set("IMDB", "")
                    } else {
                        tvSeries?.remoteIds?.set("IMDB", s.toString())
                    }
                    updateDoneMenuState(isFormValid())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }

        (view.findViewById<View?>(R.id.correct_confirm) as CheckBox).apply {
             // Toggling the confirmation re-checks the form just as text edits do.
             setOnCheckedChangeListener { _, _ ->
                 updateDoneMenuState(isFormValid())
             }
        }
    }


    private fun readArguments() {
        val input = arguments?.getSerializable(ArgumentKey.TVSeries.name)
        // A missing argument, or anything that is not a TvSeries, leaves tvSeries null.
        tvSeries = if (input is TvSeries) input else null
    }

    private fun bindTvSeries(tvSeries: TvSeries) {
        // Setting the field texts fires the watchers, which write the same values back into the
        // series.
        updateImdbField()
        titleEditText?.setText(tvSeries.sortTitle)
    }

    private fun updateImdbField() {
        imdbEditText?.let { field ->
            field.setText(tvSeries?.remoteIds?.get("IMDB") ?: "")
        }
    }

    private fun showDescriptionDialog() {
        if (descriptionDialogShown) {
            return
        }

        // The dialog cannot be cancelled by back or an outside tap; only OK dismisses it.
        AlertDialog.Builder(activity)
            .setTitle(R.string.contribute_tvseries)
            .setMessage(R.string.contribute_tvseries_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()

        // The flag is set as soon as the dialog is shown, not when it is dismissed.
        descriptionDialogShown = true
    }

    private fun openImdbSearch() {
        // The lookup screen runs in TV-series mode. Its result comes back through the activity's
        // pending bundle, which applyImdbResult reads on the next resume.
        val data = Bundle().apply {
            putSerializable(
                ImdbIdSearchFragment.ArgumentKey.Mode.name,
                ImdbIdSearchFragment.Mode.GETTING_TV_SERIES_IMDB_ID
            )
            putInt(ImdbIdSearchFragment.ArgumentKey.Title.name, R.string.contribute_to_service)
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.GET_IMDB_ID,
            data
        )
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Every sync request, not only ones started here, shows the checking dialog.
     */
    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        super.onSyncRequested(params)
        // Skips when isUnavailable reports true; showCheckingSync checks again when the posted
        // block runs.
        if (isUnavailable()) {
            return
        }

        val currentActivity = activity ?: return

        // The dialog is shown through runOnUiThread, so this callback can be invoked from any
        // thread.
        currentActivity.runOnUiThread {
            showCheckingSync()
        }
    }

    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        super.onSyncFinished(result, params)
        if (isUnavailable()) {
            return
        }

        val currentActivity = activity ?: return

        currentActivity.runOnUiThread {
            // Checked again because the fragment can become unavailable between posting this block
            // and its running.
            if (isUnavailable()) {
                return@runOnUiThread
            }

            val mainActivity = activity as? MainBaseActivity
            // The upload starts only after this screen's sync ends with no message and not complete.
            // Any other result just closes the progress dialog that showCheckingSync opened.
            if (params.itemId == ScreenTag.CONTRIBUTE_TVSERIES.name &&
                    TextUtils.isEmpty(result.message) && !result.isComplete) {
                // The series is marked public before it is handed to the upload.
                tvSeries?.isPrivate = false
                // The task holds the fragment only through a WeakReference, so a running upload
                // does not keep the fragment reachable.
                SeriesUploadTask(WeakReference(this), tvSeries!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                mainActivity?.dismissProgressDialog()
            }
        }
    }

    /**
     * Only asks for a sync; the upload itself starts in onSyncFinished once that sync ends.
     * Nothing happens when there is no series.
     */
    private fun startContribution() {
        if (tvSeries == null) {
            return
        }

        val syncRequest = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        syncRequest.itemId = ScreenTag.CONTRIBUTE_TVSERIES.name
        SyncManager.startSync(syncRequest)
    }

    private fun showCheckingSync() {
        if (isUnavailable()) {
            return
        }
        (activity as? MainBaseActivity)
                ?.showProgressDialog(getString(R.string.checking_sync_state))
    }

    override fun getTitleResId(): Int {
        return R.string.contribute_tvseries_to_service
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.CONTRIBUTE_TVSERIES_TITLE
    }

    override fun getResultBundle(): Bundle? {
        return savedBundle
    }

    /**
     * Always reports not selected.
     */
    override fun isSelected(): Boolean {
        return false
    }

    // IMDb title ids: "tt" followed by 7 or 8 digits.
    private fun isValidImdbId(imdbValue: String?): Boolean {
        // matches needs the whole string to fit: "tt1234567" and "tt12345678" pass, while
        // "tt123456" and "tt1234567 " fail. A null value is tested as an empty string and fails.
        return RegexReplacer("tt[0-9]{7,8}").matches(imdbValue ?: "")
    }
}
