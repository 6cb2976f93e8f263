/*
 * Lets the user fill in a TV series record by hand and hand it to the sync code for upload. The
 * record comes from the fragment arguments or is built with defaults. bindViews wires each input
 * to a field of the record, and bindTvSeries plus the update helpers push the record's values back
 * into the views. The group, description, IMDB id and genre fields open other screens, and
 * onResume collects their answers from the activity's pending bundle. While the original country
 * equals the settings country, edits to running time, first aired date, network and status are
 * copied between the original and country-specific fields, and submitting validates the record
 * before requesting a sync that leads to the upload in onSyncFinished.
 */
package ui.createtvseries

import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsField as DetailField
import ui.dialogs.DialogHelper
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.movies.Country
import app.movies.ContributionField
import app.movies.Language
import app.movies.ItemType
import app.movies.SeriesStatus
import app.movies.TvSeries
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import groups.GroupsFragment
import imdb.ImdbIdSearchFragment
import settings.AppSettings
import app.subscription.SubscriptionManager
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.api.SyncManager.SyncRequest
import app.api.SyncManager.SyncResult
import app.ui.EditTextFragment.EditTextArguments
import app.ui.EditTextFragment.EditTextResult
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import app.collection4.SeriesUploadTask
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID

/**
 * Registers itself as a SyncListener only between onResume and onPause, so sync progress and the
 * upload step are handled only while this screen is in the foreground.
 */
class CreateTvSeriesFragment : ScreenFragment(), SyncListener {

    // Inputs and bindings
    private var tvSeries: TvSeries? = null
    /**
     * Set once the create warning from showCreateWarning has been shown. It is kept in the saved
     * state so the dialog does not appear again when the fragment is recreated.
     */
    private var descriptionDialogShown = false
    private var extras: Bundle? = null
    private var scrollContainer: ScrollView? = null
    /**
     * Vertical scroll offset. It is captured in onPause, restored in onResume and carried across
     * recreation by onSaveInstanceState.
     */
    private var scrollPosition = 0
    private var columnNumberInput: EditText? = null
    private var groupImage: ImageView? = null
    private var groupName: TextView? = null
    private var releaseCountryFlag: ImageView? = null
    private var releaseCountryName: TextView? = null
    private var runningTimeInput: EditText? = null
    private var discRunningTimeInput: EditText? = null
    private var genresView: TextView? = null
    private var firstAiredView: TextView? = null
    private var networkInput: EditText? = null
    private var statusView: TextView? = null
    private var imdbIdInput: EditText? = null
    private var countryFlag: ImageView? = null
    private var countryName: TextView? = null
    private var countrySpecificRunningTimeInput: EditText? = null
    private var countryFirstAiredView: TextView? = null
    private var parentalRatingView: TextView? = null
    private var countryNetworkInput: EditText? = null
    private var countryStatusView: TextView? = null
    private var languageFlag: ImageView? = null
    private var languageName: TextView? = null
    private var titleInput: EditText? = null
    private var sortTitleInput: EditText? = null
    private var descriptionView: TextView? = null
    private var doneMenuItem: MenuItem? = null
    private var dataChanged = false

