/*
 * Shows a form for sending a disc, passed in as a serialized argument, to a contribution service.
 * Text watchers and checkboxes write each edit straight into the shared disc object, and after
 * every change they re-run isFormValid to enable or grey out the Done menu item. Done starts a
 * sync tagged CONTRIBUTE_DISC. The fragment listens to SyncManager only between onResume and
 * onPause, and when a matching sync ends with no message and is not complete, it launches
 * ContributeDiscTask on the thread pool. An IMDb id can also come back from a separate search
 * screen, read on resume, and the scroll offset and intro-dialog flag survive recreation through
 * saved state.
 */
package contribute

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ui.dialogs.DialogHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import kotlin.text.Regex as RegexReplacer
import imdb.ImdbIdSearchFragment
import java.lang.ref.WeakReference
import app.movies.Country
import app.movies.Disc2
import app.ui.NavigationHelper
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import settings.AppSettings
import app.api.SyncManager
import app.collection4.ContributeDiscTask
import app.util.BarcodeChecksum
import app.util.HelpUrls
import app.util.LocalizedStrings

class ContributeDiscFragment : ScreenFragment(), SyncManager.SyncListener, Selectable {
    override fun getScreen() = Screen.CONTRIBUTE_DISC_TITLE

    /**
     * The name of Disc is the bundle key that loadDisc reads the disc from.
     */
    enum class ArgumentKey { Disc }
    /**
     * The name of CONTRIBUTE_DISC is set as the sync request's itemId, so onSyncFinished can
     * ignore syncs started for other reasons.
     */
    enum class ExtraKey { CONTRIBUTE_DISC }

    private var savedState: Bundle? = null

    private var scrollContainer: ScrollView? = null
    /**
     * Captured in onPause, applied in onResume and written to saved state, so the form reopens at
     * the same vertical offset.
     */
    private var scrollPosition = 0
    private var imdbIdField: EditText? = null
    private var countryFlag: ImageView? = null
    private var countryNameView: TextView? = null
    private var titleField: EditText? = null
    private var barcodeField: EditText? = null
    private var doneMenuItem: MenuItem? = null
    private var barcodeConfirmBox: CheckBox? = null
    private var correctConfirmBox: CheckBox? = null
    private var notInImdbBox: CheckBox? = null
    /**
     * Every field edits this object in place. It is null when the argument is absent or not a
     * Disc2; then the watchers write nothing, isFormValid fails and Done stays disabled.
     */
    private var disc: Disc2? = null
    /**
     * Keeps the intro warning to one showing, including across recreation, since onCreate restores
     * it from saved state.
     */
    private var descriptionDialogShown = false

    private fun loadDisc() {
        val args = arguments
        // The safe cast gives null instead of throwing when the argument is missing or of another
        // type.
        disc = args?.getSerializable(ArgumentKey.Disc.name) as? Disc2
    }

    private fun showDescriptionDialog() {
        if (descriptionDialogShown) return
        // The dialog is not cancelable, so only its OK button closes it; the flag is set right
        // after show, not on dismissal.
        AlertDialog.Builder(activity)
                .setTitle(R.string.contribute_title)
                .setMessage(R.string.contribute_title_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, ::onDescriptionDialogOk)
                .create()
                .show()
        descriptionDialogShown = true
    }

