/*
 * Lets the user fill in a custom movie record on one scrolling form, either new or passed in for
 * editing, and submits it through the sync machinery. readArguments fixes the mode and the working
 * Movie, bindViews attaches watchers and click handlers that write each change straight into that
 * Movie, and bindMovie plus the update* methods render the Movie back into the views. Fields
 * edited on other screens are opened through MainBaseActivity with an argument bundle, and their
 * results are read back from the activity's pending bundle by the handlers called in onResume. The
 * done menu item runs validateAndSave, which starts a sync tagged with a CustomMovieAction name;
 * showResultOnUi then either starts MovieUploadTask or dismisses the progress dialog.
 * hasUnsavedChanges records edits so that isSelected can ask before the user leaves.
 */
package app.movie.create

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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R

import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.collection4.MovieUploadTask
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.Country
import app.movies.ContributionField
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.MetadataSource
import app.movies.ProductionStatus
import app.subscription.SubscriptionManager
import app.typeeditor.MovieAndSeriesTypeEditorFragment
import app.ui.EditTextFragment
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.util.MediaUtils
import groups.GroupsFragment
import kotlin.text.Regex as RegexReplacer
import settings.AppSettings
import ui.dialogs.DialogHelper
import imdb.ImdbIdSearchFragment

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID

/**
 * Acts as a SyncListener to follow the sync it starts, and as Selectable so the host can ask it
 * whether leaving should be intercepted.
 */
class CreateMovieFragment : ScreenFragment(), SyncListener, Selectable {

    /**
     * The mode picks the screen title, the done item's label and which CustomMovieAction is sent;
     * only Create shows the one-time warning from showCreateWarning.
     */
    enum class Mode {
        Create, Edit
    }

    /**
     * The names of these values are put into SyncRequest.itemId so that showResultOnUi can tell
     * which action a finished sync belongs to.
     */
    enum class CustomMovieAction {
        CREATE_CUSTOM_MOVIE, EDIT_CUSTOM_MOVIE
    }

    /**
     * The names of these values are the keys that readArguments reads from the fragment arguments.
     */
    enum class ArgumentKey {
        Mode, Movie
    }

    /**
     * Stays Create unless the arguments carry a Mode under ArgumentKey.Mode.
     */
    private var mode: Mode = Mode.Create
    /**
     * The single working copy that every watcher and picker callback writes into; readArguments
     * always leaves it non-null, which the movie!! uses in this class depend on.
     */
    private var movie: Movie? = null
    private var bundle: Bundle? = null
    /**
     * Uses the LONG date style in UTC so that the UTC midnight stored by the release date picker
     * is shown as the same day in any device time zone.
     */
    private val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private var colNumEdit: EditText? = null
    private var groupImage: ImageView? = null
    private var groupText: TextView? = null
    private var typeText: TextView? = null
    private var productionYearEdit: EditText? = null
    private var runningTimeEdit: EditText? = null
    private var statusText: TextView? = null
    private var originalTitleEdit: EditText? = null
    private var budgetEdit: EditText? = null
    private var revenueEdit: EditText? = null
    private var countryFlag: ImageView? = null
    private var countryText: TextView? = null
    private var releaseDateText: TextView? = null
    private var parentalRatingText: TextView? = null
    private var ratingCauseEdit: EditText? = null
    private var websiteEdit: EditText? = null
    private var languageFlag: ImageView? = null
    private var languageText: TextView? = null
    private var titleEdit: EditText? = null
    private var sortTitleEdit: EditText? = null
    private var youtubeTrailerEdit: EditText? = null
    private var taglineEdit: EditText? = null
    private var descriptionText: TextView? = null
    private var descriptionSourceText: TextView? = null
    private var genresText: TextView? = null
    private var spokenLanguagesText: TextView? = null
    private var productionCountriesText: TextView? = null
    private var productionCompaniesText: TextView? = null
    private var imdbIdEdit: EditText? = null
    private var scrollContainer: ScrollView? = null
    /**
     * Vertical scroll offset, captured in onPause, written into the saved state and applied again
     * at the end of onResume.
     */
    private var scrollPosition: Int = 0
    private var doneMenuItem: MenuItem? = null
    /**
     * Set by watchers and picker callbacks when the Movie changes; bindMovie puts back its earlier
     * value because its own setText calls run the watchers.
     */
    private var hasUnsavedChanges: Boolean = false
    /**
     * Records that the warning from showCreateWarning has been shown, so it appears once per
     * screen, including after recreation through the saved state.
     */
    private var descriptionDialogShown: Boolean = false

    /**
     * Chooses the create or edit title string according to the current mode.
     */
    override fun getTitleResId(): Int = when (mode) {
            Mode.Create -> R.string.create_movie
            Mode.Edit -> R.string.edit_movie
        }

    override fun getScreen() = Screen.CREATE_MOVIE