    // Constants/state
    private val SMALL_PADDING = 2
    private val MEDIUM_PADDING = 4
    private val LARGE_MAX_LENGTH = 10
    private val EXTRA_LARGE_MAX_LENGTH = 12
    /**
     * Formats dates in UTC to match the pickers, which store the chosen day as UTC midnight. With
     * the device zone instead, a zone west of UTC would display the previous day.
     */
    private val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Defaults to Create when the arguments carry no mode. It chooses the done-button label, the
     * screen title and whether the create warning is shown.
     */
    private var mode: EditMode = EditMode.Create

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Runs before the view exists, so onCreateView always has a series to bind.
        readArguments()
        if (savedInstanceState != null) {
            descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.create_tvseries, group, false)
        bindViews(view)
        tvSeries?.let { bindTvSeries(it) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Added on resume and removed in onPause, so sync callbacks only reach this fragment while
        // it is visible.
        SyncManager.addListener(this)
        // Each handler acts only when the activity has a pending result for its own screen, and it
        // takes that bundle. This is how results from the group, text, IMDB and genre screens are
        // applied once those screens close.
        handleImdbIdResult()
        handleEditTextResult()
        handleGroupsResult()
        handleAddMissingDataResult()
        showCreateWarning()
        // Restores the offset saved in onPause or in the saved state.
        scrollContainer?.scrollTo(0, scrollPosition)
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        // Falls back to 0 when the scroll container is null.
        scrollPosition = scrollContainer?.scrollY ?: 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("descriptionDialogWasShown", descriptionDialogShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) return

        // Clearing first ensures repeated prepare calls leave exactly one done item.
        menu.clear()
        val text = when (mode) { EditMode.Create -> getString(R.string.create); EditMode.Edit -> getString(R.string.update) }
        // The label depends on the mode, but both labels submit through validateAndSubmit.
        doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, text).setOnMenuItemClickListener { validateAndSubmit(); true }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun createEmptyTvSeries(): TvSeries {
        // Starts from an empty title and fills the defaults from the item database and app
        // settings.
        val series = TvSeries("")
        series.personalData.collectionNumber = ItemDatabase.nextCollectionNum
        series.personalData.group = MovieGroup.OWNED_FOR_KEEPS
        // Both countries get the same settings code, so mirroring between original and
        // country-specific fields is active for a new series until one of the two countries is
        // changed.
        series.originalCountry = AppSettings.getCountryCode()
        series.settingsCountry = AppSettings.getCountryCode()
        series.settingsLanguage = AppSettings.getLanguage()
        series.isPrivate = true
        series.wishlisted = true
        // The local id is the Int hash of a random UUID.
        series.localId = UUID.randomUUID().hashCode()
        return series
    }