    private fun onDescriptionDialogOk(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun openImdbSearch() {
        Bundle().apply {
            // The search screen's result is not returned directly; it waits in the activity's
            // pending bundle until applyImdbIdResult reads it on the next resume.
            putSerializable(ImdbIdSearchFragment.ArgumentKey.Mode.name, ImdbIdSearchFragment.Mode.GETTING_MOVIE_IMDB_ID)
            putInt(ImdbIdSearchFragment.ArgumentKey.Title.name, R.string.contribute_to_service)
        }.let {
            (activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.GET_IMDB_ID, it)
        }
    }

    private fun pickCountry() {
        DialogHelper.showCountryParentalDropDown(context,
                disc?.releaseCountry ?: Country.UNDEFINED, false,
                ::onCountrySelected)
    }

    private fun onCountrySelected(selectedCountry: Country) {
        // The disc is updated first because updateCountryView reads the country back from it.
        disc?.releaseCountry = selectedCountry
        updateCountryView()
    }

    private fun updateCountryView() {
        val country = disc?.releaseCountry
        countryFlag?.visibility = View.VISIBLE
        // The flag is made visible even when there is no country and the -1 fallback id is passed.
        countryFlag?.setImageResource(country?.flagResId ?: -1)
        countryNameView?.text = getString(country?.nameResId ?: R.string.empty_string)
        countryNameView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateImdbIdView() {
        imdbIdField?.setText(disc?.imdbId ?: "")
    }

    private fun bindDisc(disc: Disc2) {
        updateCountryView()
        updateImdbIdView()
        titleField?.setText(disc.sortTitle)
        barcodeField?.setText(disc.barcode)
    }

    /**
     * Full-string match on "tt" plus 7 or 8 digits: "tt1234567" and "tt12345678" pass, while
     * "tt123456" and "1234567" fail.
     */
    private fun isValidImdbId(id: String): Boolean {
        return RegexReplacer("tt[0-9]{7,8}").matches(id)
    }

    private fun isFormValid(): Boolean {
        // A null imdbId becomes "null" here, which never matches the pattern. A checked and shown
        // barcode confirmation box stands in for a valid checksum, while the correctness box is
        // always required.
        return isValidImdbId(disc?.imdbId.toString())
         && ((barcodeConfirmBox!!.isChecked && barcodeConfirmBox!!.visibility == View.VISIBLE) || BarcodeChecksum.isValidBarcode(disc?.barcode ?: ""))
         && correctConfirmBox!!.isChecked
         && !disc?.sortTitle.isNullOrEmpty()

    }

    private fun applyImdbIdResult() {
        // Only a MainBaseActivity host can hold a pending result, so any other host skips the
        // whole step.
        val activity = getActivity() as? MainBaseActivity ?: return
        if (activity.hasPendingFragment(NavigationHelper.Screen.GET_IMDB_ID)) {
            val args = activity.takePendingBundle()
            if (args != null) {
                // The bundle must carry an ImdbId string; a missing entry makes the cast to String
                // throw. The setText in updateImdbIdView then fires the IMDb watcher, which stores
                // the same value and re-validates.
                disc?.imdbId = args.getString(ImdbIdSearchFragment.ResultKey.ImdbId.name) as String
                updateImdbIdView()
            }
        }
    }

    private fun bindViews(view: View) {
        scrollContainer = view.findViewById(R.id.scroll_container)
        barcodeConfirmBox = view.findViewById(R.id.barcode_confirm)
        correctConfirmBox = view.findViewById(R.id.correct_confirm)
        notInImdbBox = view.findViewById(R.id.notinimdb)

        view.findViewById<TextView>(R.id.contribution_guidelines)?.apply {
            text = getString(R.string.contribution_guidelines)
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(::openContributionGuidelines)
        }

        view.findViewById<ImageView>(R.id.search_IMDB).setOnClickListener(::onSearchImdbClick)

        imdbIdField = view.findViewById<EditText>(R.id.et_IMDB)
        // An empty field stores "" rather than null, which isFormValid rejects like any other id
        // that does not match.
        imdbIdField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.imdbId = ""
                } else {
                    disc?.imdbId = s.toString()
                }
                updateDoneButton(isFormValid())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        countryFlag = view.findViewById<ImageView>(R.id.country_flag)
        countryNameView = view.findViewById<TextView>(R.id.tv_country)

        view.findViewById<LinearLayout>(R.id.country_container).setOnClickListener(::onCountryClick)

        titleField = view.findViewById<EditText>(R.id.et_title)
        titleField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    // An empty title is stored as null, and isFormValid requires a non-empty
                    // title.
                    disc?.sortTitle = null
                } else {
                    disc?.sortTitle = s.toString()
                }
                updateDoneButton(isFormValid())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        barcodeField = view.findViewById<EditText>(R.id.et_barcode)
        barcodeField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    disc?.barcode = ""

                } else {
                    disc?.barcode = s.toString()
                }
                // An all-zero barcode has to be confirmed explicitly
                if ("000000000000" == disc?.barcode) {
                    // The box only appears for the all-zero barcode. A box checked earlier stays
                    // checked when hidden but no longer counts in isFormValid.
                    barcodeConfirmBox!!.visibility = View.VISIBLE
                } else {
                    barcodeConfirmBox!!.visibility = View.GONE
                }
                updateDoneButton(isFormValid())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        (view.findViewById<View>(R.id.notinimdb) as CheckBox).apply {
            // The handler reads the checked state from the box itself (this), and it also gets the
            // root view to find the search icon.
            setOnCheckedChangeListener { notInIMDB, isChecked ->
                onNotInImdbChanged(this, view, notInIMDB, isChecked)
            }
        }