    /**
     * Sync callbacks are handled only while the fragment is available, and the result is handed to
     * the UI thread so the view and dialog work in showResultOnUi runs there.
     */
    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        super.onSyncFinished(result, params)
        if (isUnavailable) return
        activity?.runOnUiThread {
            showResultOnUi(result, params)
        }
    }

    override fun getResultBundle() = bundle

    // Asks for confirmation before leaving when there are unsaved edits; true means the exit was intercepted
    override fun isSelected(): Boolean {
            if (hasUnsavedChanges) {
                confirmDiscardChanges()
                return true
            }
            return false
        }

    /**
     * Shows the progress dialog when a sync starts, under the same availability check and on the
     * UI thread.
     */
    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        super.onSyncRequested(params)
        if (isUnavailable) return
        activity?.runOnUiThread { showSyncingMessage() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * readArguments must run here, before onCreateView, because bindMovie and the update methods
     * read movie; the saved state brings back the warning flag and the scroll offset under the
     * keys used in onSaveInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
        if (null != savedInstanceState) {
            descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
        }
    }

    /**
     * Views are looked up first so that bindMovie has targets; since readArguments never leaves
     * movie null, bindMovie runs every time the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.create_movie, container, false)
        bindViews(rootView)
        if (null != movie) {
            bindMovie(movie!!)
        }
        return rootView
    }

    /**
     * Removing the listener here pairs with addListener in onResume, so sync callbacks only reach
     * this screen while it is resumed.
     */
    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        scrollPosition = scrollContainer?.scrollY ?: 0
    }

    /**
     * The menu is cleared on each call so it holds just the one done item, labelled Create or
     * Update by mode; tapping it runs validateAndSave and the click is reported as handled.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (null == activity) return
        menu.clear()
        val doneText = when (mode) {
            Mode.Create -> getString(R.string.create)
            Mode.Edit -> getString(R.string.update)
        }
        doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, doneText)
                .setOnMenuItemClickListener {
                    validateAndSave()
                    true
                }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Each handler checks hasPendingFragment for its own screen before taking the pending bundle,
     * so only the screen that just returned has its result applied; the scroll offset is restored
     * last.
     */
    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        handleImdbIdResult()
        handleEditTextResultIfAny()
        handleGroupsResult()
        handleTypeResult()
        handleResumingAddMissingDataFieldFragment()
        showCreateWarning()
        scrollContainer?.scrollTo(0, scrollPosition)
    }

    /**
     * The keys here must match the ones read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("descriptionDialogWasShown", descriptionDialogShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
    }

    private fun bindViews(view: View) {
        scrollContainer = view.findViewById<ScrollView>(R.id.scroll_container)
        colNumEdit = view.findViewById<EditText>(R.id.et_col_num)
        // A whole number, for example "12", is stored as the collection number and marks an edit;
        // empty or non-numeric text raises in parseInt and stores -1 without marking one.
        colNumEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                try {
                    val num = Integer.parseInt(text)
                    movie?.crew?.collectionNumber = num
                    hasUnsavedChanges = true
                } catch (exc: Exception) {
                    movie?.crew?.collectionNumber = -1
                }

            }
        })

        groupImage = view.findViewById<ImageView>(R.id.group_img)
        groupText = view.findViewById<TextView>(R.id.tv_group)
        view.findViewById<LinearLayout>(R.id.group_container).setOnClickListener { openGroupPicker() }

        typeText = view.findViewById<TextView>(R.id.type)
        view.findViewById<LinearLayout>(R.id.type_container).setOnClickListener { openTypePicker() }

        productionYearEdit = view.findViewById<EditText>(R.id.et_productionYear)
        // Same parsing scheme as the collection number: a typed whole number is stored, and empty
        // or non-numeric text stores -1; bindMovie shows values of zero or less as an empty field,
        // so -1 comes back as blank.
        productionYearEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                try {
                    val year = Integer.parseInt(text)
                    movie?.productionYear = year
                    hasUnsavedChanges = true
                } catch (exc: Exception) {
                    movie?.productionYear = -1
                }

            }
        })
        runningTimeEdit = view.findViewById<EditText>(R.id.et_runningTime)
        // This field reads and writes movie.position, both here and in bindMovie; typing "120"
        // stores 120, while clearing the field stores -1.
        runningTimeEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                try {
                    val position = Integer.parseInt(text)
                    movie?.position = position
                    hasUnsavedChanges = true
                } catch (exc: Exception) {
                    movie?.position = -1
                }

            }
        })
        statusText = view.findViewById<TextView>(R.id.status)
        view.findViewById<LinearLayout>(R.id.status_container).setOnClickListener { openStatusPicker() }

        originalTitleEdit = view.findViewById<EditText>(R.id.et_originalTitle)
        // Clearing the field stores null rather than an empty string; validateAndSave checks this
        // value when deciding whether a title in English is required.
        originalTitleEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.originalTitle2 = null
                } else {
                    movie?.originalTitle2 = s.toString()
                }
                hasUnsavedChanges = true

            }
        })
        budgetEdit = view.findViewById<EditText>(R.id.budget)
        // Parsed as a Long, so "3000000000" is accepted even though it is beyond the Int range;
        // text that does not fit a Long, or is not a number, stores -1.
        budgetEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                try {
                    val value = java.lang.Long.parseLong(text)
                    movie?.budget = value
                    hasUnsavedChanges = true
                } catch (exc: Exception) {
                    movie?.budget = -1
                }

            }
        })
        revenueEdit = view.findViewById<EditText>(R.id.revenue)
        // Same Long parsing and -1 fallback as the budget field.
        revenueEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                try {
                    val value = java.lang.Long.parseLong(text)
                    movie?.revenue = value
                    hasUnsavedChanges = true
                } catch (exc: Exception) {
                    movie?.revenue = -1
                }

            }
        })
        genresText = view.findViewById<TextView>(R.id.genres)
        view.findViewById<LinearLayout>(R.id.genres_container).setOnClickListener { openGenresEditor() }
        // The search icon opens the IMDb id search screen; its result is applied by
        // handleImdbIdResult.
        view.findViewById<ImageView>(R.id.search_IMDB).setOnClickListener { openImdbIdEditor() }

        imdbIdEdit = view.findViewById<EditText>(R.id.et_IMDB)
        // An empty field stores "" under the "IMDB" key rather than removing the entry;
        // validateAndSave treats an empty value as no id and skips the format check.
        imdbIdEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.remoteIds?.put("IMDB", "")
                } else {
                    movie?.remoteIds?.put("IMDB", s.toString())
                }
                hasUnsavedChanges = true

            }
        })
        productionCountriesText = view.findViewById<TextView>(R.id.production_countries)
        view.findViewById<LinearLayout>(R.id.production_countries_container).setOnClickListener { openProductionCountriesEditor() }


        spokenLanguagesText = view.findViewById<TextView>(R.id.spoken_languages)
        view.findViewById<LinearLayout>(R.id.spoken_languages_container).setOnClickListener { openSpokenLanguagesEditor() }

        productionCompaniesText = view.findViewById<TextView>(R.id.production_companies)
        view.findViewById<LinearLayout>(R.id.production_companies_container).setOnClickListener { openProductionCompaniesEditor() }


        countryFlag = view.findViewById<ImageView>(R.id.country_flag)
        countryText = view.findViewById<TextView>(R.id.tv_country)
        view.findViewById<LinearLayout>(R.id.country_container).setOnClickListener { openCountryPicker() }

        parentalRatingText = view.findViewById<TextView>(R.id.tv_parentalRaiting)
        view.findViewById<LinearLayout>(R.id.parentalRaiting_container).setOnClickListener { openParentalRatingPicker() }

        ratingCauseEdit = view.findViewById<EditText>(R.id.rating_cause)
        // The rating cause is kept on the parental rating object, with an empty field stored as
        // null.
        ratingCauseEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.parentalRating?.description = null
                } else {
                    movie?.parentalRating?.description = s.toString()
                }
                hasUnsavedChanges = true

            }
        })
        websiteEdit = view.findViewById<EditText>(R.id.website)
        websiteEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.countryWebsite = null
                } else {
                    movie?.countryWebsite = s.toString()
                }
                hasUnsavedChanges = true

            }
        })
        releaseDateText = view.findViewById<TextView>(R.id.tv_releaseDate)
        // The picker opens on the stored release date when MediaUtils accepts it as valid,
        // otherwise on the current day in UTC.
        view.findViewById<LinearLayout>(R.id.releaseDate_container).setOnClickListener {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if (MediaUtils.isValidTimeMillis(movie?.countryReleaseDate)) {
                cal.timeInMillis = movie?.countryReleaseDate ?: 0L
            }
            // The picker's month is zero-based, which is also what GregorianCalendar.set expects,
            // so it is passed through unchanged.
            val dialog = DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, dayOfMonth) }
                movie?.countryReleaseDate = calendar.timeInMillis
                updateReleaseDate()
                hasUnsavedChanges = true
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))

            dialog.show()
        }

        languageFlag = view.findViewById<ImageView>(R.id.language_flag)
        languageText = view.findViewById<TextView>(R.id.tv_language)
        view.findViewById<LinearLayout>(R.id.language_container).setOnClickListener { openLanguagePicker() }

        titleEdit = view.findViewById<EditText>(R.id.et_title)
        titleEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // the sort title is auto-updated as the title changes, only if not already changed
                val origTitle = movie?.sortTitle
                // This comparison must run before title is overwritten below, because it
                // checks whether the second title still mirrors the old value of this field. For
                // example, if both hold "Alien" and the user types "Aliens", sortTitle becomes
                // "Aliens" and sortTitleEdit is refilled. If the user had already changed the
                // second field to "Alien X", the two differ and it is left alone.
                if (origTitle == movie?.title) {
                    if (s.isEmpty()) {
                        movie?.sortTitle = null
                    } else {
                        movie?.sortTitle = s.toString()
                    }
                    // Setting the text here runs the sortTitleEdit watcher, which writes the same
                    // value into movie.sortTitle again and sets hasUnsavedChanges.
                    sortTitleEdit?.setText(movie?.sortTitle)
                }

                if (s.isEmpty()) {
                    movie?.title = null
                } else {
                    movie?.title = s.toString()
                }
                hasUnsavedChanges = true

            }
        })
        sortTitleEdit = view.findViewById<EditText>(R.id.et_sortTitle)
        sortTitleEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.sortTitle = null
                } else {
                    movie?.sortTitle = s.toString()
                }
                hasUnsavedChanges = true

            }
        })
        youtubeTrailerEdit = view.findViewById<EditText>(R.id.youtube_trailer_id)
        youtubeTrailerEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.youtubeTrailer = null
                } else {
                    movie?.youtubeTrailer = s.toString()
                }
                hasUnsavedChanges = true

            }
        })

        taglineEdit = view.findViewById(R.id.tagline)
        taglineEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    movie?.tagline2 = null
                } else {
                    movie?.tagline2 = s.toString()
                }
                hasUnsavedChanges = true

            }
        })

        descriptionText = view.findViewById<TextView>(R.id.tv_description)
        // A missing description is sent as "" because the editor takes a String; the edited text
        // comes back through handleEditTextResultIfAny under the DESCRIPTION tag.
        view.findViewById<LinearLayout>(R.id.description_container).setOnClickListener {
            var text: String? = movie?.description
            if (null == text) text = ""
            openTextEditor(DetailField.DESCRIPTION, text, R.string.details_description)
        }

        descriptionSourceText = view.findViewById<TextView>(R.id.description_source)
        // The source is chosen from a dialog and stored by openDescriptionSourcePicker.
        view.findViewById<LinearLayout>(R.id.description_source_container).setOnClickListener { openDescriptionSourcePicker() }

    }

    /**
     * Counts of zero or less are shown as an empty field, so the -1 values written by the number
     * watchers round-trip as blanks; picker-backed fields are drawn by their update methods.
     */
    private fun bindMovie(movie: Movie) {
        // Kept aside because each setText below runs a watcher that sets hasUnsavedChanges, and
        // loading the movie must not count as an edit.
        val hadUnsavedChanges = this.hasUnsavedChanges
        this.colNumEdit?.setText(movie.crew.collectionNumber.toString())
        this.updateGroup()
        this.updateType()
        this.productionYearEdit?.setText(if (movie.productionYear > 0) movie.productionYear.toString() else null)
        this.runningTimeEdit?.setText(if (movie.position > 0) movie.position.toString() else null)
        this.updateStatus()
        this.originalTitleEdit?.setText(movie.originalTitle2)
        this.budgetEdit?.setText(if (movie.budget > 0) movie.budget.toString() else null)
        this.revenueEdit?.setText(if (movie.revenue > 0) movie.revenue.toString() else null)
        this.updateImdbId()
        this.updateProductionCountries()
        this.updateSpokenLanguages()
        this.updateProductionCompanies()
        this.updateCountry()
        this.updateParentalRating()
        this.ratingCauseEdit?.setText(movie.parentalRating.description)
        this.websiteEdit?.setText(movie.countryWebsite)
        this.updateReleaseDate()
        this.updateLanguage()
        // titleEdit is bound to movie.title and sortTitleEdit to movie.sortTitle, matching
        // the watchers in bindViews. Each setText in this method runs the watcher attached to that
        // field, so the value is parsed and written back into movie.
        this.titleEdit?.setText(movie.title)
        this.sortTitleEdit?.setText(movie.sortTitle)
        this.youtubeTrailerEdit?.setText(movie.youtubeTrailer)
        this.taglineEdit?.setText(movie.tagline2)
        this.updateDescription()
        this.updateDescriptionSource()
        this.updateGenres()
        this.hasUnsavedChanges = hadUnsavedChanges
    }

    /**
     * The description source is stored in movie.tagline as a name that
     * MetadataSource.fromInternalName maps to a display string; an empty value shows the
     * not-required text in the dimmer text_3Color.
     */
    private fun updateDescriptionSource() {
        if (TextUtils.isEmpty(movie?.tagline)) {
            this.descriptionSourceText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            descriptionSourceText?.setText(R.string.not_required)
        } else {
            this.descriptionSourceText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            descriptionSourceText?.let { sourceText ->
                val name = movie?.tagline ?: ""
                sourceText.setText(getString(MetadataSource.fromInternalName(name).nameResId))
            }
        }
    }

    /**
     * An empty description shows the not-required text in text_3Color, and any other value is
     * shown as is in text_1Color.
     */
    private fun updateDescription() {
        if (TextUtils.isEmpty(movie?.description)) {
            this.descriptionText?.setText(getString(R.string.not_required))
            this.descriptionText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            this.descriptionText?.setText(movie?.description)
            this.descriptionText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Valid times are formatted with the UTC dateFormat; anything MediaUtils rejects shows the
     * not-required text instead.
     */
    private fun updateReleaseDate() {
        if (MediaUtils.isValidTimeMillis(movie?.countryReleaseDate)) {
            this.releaseDateText?.setText(dateFormat.format(Date(movie?.countryReleaseDate ?: 0L)))
            this.releaseDateText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            this.releaseDateText?.setText(getString(R.string.not_required))
            this.releaseDateText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        }
    }

    /**
     * Without a country the flag gets resource id -1 and the label falls back to the empty_string
     * resource.
     */
    private fun updateCountry() {
        this.countryFlag?.visibility = View.VISIBLE
        this.countryFlag?.setImageResource(movie?.settingsCountry?.flagResId ?: -1)
        this.countryText?.let { countryText ->
            val resId = movie?.settingsCountry?.nameResId ?: R.string.empty_string
            countryText.setText(getString(resId))
        }
        this.countryText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * Mirrors updateCountry for the language: icon id -1 and the empty_string label when no
     * language is set.
     */
    private fun updateLanguage() {
        this.languageFlag?.visibility = View.VISIBLE
        this.languageFlag?.setImageResource(movie?.settingsLanguage?.iconResId ?: -1)
        this.languageText?.let { languageText ->
            val resId = movie?.settingsLanguage?.nameResId ?: R.string.empty_string
            languageText.setText(getString(resId))
        }
        this.languageText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * The icon comes from the group itself and the label from GroupConfigManager, with
     * MovieGroup.UNDEFINED used for the label when there is no group.
     */
    private fun updateGroup() {
        this.groupImage?.visibility = View.VISIBLE
        this.groupImage?.setImageDrawable(this.movie?.crew?.group?.getThemedIcon(requireContext()))
        this.groupText?.let { groupText ->
            val status = this.movie?.crew?.group ?: MovieGroup.UNDEFINED
            groupText.setText(GroupConfigManager.getDisplayName(context, status))
        }
        this.groupText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * The type is shown as its raw stored string, or the not-required text when it is empty.
     */
    private fun updateType() {
        val movieType = movie?.crew?.type
        if (TextUtils.isEmpty(movieType)) {
            this.typeText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            typeText?.setText(R.string.not_required)
        } else {
            this.typeText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            val name = movie?.crew?.type
            typeText?.setText(name)
        }
    }

    /**
     * Each country is shown by its localized name, joined with ", ".
     */
    private fun updateProductionCountries() {
        if (this.movie!!.productionCountries.isEmpty()) {
            this.productionCountriesText?.setText(getString(R.string.not_required))
            this.productionCountriesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            this.productionCountriesText?.setText(TextUtils.join(", ", this.movie!!.productionCountries.map { getString(it.nameResId) }))
            this.productionCountriesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Stored genre terms are matched against the values of the localized genre map and shown by
     * their keys. For example, with the map "Action" to "a" and "Drama" to "d", the terms ["a",
     * "d"] show "Action, Drama"; a term matching no value is left out. When tags or terms are null
     * the else branch runs with an empty list and shows an empty label.
     */
    private fun updateGenres() {
        if (movie?.tags?.terms?.isEmpty() == true) {
            genresText?.setText(getString(R.string.not_required))
            genresText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            val terms = movie?.tags?.terms ?: ArrayList<String>()
            var termNames = ""
            val localGenres = ItemDatabase.getLocalizedGenres(requireContext())
            for (aval in terms) {
                for ((key, value) in localGenres) {
                    if (aval == value) {
                        termNames += key + ", "
                        break
                    }
                }
            }

            // Removes the trailing ", " added after the last name; it is skipped when nothing
            // matched, where the substring would go out of range.
            if (!TextUtils.isEmpty(termNames)) {
                termNames = termNames.substring(0, termNames.length - 2)
            }
            genresText?.setText(termNames)
            genresText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    private fun updateSpokenLanguages() {
        if (movie!!.spokenLanguages.isEmpty()) {
            spokenLanguagesText?.setText(getString(R.string.not_required))
            spokenLanguagesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            spokenLanguagesText?.setText(TextUtils.join(", ", movie!!.spokenLanguages.map { getString(it.nameResId) }))
            spokenLanguagesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    private fun updateProductionCompanies() {
        if (movie!!.productionCompanies.isEmpty()) {
            productionCompaniesText?.setText(getString(R.string.not_required))
            productionCompaniesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            // Companies are stored as plain strings and joined with ", " as is.
            productionCompaniesText?.setText(TextUtils.join(", ", movie!!.productionCompanies))
            productionCompaniesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Kotlin's matches requires the whole string to fit: "tt1234567" and "tt12345678" pass, while
     * "tt123456", "tt123456789" and "TT1234567" fail.
     */
    private fun isValidImdbId(text: String): Boolean {
        val regexReplacer = RegexReplacer("tt[0-9]{7,8}")
        val matcher = regexReplacer.matches(text)
        return matcher
    }

    /**
     * Setting the text runs the IMDb watcher, which writes the value back into remoteIds and sets
     * hasUnsavedChanges.
     */
    private fun updateImdbId() {
        imdbIdEdit?.let { imdbIdEdit ->
            val imdbId = movie?.remoteIds?.get("IMDB") ?: ""
            imdbIdEdit.setText(imdbId)
        }
    }

    /**
     * The status is stored as a label, which ProductionStatus.fromInternalName maps to a string
     * resource for display.
     */
    private fun updateStatus() {
        if (TextUtils.isEmpty(movie?.status)) {
            statusText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            statusText?.setText(R.string.not_required)
        } else {
            statusText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            statusText?.let { statusText ->
                val status = movie?.status ?: ""
                statusText.setText(getString(ProductionStatus.fromInternalName(status).stringRes))
            }
        }
    }

    /**
     * A position of -1 means no rating; any other position is turned into a label for the movie's
     * country, with Country.UNDEFINED used when no country is set.
     */
    private fun updateParentalRating() {
        val notSet = movie?.parentalRating?.position == -1
        if (notSet) {
            this.parentalRatingText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            parentalRatingText?.setText(R.string.not_required)
        } else {
            this.parentalRatingText?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            parentalRatingText?.let { parentalRatingText ->
                val position = movie!!.parentalRating.position
                val country = movie?.settingsCountry ?: Country.UNDEFINED
                val ratingText = getParentalRatingLabel(position, country)
                parentalRatingText.setText(ratingText)
            }
        }
    }

    private fun getParentalRatingLabel(rating: Int, country: Country): String {
        // The resource name is built as "parent_rating_" + compactName + rating. For example,
        // compactName "X" and rating 3 look up parent_rating_X3. A country without its own set
        // falls back to the United States set, as the rating picker does.
        var resId = requireContext().resources.getIdentifier("parent_rating_" + country.compactName + rating, "string", requireContext().packageName)
        if (0 == resId) resId = requireContext().resources.getIdentifier("parent_rating_" + Country.UNITED_STATES.compactName + rating, "string", requireContext().packageName)
        // When neither the country's set nor the fallback set has the resource, the number itself
        // is shown, for example "3".
        if (0 == resId) return rating.toString()
        return requireContext().getString(resId)
    }

    /**
     * The current group is sent as a one-item list of selected groups; the choice comes back
     * through handleGroupsResult.
     */
    private fun openGroupPicker() {
        val args = Bundle()
        val status = movie?.crew?.group ?: MovieGroup.UNDEFINED
        args.putSerializable(GroupsFragment.Argument.SelectedGroups.name, arrayListOf(status))
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.GROUPS, args)
    }

    /**
     * The return inside let leaves the whole method on cancel, because let is inline. Only the
     * first returned group is used, and a failed read of the result is shown through
     * showErrorMessage.
     */
    private fun handleGroupsResult() {
        val activity = activity as? MainBaseActivity
        val pendingNotNullable = activity?.hasPendingFragment(Screen.GROUPS) ?: false
        if (pendingNotNullable) {
            val bundle = activity!!.takePendingBundle()
            bundle?.let {
                val cancelled = bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)
                if (cancelled) return

                try {
                    val status = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as java.util.ArrayList<MovieGroup>
                    movie?.crew?.group = status[0]
                    updateGroup()
                    hasUnsavedChanges = true

                } catch (exc: Exception) {
                    activity.showErrorMessage(exc.message)
                }
            }
        }
    }

    /**
     * Sends the current type string to the type editor; the result is applied in handleTypeResult.
     */
    private fun openTypePicker() {
        val args = Bundle()
        args.putString(MovieAndSeriesTypeEditorFragment.ArgumentKey.Type.name, movie!!.crew.type)
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.MOVIE_AND_SERIES_TYPE_EDITOR, args)
    }

    /**
     * On a non-cancelled result, the returned type string, which may be null, replaces
     * movie.crew.type and the label is redrawn.
     */
    private fun handleTypeResult() {
        if (null == activity) return
        val activity = activity as MainBaseActivity
        val pendingNotNullable = activity.hasPendingFragment(Screen.MOVIE_AND_SERIES_TYPE_EDITOR)
        if (pendingNotNullable) {
            val bundle = activity.takePendingBundle()!!
            val cancelled = bundle.getBoolean(MovieAndSeriesTypeEditorFragment.ResultKey.Cancelled.name, false)
            if (cancelled) return

            try {
                val type = bundle.getString(MovieAndSeriesTypeEditorFragment.ResultKey.Type.name)
                movie?.crew?.type = type
                updateType()
                hasUnsavedChanges = true

            } catch (exc: Exception) {
                activity.showErrorMessage(exc.message)
            }
        }
    }

    /**
     * A new country clears the parental rating, because rating labels are looked up per country
     * and an old position may not apply.
     */
    private fun openCountryPicker() {
        val country = movie?.settingsCountry ?: Country.UNDEFINED
        DialogHelper.showCountryParentalDropDown(context, country, false) { newCountry ->
            movie?.settingsCountry = newCountry
            updateCountry()
            movie?.parentalRating?.clear()
            updateParentalRating()
            hasUnsavedChanges = true

        }
    }

    /**
     * The chosen language replaces settingsLanguage and the flag and label are redrawn.
     */
    private fun openLanguagePicker() {
        val language = movie?.settingsLanguage ?: Language.UNDEFINED
        DialogHelper.showLanguageFilterDropDown(context, language, false) { newLanguage ->
            movie?.settingsLanguage = newLanguage
            updateLanguage()
            hasUnsavedChanges = true

        }
    }

    /**
     * The chosen status's label is what gets stored, and updateStatus maps it back for display.
     */
    private fun openStatusPicker() {
        val status = movie?.status ?: ""
        DialogHelper.showProductionStatusDialog(context, ProductionStatus.fromInternalName(status)) {
            movie?.status = it.label
            updateStatus()
            hasUnsavedChanges = true

        }
    }

    /**
     * The chosen source's label is stored in movie.tagline, which updateDescriptionSource reads.
     */
    private fun openDescriptionSourcePicker() {
        val source = movie?.tagline ?: ""
        val sourceBestMatch: MetadataSource = MetadataSource.fromInternalName(source)
        DialogHelper.showDescriptionSourceDialog(context, sourceBestMatch) {
            movie?.tagline = it.label
            updateDescriptionSource()
            hasUnsavedChanges = true

        }
    }

    /**
     * The dialog opens on the current position, or 0 when there is no rating object; the selected
     * position is stored and the label redrawn.
     */
    private fun openParentalRatingPicker() {
        val country = movie?.settingsCountry ?: Country.UNDEFINED
        val position = movie?.parentalRating?.position ?: 0
        DialogHelper.showParentalRatingDialog(context, country, position) { selectedPosition, _ ->
            movie?.parentalRating?.position = selectedPosition
            updateParentalRating()
            hasUnsavedChanges = true

        }
    }

    /**
     * The genre editor gets an empty server id and the movie's country and language; it returns a
     * MissingDataItem that handleResumingAddMissingDataFieldFragment reads under the GENRES field
     * type.
     */
    private fun openGenresEditor() {
        val args = Bundle()
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.GENRES)
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, movie!!.settingsCountry)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, movie!!.settingsLanguage)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)


        // The editor is seeded through the item's people list, which here holds the current genre
        // terms.
        val missingDataItem = MissingDataItem()
        val previousGenres = missingDataItem.people
        previousGenres.addAll(movie!!.tags.terms)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, missingDataItem)

        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, args)
    }

    /**
     * Same argument layout as the genre editor, with the company names used as the starting
     * entries.
     */
    private fun openProductionCompaniesEditor() {
        val args = Bundle()
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.PRODUCTION_COMPANIES)
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, movie!!.settingsCountry)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, movie!!.settingsLanguage)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)


        val missingDataItem = MissingDataItem()
        val names = missingDataItem.people
        names.addAll(movie!!.productionCompanies)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, missingDataItem)

        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, args)
    }

    /**
     * Countries go out by displayName and are read back with Country.fromName, so the two must
     * correspond for a round trip.
     */
    private fun openProductionCountriesEditor() {
        val args = Bundle()
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.PRODUCTION_COUNTRIES)
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, movie!!.settingsCountry)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, movie!!.settingsLanguage)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)


        val missingDataItem = MissingDataItem()
        val countryNames = missingDataItem.people
        countryNames.addAll(movie!!.productionCountries.map { it.displayName })
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, missingDataItem)

        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, args)
    }

    private fun openSpokenLanguagesEditor() {
        val args = Bundle()
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.SPOKEN_LANGUAGES)
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, movie!!.settingsCountry)
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, movie!!.settingsLanguage)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)


        val missingDataItem = MissingDataItem()
        val people = missingDataItem.people
        // Languages go out as the values the editor's rows hold (locale ids, or codes), and are read back by them.
        people.addAll(movie!!.spokenLanguages.map { it.localeId.ifEmpty { it.code } })
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, missingDataItem)

        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, args)
    }

    /**
     * Each branch clears the movie's list for the returned field type and refills it from the
     * item's people entries, so the editor's list replaces the old one rather than adding to it.
     */
    private fun handleResumingAddMissingDataFieldFragment() {
        val activity = activity as? MainBaseActivity
        val pendingNotNullable = activity?.hasPendingFragment(Screen.ADD_MISSING_DATA_FIELD) ?: false
        if (pendingNotNullable) {
            val bundle = activity!!.takePendingBundle()
            bundle?.let {
                val missingDataItem = bundle.getSerializable(AddMissingDataFieldFragment.SaveStateKey.Data.name) as MissingDataItem
                val fieldType = bundle.getSerializable(AddMissingDataFieldFragment.SaveStateKey.MissingDataFieldType.name) as ContributionField
                when (fieldType) {
                    ContributionField.GENRES -> {
                        movie?.tags?.terms?.clear()
                        for (genre in missingDataItem.people) {
                            movie?.tags?.terms?.add(genre)
                        }
                        updateGenres()
                        hasUnsavedChanges = true

                    }
                    ContributionField.PRODUCTION_COMPANIES -> {
                        movie?.productionCompanies?.clear()
                        for (production in missingDataItem.people) {
                            movie?.productionCompanies?.add(production)
                        }
                        updateProductionCompanies()
                        hasUnsavedChanges = true

                    }
                    ContributionField.PRODUCTION_COUNTRIES -> {
                        movie?.productionCountries?.clear()
                        for (country in missingDataItem.people) {
                            movie?.productionCountries?.add(Country.fromName(country))
                        }
                        updateProductionCountries()
                        hasUnsavedChanges = true

                    }
                    ContributionField.SPOKEN_LANGUAGES -> {
                        movie?.spokenLanguages?.clear()
                        for (lang in missingDataItem.people) {
                            // Reverses the mapping used in openSpokenLanguagesEditor: the first
                            // Language whose locale id, or code when that is empty, equals the
                            // entry is added, and an entry matching none becomes
                            // Language.UNDEFINED.
                            movie?.spokenLanguages?.add(Language.values().firstOrNull { it.localeId.ifEmpty { it.code } == lang } ?: Language.UNDEFINED)
                        }
                        updateSpokenLanguages()
                        hasUnsavedChanges = true

                    }
                    else -> {
                        TODO("Create custom Movie handleResumingAddMissingDataFieldFragment() not implemented for $fieldType")
                    }
                }

            }
        }
    }

    /**
     * Opens the IMDb id search in the mode for fetching a movie id, titled with the create_title
     * string.
     */
    private fun openImdbIdEditor() {
        val args = Bundle()
        args.putSerializable(ImdbIdSearchFragment.ArgumentKey.Mode.name, ImdbIdSearchFragment.Mode.GETTING_MOVIE_IMDB_ID)
        args.putInt(ImdbIdSearchFragment.ArgumentKey.Title.name, R.string.create_title)
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.GET_IMDB_ID, args)
    }

    /**
     * No flag is set here because updateImdbId's setText runs the IMDb watcher, which stores the
     * id again and sets hasUnsavedChanges.
     */
    private fun handleImdbIdResult() {
        val activity = activity as? MainBaseActivity
        val pendingNotNullable = activity?.hasPendingFragment(Screen.GET_IMDB_ID) ?: false
        if (pendingNotNullable) {
            val bundle = activity!!.takePendingBundle()
            bundle?.let {
                movie?.remoteIds?.let {
                    it.put("IMDB", bundle.getString(ImdbIdSearchFragment.ResultKey.ImdbId.name) as String)
                }
                updateImdbId()
            }
        }
    }

    /**
     * A generic text editor screen: the tag comes back with the result, so the caller can tell
     * which field the text belongs to.
     */
    private fun openTextEditor(tag: DetailField, text: String, resId: Int) {
        val args = Bundle()
        args.putSerializable(EditTextFragment.EditTextArguments.Tag.name, tag)
        args.putString(EditTextFragment.EditTextArguments.InitialText.name, text)
        args.putInt(EditTextFragment.EditTextArguments.FragmentTitleStringResId.name, resId)
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(Screen.EDIT_TEXT, args)
    }

    /**
     * Only the DESCRIPTION tag is applied; a result with any other tag is taken from the activity
     * and left unused.
     */
    private fun handleEditTextResultIfAny() {
        val activity = activity as? MainBaseActivity
        val pendingNotNullable = activity?.hasPendingFragment(Screen.EDIT_TEXT) ?: false
        if (pendingNotNullable) {
            val bundle = activity!!.takePendingBundle()
            bundle?.let {
                val cancelled = bundle.getBoolean(EditTextFragment.EditTextResult.Cancelled.name)
                if (cancelled) {
                    return
                }
                val text = bundle.getString(EditTextFragment.EditTextResult.ResultText.name)
                val tag = bundle.getSerializable(EditTextFragment.EditTextResult.Tag.name) as DetailField?
                if (tag == DetailField.DESCRIPTION) {
                    movie?.description = text
                    updateDescription()
                    hasUnsavedChanges = true

                }
            }
        }
    }

    /**
     * The checks run in order, and the first that fails shows a titled message and returns, so no
     * sync starts until every check passes.
     */
    private fun validateAndSave() {
        val limitReached = SubscriptionManager.isPlusUser()
        if (limitReached) {
            val activity = activity as? MainBaseActivity
            activity?.showMessageWithTitle(
                    getString(R.string.limit_reached_prompt_new),
                    getString(R.string.limit_reached_title))
            return
        }
        // The main title lives in movie.title, which is filled from titleEdit.
        if (TextUtils.isEmpty(movie?.title)) {
            val activity = activity as? MainBaseActivity
            activity?.showMessageWithTitle(
                    getString(R.string.title_required_title),
                    getString(R.string.title_required))
            return
        }
        // With no original title, saving needs the language's displayName to equal "English"; for
        // example, a movie with a title and language "French" but no original title is stopped
        // here.
        if (TextUtils.isEmpty(movie?.originalTitle2)) {
            val englishMatches = !TextUtils.isEmpty(movie?.title) && movie?.settingsLanguage?.displayName == "English"
            if (!englishMatches) {
                val activity = activity as? MainBaseActivity
                activity?.showMessageWithTitle(
                        getString(R.string.title_required_title),
                        getString(R.string.english_title_required))
                return
            }
        }
        // The IMDb id is checked against isValidImdbId only when one was entered.
        if (!TextUtils.isEmpty(movie?.remoteIds?.get("IMDB"))) {
            val imdbId = movie?.remoteIds?.get("IMDB") ?: ""
            val valid = isValidImdbId(imdbId)
            if (!valid) {
                val activity = activity as? MainBaseActivity
                activity?.showMessageWithTitle(
                        getString(R.string.wrong_imdb_promt_2),
                        getString(R.string.wrong_imdb_title))
                return
            }
        }
        // The itemId carries the action name, which comes back as params in onSyncFinished and is
        // read by showResultOnUi.
        movie?.let {
            val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
            val actionName = when (mode) {
                Mode.Create -> CustomMovieAction.CREATE_CUSTOM_MOVIE.name
                Mode.Edit -> CustomMovieAction.EDIT_CUSTOM_MOVIE.name
            }
            request.itemId = actionName
            SyncManager.startSync(request)
        }
    }

    /**
     * Shown only in Create mode and only once, with no cancel, so the user must press OK.
     */
    private fun showCreateWarning() {
        if (mode != Mode.Create) return
        if (descriptionDialogShown) return
        AlertDialog.Builder(activity)
                .setTitle(R.string.create_movie)
                .setMessage(R.string.create_movie_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .create()
                .show()
        descriptionDialogShown = true
    }

    /**
     * The cancel-exit button has no listener and only closes the dialog, keeping the user on the
     * form; the discard button passes this fragment to the activity's onFragmentShown.
     */
    private fun confirmDiscardChanges() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.create_movie)
                .setMessage(R.string.dialog_message_warning_loose_data_if_exit)
                .setPositiveButton(getString(R.string.cancel_exit), null)
                .setNeutralButton(R.string.discard_and_exit, DialogInterface.OnClickListener { _, _ ->
                    val activity = activity as? MainBaseActivity
                    activity?.onFragmentShown(this)
                })
                .setCancelable(true)
                .create()
                .show()
    }

    /**
     * Missing or wrongly typed arguments fall back to Create mode and a new empty movie.
     */
    private fun readArguments() {
        mode = (arguments?.getSerializable(ArgumentKey.Mode.name) as? Mode) ?: Mode.Create
        movie = (arguments?.getSerializable(ArgumentKey.Movie.name) as? Movie) ?: createEmptyMovie()
    }

    /**
     * A new movie gets the next collection number, the OWNED_FOR_KEEPS group, the default country
     * and language, and both isPrivate and wishlisted set. Its localId is the hash of a random
     * UUID, so it is an Int that may be negative.
     */
    private fun createEmptyMovie(): Movie {
        val movie = Movie("")
        movie.crew.collectionNumber = ItemDatabase.getNextCollectionNum()
        movie.crew.group = MovieGroup.OWNED_FOR_KEEPS
        movie.settingsCountry = AppSettings.getDefaultCountry()
        movie.settingsLanguage = AppSettings.getDefaultLanguage()
        movie.isPrivate = true
        movie.wishlisted = true
        val localId = UUID.randomUUID().hashCode()
        movie.localId = localId
        return movie
    }

    /**
     * Shows the progress dialog with the checking-sync text while the fragment is available.
     */
    private fun showSyncingMessage() {
        if (isUnavailable) return
        val activity = activity as? MainBaseActivity
        activity?.showProgressDialog(getString(R.string.checking_sync_state))
    }

    /**
     * A result with no message that is not complete starts MovieUploadTask for either action and
     * returns without dismissing the progress dialog; any other result dismisses it. The task
     * holds the fragment only through a WeakReference.
     */
    private fun showResultOnUi(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        if (isUnavailable) return
        if (TextUtils.isEmpty(result.message) && !result.isComplete) {
            val itemId = params.itemId
            if (itemId == CustomMovieAction.CREATE_CUSTOM_MOVIE.name) {
                MovieUploadTask(WeakReference(this), movie!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else if (itemId == CustomMovieAction.EDIT_CUSTOM_MOVIE.name) {
                MovieUploadTask(WeakReference(this), movie!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            }
            return
        }
        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()
    }

}