    private fun bindViews(view: View) {
        scrollContainer = view.findViewById(R.id.scroll_container)

        columnNumberInput = view.findViewById(R.id.et_col_num)
        // Text that does not parse as an Int stores -1. This covers empty text, letters and
        // numbers too large for Int; "12" stores 12.
        columnNumberInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString()
                try {
                    val entered = str.toInt()
                    tvSeries?.personalData?.collectionNumber = entered
                } catch (e: Exception) {
                    tvSeries?.personalData?.collectionNumber = -1
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        groupImage = view.findViewById(R.id.group_img)
        groupName = view.findViewById(R.id.tv_group)
        view.findViewById<RelativeLayout>(R.id.group_container).setOnClickListener { openGroupPicker() }

        runningTimeInput = view.findViewById(R.id.et_runningTime)
        // The running time entered here is stored in the position field.
        runningTimeInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString()
                // While the original country is the settings country, the country-specific value follows along
                try {
                    val entered = str.toInt()
                    tvSeries?.position = entered
                    // Worked case with equal countries and countryRunningTime 40: typing 45 sets
                    // position to 45, copies 45 into countryRunningTime and sets the country
                    // field's text. That field's watcher then stores 45, finds position equal to
                    // countryRunningTime and writes nothing back. This inequality check is what
                    // stops the two watchers from calling each other endlessly.
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.position != tvSeries?.countryRunningTime) {
                        tvSeries?.countryRunningTime = entered
                        countrySpecificRunningTimeInput?.setText(tvSeries?.countryRunningTime.toString())
                    }
                } catch (e: Exception) {
                    // Empty or unparsable text stores -1. The country field is then set to null
                    // text; its own parse fails to -1, which equals position, so the echo stops
                    // there too.
                    tvSeries?.position = -1
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.position != tvSeries?.countryRunningTime) {
                        tvSeries?.countryRunningTime = -1
                        countrySpecificRunningTimeInput?.setText(null)
                    }
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        discRunningTimeInput = view.findViewById(R.id.et_discRunningTime)
        discRunningTimeInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString()
                try {
                    val entered = str.toInt()
                    // Same rule as the collection number: empty or non-numeric text stores -1.
                    tvSeries?.discRunningTime = entered
                } catch (e: Exception) {
                    tvSeries?.discRunningTime = -1
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        genresView = view.findViewById(R.id.genres)
        view.findViewById<LinearLayout>(R.id.genres_container).setOnClickListener { openMissingGenresEditor() }

        firstAiredView = view.findViewById(R.id.first_aired)
        view.findViewById<LinearLayout>(R.id.first_aired_container).setOnClickListener {
            // The picker opens on the stored first aired day, or on today in UTC when no date is
            // stored.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if (tvSeries?.originalFirstAired != null) cal.timeInMillis = tvSeries?.originalFirstAired ?: 0L
            val picker = DatePickerDialog(requireContext(), { datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                val selectedCal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, dayOfMonth) }
                // The calendar was cleared before the day was set, so the stored millis are
                // midnight UTC of the chosen day with no time of day left over.
                tvSeries?.originalFirstAired = selectedCal.timeInMillis
                // With equal countries the country-specific date follows. The country date picker
                // does the reverse copy.
                if (tvSeries?.originalCountry == tvSeries?.settingsCountry) tvSeries?.countryFirstAired = selectedCal.timeInMillis
                updateFirstAired(); updateCountryFirstAired(); dataChanged = true
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
            picker.show()
        }

        networkInput = view.findViewById(R.id.et_network)
        networkInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Empty text stores null rather than an empty string. With equal countries the
                // country network is cleared too, and setting that field runs its watcher, which
                // finds both values null and stops.
                if (editable.isEmpty()) {
                    tvSeries?.originalNetwork = null
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.originalNetwork != tvSeries?.countryNetwork) {
                        tvSeries?.countryNetwork = null
                        countryNetworkInput?.setText(tvSeries?.countryNetwork)
                    }
                } else {
                    tvSeries?.originalNetwork = editable.toString()
                    // The inequality check ends the echo. The country field's watcher stores the
                    // same text, finds the two networks equal and does not write back.
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.originalNetwork != tvSeries?.countryNetwork) {
                        tvSeries?.countryNetwork = editable.toString()
                        countryNetworkInput?.setText(tvSeries?.countryNetwork)
                    }
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        statusView = view.findViewById(R.id.status)
        view.findViewById<LinearLayout>(R.id.status_container).setOnClickListener { openStatusPicker() }

        view.findViewById<ImageView>(R.id.search_IMDB).setOnClickListener { openImdbSearch() }
        imdbIdInput = view.findViewById(R.id.et_IMDB)
        imdbIdInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                if (editable.isEmpty()) {
                    // An empty field stores an empty string, not null. validateAndSubmit skips the
                    // format check for an empty id.
                    tvSeries?.remoteIds?.put("IMDB", "")
                } else {
                    tvSeries?.remoteIds?.put("IMDB", editable.toString())
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        releaseCountryFlag = view.findViewById(R.id.releasecountry_flag)
        releaseCountryName = view.findViewById(R.id.tv_releasecountry)
        view.findViewById<RelativeLayout>(R.id.releasecountry_container).setOnClickListener {
            // Changes only the original country. Mirroring compares this country with the settings
            // country, so picking a different one turns copying off from then on and picking the
            // same one turns it back on. Existing values are not copied over at that moment.
            DialogHelper.showCountryParentalDropDown(getContext(), tvSeries?.originalCountry ?: Country.UNDEFINED, false) { selected ->
                tvSeries?.originalCountry = selected
                updateReleaseCountry()
            }
        }

        countryFlag = view.findViewById(R.id.country_flag)
        countryName = view.findViewById(R.id.tv_country)
        view.findViewById<RelativeLayout>(R.id.country_container).setOnClickListener { openCountryPicker() }

        countrySpecificRunningTimeInput = view.findViewById(R.id.et_countrySpecificRunningTime)
        // Mirrors the running time watcher in the other direction and uses the same equality guard
        // to stop the echo.
        countrySpecificRunningTimeInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString()
                try {
                    val entered = str.toInt()
                    tvSeries?.countryRunningTime = entered
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.position != tvSeries?.countryRunningTime) {
                        tvSeries?.position = entered
                        runningTimeInput?.setText(tvSeries?.countryRunningTime.toString())
                    }
                } catch (e: Exception) {
                    tvSeries?.countryRunningTime = -1
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.position != tvSeries?.countryRunningTime) {
                        tvSeries?.position = -1
                        runningTimeInput?.setText(null)
                    }
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        countryFirstAiredView = view.findViewById(R.id.country_first_aired)
        view.findViewById<LinearLayout>(R.id.country_first_aired_container).setOnClickListener {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if (tvSeries?.countryFirstAired != null) cal.timeInMillis = tvSeries?.countryFirstAired ?: 0L
            val picker = DatePickerDialog(requireContext(), { datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                val selected = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, dayOfMonth) }
                tvSeries?.countryFirstAired = selected.timeInMillis
                // Mirrors the original date picker: with equal countries the original date follows
                // the country date.
                if (tvSeries?.originalCountry == tvSeries?.settingsCountry) tvSeries?.originalFirstAired = selected.timeInMillis
                updateCountryFirstAired(); updateFirstAired(); dataChanged = true
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
            picker.show()
        }

        parentalRatingView = view.findViewById(R.id.tv_parentalRaiting)
        view.findViewById<RelativeLayout>(R.id.parentalRaiting_container).setOnClickListener { openParentalRatingPicker() }

        countryNetworkInput = view.findViewById(R.id.country_network)
        // Counterpart of the network watcher. It writes countryNetwork and, with equal countries,
        // copies into the original network, stopping once both hold the same value.
        countryNetworkInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                if (editable.isEmpty()) {
                    tvSeries?.countryNetwork = null
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.originalNetwork != tvSeries?.countryNetwork) {
                        tvSeries?.originalNetwork = null
                        networkInput?.setText(tvSeries?.originalNetwork)
                    }
                } else {
                    tvSeries?.countryNetwork = editable.toString()
                    if (tvSeries?.originalCountry == tvSeries?.settingsCountry && tvSeries?.originalNetwork != tvSeries?.countryNetwork) {
                        tvSeries?.originalNetwork = editable.toString()
                        networkInput?.setText(tvSeries?.originalNetwork)
                    }
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        countryStatusView = view.findViewById(R.id.country_status)
        view.findViewById<LinearLayout>(R.id.country_status_container).setOnClickListener { openCountryStatusPicker() }

        languageFlag = view.findViewById(R.id.language_flag)
        languageName = view.findViewById(R.id.tv_language)
        view.findViewById<RelativeLayout>(R.id.language_container).setOnClickListener { openLanguagePicker() }

        titleInput = view.findViewById(R.id.et_title)
        sortTitleInput = view.findViewById(R.id.et_sortTitle)
        // The title field writes sortTitle and the second field writes originalTitle. bindTvSeries
        // fills them the same way round.
        titleInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // This check runs before sortTitle is updated, so while both titles are equal the
                // second field follows. With both set to "A", typing "AB" sets originalTitle and
                // the second field to "AB", then sortTitle to "AB". Setting the second field also
                // runs its watcher, which stores the same text again.
                if (tvSeries?.originalTitle == tvSeries?.sortTitle) {
                    if (editable.isEmpty()) tvSeries?.originalTitle = null else tvSeries?.originalTitle = editable.toString()
                    sortTitleInput?.setText(tvSeries?.originalTitle)
                }
                if (editable.isEmpty()) tvSeries?.sortTitle = null else tvSeries?.sortTitle = editable.toString()
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })
        sortTitleInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Editing this field alone makes the titles differ, which ends the following done
                // by the title watcher.
                if (editable.isEmpty()) tvSeries?.originalTitle = null else tvSeries?.originalTitle = editable.toString()
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        descriptionView = view.findViewById(R.id.tv_description)
        view.findViewById<RelativeLayout>(R.id.description_container).setOnClickListener {
            // The current description, or an empty string, becomes the editor's initial text. The
            // result comes back through handleEditTextResult.
            val txt = tvSeries?.description ?: ""
            openDescriptionEditor(DetailField.DESCRIPTION, txt, R.string.details_description)
        }
    }

    /**
     * setText on an EditText runs its watchers, so binding also writes values back into the
     * record. A running time of 0 or less shows an empty field and is stored as -1. With equal
     * countries, the running time, network and title watchers copy into their counterparts before
     * those fields are set from the record further down.
     */
    private fun bindTvSeries(tvSeries: TvSeries) {
        // The collection number watcher fires here and re-parses the same number.
        columnNumberInput?.setText(tvSeries.personalData.collectionNumber.toString())
        updateGroup()

        updateReleaseCountry()

        if (tvSeries.position > 0) {
            runningTimeInput?.setText(tvSeries.position.toString())
        } else {
            runningTimeInput?.setText(null)
        }

        if (tvSeries.discRunningTime > 0) {
            discRunningTimeInput?.setText(tvSeries.discRunningTime.toString())
        } else {
            discRunningTimeInput?.setText(null)
        }

        updateGenres()

        updateFirstAired()

        networkInput?.setText(tvSeries.originalNetwork)

        updateStatus()
        updateImdbId()
        updateCountry()

        if (tvSeries.countryRunningTime > 0) {
            countrySpecificRunningTimeInput?.setText(tvSeries.countryRunningTime.toString())
        } else {
            countrySpecificRunningTimeInput?.setText(null)
        }

        updateCountryFirstAired()
        updateParentalRating()

        countryNetworkInput?.setText(tvSeries.countryNetwork)

        updateCountryStatus()
        updateLanguage()

        titleInput?.setText(tvSeries.sortTitle)
        sortTitleInput?.setText(tvSeries.originalTitle)

        updateDescription()
    }

    private fun getParentalRatingText(ageRating: Int, country: Country): String {
        // Builds a string resource name from the country's compactName and the age. For example,
        // compactName C and age 12 give serie_parent_rating_C12. getIdentifier returns 0 when no
        // such string exists.
        var resId = requireContext().resources.getIdentifier("serie_parent_rating_" + country.compactName + ageRating, "string", requireContext().packageName)
        if (resId == 0) {
            // Falls back to the UnitedStates string for the same age.
            resId = requireContext().resources.getIdentifier("serie_parent_rating_UnitedStates$ageRating", "string", requireContext().packageName)
        }
        // When neither table has a string, the bare number is shown.
        if (resId == 0) return ageRating.toString()
        return requireContext().getString(resId)
    }

    private fun isValidImdbId(imdbId: String): Boolean {
        // matches requires the whole string to fit "tt" followed by seven or eight digits.
        // tt1234567 passes, while tt123, tt123456789 and an id with surrounding spaces fail.
        return Regex("tt[0-9]{7,8}").matches(imdbId)
    }

    /**
     * Runs three checks in order and stops at the first failure with a message: subscription
     * limit, missing title, then a badly formed IMDB id. Only after all pass is a sync requested,
     * and the upload itself starts later in onSyncFinished.
     */
    private fun validateAndSubmit() {
        val activity = activity as? MainBaseActivity
        if (SubscriptionManager.isLimitReached()) {
            activity?.showMessageWithTitle(
                getString(R.string.limit_reached_prompt_new),
                getString(R.string.limit_reached_title)
            )
            return
        }
        // The required title is sortTitle, which is the value the title field writes.
        if (TextUtils.isEmpty(tvSeries?.sortTitle)) {
            activity?.showMessageWithTitle(
                getString(R.string.title_required_title),
                getString(R.string.tvseries_title_required)
            )
            return
        }
        val imdbId = tvSeries?.remoteIds?.get("IMDB")
        // An empty or absent IMDB id is accepted. Only a non-empty id must pass isValidImdbId.
        if (!TextUtils.isEmpty(imdbId)) {
            val id = tvSeries?.remoteIds?.get("IMDB") ?: ""
            if (!isValidImdbId(id)) {
                activity?.showMessageWithTitle(
                    getString(R.string.wrong_imdb_promt_2),
                    getString(R.string.wrong_imdb_title)
                )
                return
            }
        }
        if (tvSeries != null) {
            val syncRequest = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
            // The item id carries the action name so onSyncFinished can tell this request apart
            // from other syncs.
            syncRequest.itemId = CustomTvSeriesAction.CREATE_CUSTOM_TVSERIES.name
            SyncManager.startSync(syncRequest)
        }
    }

    private fun updateParentalRating() {
        // A position of -1 is shown as not required in the muted colour. Any other value is turned
        // into text for the settings country.
        val notRequired = tvSeries?.parentalRating?.position == -1
        if (notRequired) {
            parentalRatingView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            parentalRatingView?.setText(R.string.not_required)
        } else {
            parentalRatingView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            // The text is looked up for the settings country, the same country the rating picker
            // is given.
            parentalRatingView?.text = getParentalRatingText(tvSeries!!.parentalRating.position, tvSeries?.settingsCountry ?: Country.UNDEFINED)
        }
    }

    private fun handleAddMissingDataResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.hasPendingFragment(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD)) {
            val bundle = activity.takePendingBundle()
            if (bundle != null) {
                val data = bundle.getSerializable(AddMissingDataFieldFragment.SaveStateKey.Data.name) as MissingDataItem
                val field = bundle.getSerializable(AddMissingDataFieldFragment.SaveStateKey.MissingDataFieldType.name) as ContributionField
                when (field) {
                    ContributionField.GENRES -> {
                        // Replaces the whole genre list with the returned items instead of merging
                        // them, so removals made in the editor carry over.
                        tvSeries?.tags?.terms?.clear()
                        for (genre2 in data.people) tvSeries?.tags?.terms?.add(genre2)
                        updateGenres()
                        dataChanged = true
                    }
                    else -> {
                        TODO("Create custom Movie handleResumingAddMissingDataFieldFragment() not implemented for $field")
                    }
                }
            }
        }
    }

    private fun handleEditTextResult() {
        val activity = activity as? MainBaseActivity
        if (activity?.hasPendingFragment(NavigationHelper.Screen.EDIT_TEXT) == true) {
            val bundle = activity.takePendingBundle()
            bundle?.let {
                // A cancelled edit leaves the description as it was.
                if (it.getBoolean(EditTextResult.Cancelled.name)) return
                val result = it.getString(EditTextResult.ResultText.name)
                // Only the DESCRIPTION tag is applied; any other tag is ignored.
                when (it.getSerializable(EditTextResult.Tag.name) as DetailField?) {
                    DetailField.DESCRIPTION -> {
                        tvSeries?.description = result
                        updateDescription()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun handleImdbIdResult() {
        val activity = activity as? MainBaseActivity
        if (activity?.hasPendingFragment(NavigationHelper.Screen.GET_IMDB_ID) == true) {
            val bundle = activity.takePendingBundle()
            bundle?.let {
                // Storing the id and then refreshing the field also runs the IMDB watcher, which
                // stores the same text again.
                tvSeries?.remoteIds?.put("IMDB", it.getString(ImdbIdSearchFragment.ResultKey.ImdbId.name) as String)
                updateImdbId()
            }
        }
    }

    private fun handleGroupsResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.hasPendingFragment(NavigationHelper.Screen.GROUPS)) {
            val bundle = activity.takePendingBundle()
            if (bundle != null) {
                if (bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) return
                try {
                    val list = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<MovieGroup>
                    // Only the first returned group is used. An empty list throws inside the try
                    // and is shown as an error message.
                    tvSeries?.personalData?.group = list[0]
                    updateGroup()
                } catch (e: Exception) {
                    activity.showErrorMessage(e.message)
                }
            }
        }
    }

    /**
     * Picking a new settings country also clears the parental rating, because rating text and the
     * rating picker both depend on this country. It also switches mirroring on or off, depending
     * on whether this country now equals the original country.
     */
    private fun openCountryPicker() {
        val context = getContext()
        val country = tvSeries?.settingsCountry ?: Country.UNDEFINED
        DialogHelper.showCountryParentalDropDown(context, country, false) { selected ->
            tvSeries?.settingsCountry = selected
            updateCountry()
            tvSeries?.parentalRating?.clear()
            updateParentalRating()
        }
    }

    private fun updateImdbId() {
        imdbIdInput?.setText(tvSeries?.remoteIds?.get("IMDB") ?: "")
    }

    private fun readArguments() {
        val arguments = arguments
        mode = arguments?.getSerializable(ArgumentKey.Mode.name) as? EditMode ?: EditMode.Create
        val item = arguments?.getSerializable(ArgumentKey.TVSeries.name)
        // Anything that is not a TvSeries, including a missing argument, produces a fresh default
        // record, so tvSeries is non-null after onCreate.
        tvSeries = if (item is TvSeries) item else createEmptyTvSeries()
    }

    /**
     * CREATE_CUSTOM_TVSERIES is the value this fragment sends as the sync request's item id and
     * checks for in onSyncFinished.
     */
    enum class CustomTvSeriesAction { CREATE_CUSTOM_TVSERIES, EDIT_CUSTOM_TVSERIES }
    /**
     * Shown only in Create mode and at most once, since the flag survives recreation through the
     * saved state. The dialog cannot be cancelled from outside; only OK closes it.
     */
    private fun showCreateWarning() {
        if (mode != EditMode.Create) return
        if (descriptionDialogShown) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.create_tvseries)
            .setMessage(R.string.create_tvseries_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
            .create()
            .show()
        // Set right after show, so the flag is already true even if the fragment is recreated
        // before OK is pressed.
        descriptionDialogShown = true
    }

    private fun updateLanguage() {
        languageFlag?.visibility = View.VISIBLE
        languageFlag?.setImageResource(tvSeries?.settingsLanguage?.iconResId ?: -1)
        languageName?.text = getString(tvSeries?.settingsLanguage?.nameResId ?: R.string.empty_string)
        languageName?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateReleaseCountry() {
        releaseCountryFlag?.visibility = View.VISIBLE
        releaseCountryFlag?.setImageResource(tvSeries?.originalCountry?.flagResId ?: -1)
        releaseCountryName?.text = getString(tvSeries?.originalCountry?.nameResId ?: R.string.empty_string)
        releaseCountryName?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateCountry() {
        countryFlag?.visibility = View.VISIBLE
        countryFlag?.setImageResource(tvSeries?.settingsCountry?.flagResId ?: -1)
        countryName?.text = getString(tvSeries?.settingsCountry?.nameResId ?: R.string.empty_string)
        countryName?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateStatus() {
        // An empty status shows not required in the muted colour. Otherwise the stored internal
        // name is mapped through SeriesStatus to its title.
        if (TextUtils.isEmpty(tvSeries?.status)) {
            statusView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            statusView?.setText(R.string.not_required)
        } else {
            statusView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            val status = SeriesStatus.fromInternalName(tvSeries?.status ?: "")
            statusView?.setText(getString(status.titleResId))
        }
    }

    private fun updateCountryStatus() {
        if (TextUtils.isEmpty(tvSeries?.countryStatus)) {
            countryStatusView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            countryStatusView?.setText(R.string.not_required)
        } else {
            countryStatusView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            val status = SeriesStatus.fromInternalName(tvSeries?.countryStatus ?: "")
            countryStatusView?.setText(getString(status.titleResId))
        }
    }

    /**
     * A null originalFirstAired shows not required in the muted colour. Otherwise the stored
     * millis are formatted with the UTC date format.
     */
    private fun updateFirstAired() {
        if (tvSeries?.originalFirstAired != null) {
            firstAiredView?.text = dateFormat.format(Date(tvSeries?.originalFirstAired ?: 0L))
            firstAiredView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            firstAiredView?.text = getString(R.string.not_required)
            firstAiredView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        }
    }

    private fun updateCountryFirstAired() {
        if (tvSeries?.countryFirstAired != null) {
            countryFirstAiredView?.text = dateFormat.format(Date(tvSeries?.countryFirstAired ?: 0L))
            countryFirstAiredView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            countryFirstAiredView?.text = getString(R.string.not_required)
            countryFirstAiredView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        }
    }

    private fun updateGroup() {
        groupImage?.visibility = View.VISIBLE
        groupImage?.setImageDrawable(tvSeries?.personalData?.group?.getThemedIcon(requireContext()))
        // Uses MovieGroup.UNDEFINED for the name when no group is set.
        groupName?.text = GroupConfigManager.getDisplayName(context, tvSeries?.personalData?.group ?: MovieGroup.UNDEFINED)
        groupName?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    private fun updateGenres() {
        // Only a non-null, empty list counts as empty here. A null list falls to the else branch
        // and shows an empty string in the normal colour.
        if (tvSeries?.tags?.terms?.isEmpty() == true) {
            genresView?.text = getString(R.string.not_required)
            genresView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            val genres = tvSeries?.tags?.terms ?: ArrayList<String>()
            val localized = ItemDatabase.getLocalizedGenres(requireContext())
            var genresString = ""
            // Stored genres are values of the localized map, and the displayed text is the
            // matching key. For each stored genre the first entry with that value is used, and
            // genres with no match are left out. For example, terms x and y with entries K1 to x
            // and K2 to y give "K1, K2".
            for (genre in genres) {
                for ((key, value) in localized) {
                    if (genre == value) { genresString += "$key, "; break }
                }
            }
            // Drops the trailing ", " left by the loop. The cut is skipped when nothing matched,
            // so an empty string is never shortened.
            if (!TextUtils.isEmpty(genresString)) genresString = genresString.substring(0, genresString.length - 2)
            genresView?.text = genresString
            genresView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    private fun updateDescription() {
        val description = tvSeries?.description
        if (TextUtils.isEmpty(description)) {
            descriptionView?.text = getString(R.string.not_required)
            descriptionView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            descriptionView?.setText(tvSeries?.description)
            descriptionView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    private fun openGroupPicker() {
        val args = Bundle()
        // The current group is sent as a one-element list. The choice comes back through
        // handleGroupsResult.
        args.putSerializable(GroupsFragment.Argument.SelectedGroups.name, arrayListOf(tvSeries?.personalData?.group ?: MovieGroup.UNDEFINED))
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, args)
    }

    private fun openDescriptionEditor(type: DetailField, text: String, titleResId: Int) {
        val args = Bundle()
        args.putSerializable(EditTextArguments.Tag.name, type)
        args.putString(EditTextArguments.InitialText.name, text)
        args.putInt(EditTextArguments.FragmentTitleStringResId.name, titleResId)
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.EDIT_TEXT, args)
    }

    private fun openImdbSearch() {
        val args = Bundle()
        // The found id comes back through handleImdbIdResult when this fragment resumes.
        args.putSerializable(ImdbIdSearchFragment.ArgumentKey.Mode.name, ImdbIdSearchFragment.Mode.GETTING_TV_SERIES_IMDB_ID)
        args.putInt(ImdbIdSearchFragment.ArgumentKey.Title.name, R.string.create_title)
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.GET_IMDB_ID, args)
    }

    private fun openCountryStatusPicker() {
        val context = getContext()
        // Statuses are stored as SeriesStatus internal names. A missing status is looked up with
        // an empty string.
        val status = SeriesStatus.fromInternalName(tvSeries?.countryStatus ?: "")
        DialogHelper.showMediaStatusDialog(context, status) { selected ->
            tvSeries?.countryStatus = selected.internalName
            // With equal countries the original status follows the country status.
            // openStatusPicker does the reverse.
            if (tvSeries?.originalCountry == tvSeries?.settingsCountry) tvSeries?.status = selected.internalName
            updateStatus()
            updateCountryStatus()
        }
    }

    private fun openMissingGenresEditor() {
        val args = Bundle()
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.GENRES)
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, tvSeries!!.settingsCountry)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, tvSeries!!.settingsLanguage)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)
        val data = MissingDataItem()
        // The current genres are sent as the initial data. The edited list comes back through
        // handleAddMissingDataResult.
        data.people.addAll(tvSeries!!.tags.terms)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, data)
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD, args)
    }

    private fun openLanguagePicker() {
        val context = getContext()
        val language = tvSeries?.settingsLanguage ?: Language.UNDEFINED
        DialogHelper.showLanguageFilterDropDown(context, language, false) { selected ->
            tvSeries?.settingsLanguage = selected
            updateLanguage()
        }
    }

    private fun openParentalRatingPicker() {
        val context = getContext()
        val country = tvSeries?.settingsCountry ?: Country.UNDEFINED
        val value = tvSeries?.parentalRating?.position ?: 0
        // The picker gets the settings country and the current rating value, or 0 when there is no
        // rating. The chosen value is stored in the rating's position.
        DialogHelper.showSeriesParentalRatingDialog(context, country, value) { selected, _ ->
            tvSeries?.parentalRating?.position = selected
            updateParentalRating()
        }
    }

    private fun openStatusPicker() {
        val context = getContext()
        val status = SeriesStatus.fromInternalName(tvSeries?.status ?: "")
        DialogHelper.showMediaStatusDialog(context, status) { selected ->
            tvSeries?.status = selected.internalName
            if (tvSeries?.originalCountry == tvSeries?.settingsCountry) tvSeries?.countryStatus = selected.internalName
            updateStatus()
            updateCountryStatus()
        }
    }

    /**
     * The work is posted to the UI thread because it touches the activity's dialog and starts a
     * task. isUnavailable is checked again inside the block because the fragment can go away
     * before the posted block runs.
     */
    override fun onSyncFinished(result: SyncResult, params: SyncRequest) {
        super.onSyncFinished(result, params)
        if (isUnavailable()) return
        val activity = activity
        activity?.runOnUiThread {
            if (isUnavailable()) return@runOnUiThread
            // The upload starts only for this fragment's create request, and only when the sync
            // reports no message and is not complete. Any other outcome just closes the progress
            // dialog opened in onSyncRequested.
            if (TextUtils.isEmpty(result.message) && !result.isComplete && params.itemId == CustomTvSeriesAction.CREATE_CUSTOM_TVSERIES.name) {
                // A weak reference lets the task run without keeping the fragment alive after the
                // screen closes.
                val weakRef = WeakReference<Fragment>(this)
                // The thread pool executor lets the upload run alongside other AsyncTasks instead
                // of waiting in the default serial queue.
                SeriesUploadTask(weakRef, tvSeries!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                (getActivity() as? MainBaseActivity)?.dismissProgressDialog()
            }
        }
    }

    /**
     * Shows the checking progress dialog for every sync request that arrives while this screen is
     * listening, not only for its own request.
     */
    override fun onSyncRequested(params: SyncRequest) {
        super.onSyncRequested(params)
        if (isUnavailable()) return
        val activity = activity
        activity?.runOnUiThread {
            if (isUnavailable()) return@runOnUiThread
            (getActivity() as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
        }
    }

    enum class ArgumentKey { Mode, TVSeries }
    enum class EditMode { Create, Edit }

    /**
     * The title follows the mode, just as the done-button label does in onPrepareOptionsMenu.
     */
    override fun getTitleResId(): Int {
        return when (mode) {
            EditMode.Create -> R.string.create_tvseries
            EditMode.Edit -> R.string.edit_tvseries
        }
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.CREATE_TVSERIES
    }

    override fun getResultBundle(): Bundle? {
        return extras
    }
}