        (view.findViewById<View>(R.id.barcode_confirm) as CheckBox).apply {
            // The callback's first parameter is just the changed button; only a re-validation is
            // needed.
            setOnCheckedChangeListener { notInIMDB, isChecked ->
                onBarcodeConfirmChanged(notInIMDB, isChecked)
            }
        }

        (view.findViewById<View>(R.id.correct_confirm) as CheckBox).apply {
            setOnCheckedChangeListener { notInIMDB, isChecked ->
                onCorrectConfirmChanged(notInIMDB, isChecked)
            }
        }

    }

    private fun openContributionGuidelines(view: View) {
        Bundle().apply {
            putString("URL_TO_SHOW", HelpUrls.getContributionGuideUrl(LocalizedStrings.localizedLocaleName, AppSettings.language.code))
            putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        }.let {
            (activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.SHOW_URL, it)
        }
    }

    private fun onSearchImdbClick(view: View) {
        openImdbSearch()
    }

    private fun onCountryClick(view: View) {
        pickCountry()
    }

    /**
     * Checking stores the placeholder id, disables the IMDb field and hides the search icon;
     * unchecking clears the id to "" and restores both. updateImdbIdView's setText fires the IMDb
     * watcher, which writes the same value back, so the id and the field stay in step.
     */
    private fun onNotInImdbChanged(notInIMDB: CheckBox, fragmentView: View, button: CompoundButton?, isChecked: Boolean) {
        if (notInIMDB.isChecked) {
            // Placeholder id for titles that are not on IMDb
            disc?.imdbId = "tt0000000"
            imdbIdField!!.isEnabled = false
            fragmentView.findViewById<ImageView>(R.id.search_IMDB).visibility = View.GONE
            updateImdbIdView()
            updateDoneButton(isFormValid())
        } else {
            disc?.imdbId = ""
            imdbIdField!!.isEnabled = true
            fragmentView.findViewById<ImageView>(R.id.search_IMDB).visibility = View.VISIBLE
            updateImdbIdView()
            updateDoneButton(isFormValid())
        }
    }

    private fun onBarcodeConfirmChanged(button: CompoundButton?, isChecked: Boolean) {
        updateDoneButton(isFormValid())
    }

    private fun onCorrectConfirmChanged(button: CompoundButton?, isChecked: Boolean) {
        updateDoneButton(isFormValid())
    }

    private fun submitContribution() {
        // Nothing starts without a loaded disc. The request holds only a trigger and the item id;
        // the disc itself is sent later by ContributeDiscTask in onContributionResult.
        disc?.let {
            SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION).apply {
                itemId = ExtraKey.CONTRIBUTE_DISC.name
            })
        }
    }

    private fun onContributionResult(result: SyncManager.SyncResult) {
        // Skips the work when the fragment reports itself unavailable, since the result can arrive
        // after it has left the screen.
        if (isUnavailable) return
        // An empty message with isComplete only closes the progress dialog; an empty message
        // without it starts the upload; any message, for example an error text, just closes the
        // dialog.
        if (TextUtils.isEmpty(result.message)) {
            when {
                result.isComplete -> {
                    (activity as? MainBaseActivity)?.dismissProgressDialog()
                }
                else -> {
                    disc?.isPrivate = false
                    // The fragment is held weakly so the running task does not keep it alive; disc
                    // must be non-null here or the assertion throws.
                    ContributeDiscTask(WeakReference(this@ContributeDiscFragment), disc!!, null, null, true, false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        } else {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
        }
    }

    private fun showSyncingMessage() {
        if (isUnavailable) return
        (activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
    }

    private fun onDoneClick(item: MenuItem): Boolean {
        submitContribution()
        return true
    }

    /**
     * Besides toggling isEnabled, the title is rebuilt from its plain text on each call, so the
     * old span is dropped rather than stacked under the new one.
     */
    fun updateDoneButton(enabled: Boolean) {
        doneMenuItem?.apply {
            isEnabled = enabled
            val itemText = doneMenuItem?.title.toString()
            val ss = SpannableString(itemText)
            // The title is recoloured as well as disabled, for example text_4Color when the form
            // is invalid. The span covers the whole title.
            ss.setSpan(
                    ForegroundColorSpan(ThemeUtils.getThemeColor(activity, if (enabled) R.attr.text_1Color else R.attr.text_4Color)),
                    0,
                    ss.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            doneMenuItem?.title = ss
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is not called and the Done item is never created.
        setHasOptionsMenu(true)
        // The disc is loaded here so it already exists when onCreateView binds it to the views.
        loadDisc()
        savedInstanceState?.apply {
            // These keys must match the ones written in onSaveInstanceState.
            descriptionDialogShown = getBoolean("descriptionDialogWasShown", false)
            scrollPosition = getInt("scrollContainerPosition", 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // bindViews has to run before bindDisc: the watchers must be attached and the checkboxes
        // bound before setText fires them and isFormValid dereferences the boxes.
        return inflater.inflate(R.layout.contribute_disc_item, container, false).apply {
            bindViews(this)
            disc?.let(::bindDisc)
        }
    }

    override fun onResume() {
        super.onResume()
        // The fragment listens only while resumed, so a sync that finishes while it is paused does
        // not reach onContributionResult.
        SyncManager.addListener(this)
        // A returned IMDb id is applied before the dialog and the scroll restore, so the field is
        // already filled when the screen shows.
        applyImdbIdResult()
        showDescriptionDialog()
        scrollContainer?.scrollTo(0, scrollPosition)
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        // The offset is saved here because onSaveInstanceState writes scrollPosition, not the live
        // scroll value.
        scrollPosition = scrollContainer?.scrollY ?: 0
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity ?: return
        // The menu is cleared and rebuilt on every prepare, so doneMenuItem always points at the
        // item now on screen, and the following call sets its first enabled state and colour.
        menu.clear()

        // Add Done button
        doneMenuItem = menu.add(Menu.NONE, R.id.action_bar_btn_done, 0, getString(R.string.contribute))
                .setOnMenuItemClickListener(::onDoneClick)
                .apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) }
        updateDoneButton(isFormValid())
    }

    override fun getTitleResId(): Int {
        return R.string.contribute_title_to_service
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            // These keys are read back in onCreate.
            putBoolean("descriptionDialogWasShown", descriptionDialogShown)
            putInt("scrollContainerPosition", scrollPosition)
        }
    }

    override fun getResultBundle(): Bundle? {
        return savedState
    }

    override fun isSelected(): Boolean {
        return false
    }

    override fun onSyncRequested(request: SyncManager.SyncRequest) {
        super.onSyncRequested(request)
        if (isUnavailable) return
        // runOnUiThread keeps the progress dialog on the main thread whichever thread sends the
        // callback.
        activity?.runOnUiThread{showSyncingMessage()}
    }

    override fun onSyncFinished(result: SyncManager.SyncResult, request: SyncManager.SyncRequest) {
        super.onSyncFinished(result, request)
        if (isUnavailable) return
        // Results from syncs not tagged with CONTRIBUTE_DISC are ignored, so other collection
        // syncs never start an upload.
        if (request.itemId != ExtraKey.CONTRIBUTE_DISC.name) return
        activity?.runOnUiThread{onContributionResult(result)}
    }
}
