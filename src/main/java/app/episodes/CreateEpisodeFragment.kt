/*
 * Hosts a form that fills in one TvSeriesEpisode, either passed in through the arguments or built
 * from them, and asks SyncManager for a sync when the user taps the done item. readArguments sets
 * up the episode and the season bounds in onCreate. bindViews then wires pickers and text watchers
 * that write straight into that episode, and each edit updates the done item's enabled state. The
 * fragment listens for sync events only between onResume and onPause. When the create sync
 * finishes, it starts an EpisodeContributionTask with the edited episode.
 */
package app.episodes

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.api.SyncManager
import app.api.SyncManager.SyncRequest
import app.api.SyncManager.SyncResult
import app.api.SyncManager.SyncTrigger
import app.episodes2.EpisodeContributionTask
import app.movies.Country
import app.movies.Language
import app.movies.TvSeriesEpisode
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.UUID

/*
 * Fragment for creating and editing a custom tv series episode.
 */
class CreateEpisodeFragment() : ScreenFragment(), SyncManager.SyncListener {

    // arguments keys for setting up the fragment
    enum class ArgumentKey {
        /**
         * Each constant's name is used as the string key when reading the arguments Bundle, so
         * callers must store values under ArgumentKey.X.name.
         */
        Mode,
        TVSeriesEpisode,
        TvSerieEpisodeItemId,
        TvSerieItemId,
        LastSeasonNumber,
        LastEpisodeInLastSeasonNumber,
        Country,
        Language
    }

    // item ids of the sync requests sent for custom episodes.
    enum class CustomEpisodeAction {
        /**
         * The constant's name is set as SyncRequest.itemId in onDoneClicked and compared in
         * onSyncFinished to recognise this fragment's own sync.
         */
        CREATE_CUSTOM_EPISODE,
        EDIT_CUSTOM_EPISODE
    }

    // the fragments mode to run in edit or create.
    enum class Mode {
        /**
         * Chooses the screen title, the done item's label and whether the one-time info dialog is
         * shown; readArguments falls back to Create.
         */
        Create,
        Edit
    }

    // number of highest existing season of the tv series the episode belongs to
    private var lastSeasonNumber = 0

    // number of highest existing episode in last season of the tv series
    private var lastEpisodeInLastSeason = 0

    // one time creation message shown already.
    private var descriptionDialogShown = false

    // extras handed out by getSyncExtras
    private var extraBundle: Bundle? = null

    // the scrollers container for the views
    private var scrollContainer: ScrollView? = null

    // the position to restore the scroller.
    private var scrollPosition = 0

    private var countryFlag: ImageView? = null

    private var countryText: TextView? = null

    private var languageFlag: ImageView? = null

    private var languageText: TextView? = null

    private var seasonNumberText: TextView? = null

    private var episodeNumberInput: EditText? = null

    /**
     * The single model that every picker, watcher and the save task read and mutate in place; it
     * is set in onCreate before any view exists.
     */
    private var episode: TvSeriesEpisode? = null

    private var nameInput: EditText? = null

    private var sortNameInput: EditText? = null

    private var firstAiredText: TextView? = null

    /**
     * Stays null until onPrepareOptionsMenu runs, so updateDoneButton calls made earlier by text
     * watchers change nothing.
     */
    private var doneMenuItem: MenuItem? = null

    // background task started after a finished sync
    private var saveTask: EpisodeContributionTask? = null

    // the current screen mode to run in
    private var mode: Mode = Mode.Create

    /**
     * The picked country is written into the episode before the row is redrawn, so the view always
     * shows the model's value.
     */
    private fun openCountryPicker() {
        val context = context
        val country = episode?.settingsCountry ?: Country.UNDEFINED

        DialogHelper.showCountryParentalDropDown(context, country, false) { resultCountry: Country ->
            episode?.settingsCountry = resultCountry
            updateCountryView()
        }
    }

    private fun openLanguagePicker() {
        val context = context
        val language = episode?.settingsLanguage ?: Language.UNDEFINED

        DialogHelper.showLanguageFilterDropDown(context, language, false) { resultLanguage: Language ->
            episode?.settingsLanguage = resultLanguage
            updateLanguageView()
        }
    }

    /**
     * Offers only the last existing season or the next one. For example, with lastSeasonNumber 3
     * and lastEpisodeInLastSeason 10 the choices are "3" and "4". Picking "4" prefills episode 1
     * and picking "3" prefills episode 11. Setting the episode text also fires the episode
     * watcher, which re-runs updateDoneButton.
     */
    private fun openSeasonPicker() {
        val context = context
        val items = arrayListOf(lastSeasonNumber.toString() , (lastSeasonNumber + 1).toString())
        val selectedItem = episode?.seasonNumber

        DialogHelper.showSingleChoiceStringDialog(context, items, selectedItem.toString(), getString(R.string.season)) { selectedString: String ->
            episode?.seasonNumber = selectedString.toInt()
            seasonNumberText?.text = episode?.seasonNumber.toString()

            // set prefilled episodes number
            if(episode?.seasonNumber == lastSeasonNumber + 1) {
                episode?.episodeNumber = 1
                episodeNumberInput?.setText(episode?.episodeNumber.toString())
            } else if(episode?.seasonNumber == lastSeasonNumber) {
                episode?.episodeNumber = lastEpisodeInLastSeason + 1
                episodeNumberInput?.setText(episode?.episodeNumber.toString())
            }
        }
    }

    /**
     * Makes the flag visible and paints the text in the normal colour even when the country is
     * undefined, since a value is always set.
     */
    private fun updateCountryView() {
        countryFlag?.visibility = View.VISIBLE
        countryFlag?.setImageResource(episode?.settingsCountry?.flagResId ?: -1)
        countryText?.text = getString(episode?.settingsCountry?.nameResId ?: R.string.empty_string)
        countryText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * Done is enabled only when the name field (stored as sortTitle) is non-empty, the season is
     * at least 0 and the episode number is above 0. The !! on the numbers assumes the episode is
     * not null.
     */
    private fun updateDoneButton() {
        // enable or disable save button if we have the minimum amount of data.
        doneMenuItem?.let {
            it.isEnabled = !TextUtils.isEmpty(episode?.sortTitle) &&
                    episode?.seasonNumber!! >= 0 &&
                    episode?.episodeNumber!! > 0
        }

        // Menu items have no direct text colour, so the title is rebuilt as a span with the normal
        // colour when enabled and the muted colour when disabled.
        if(doneMenuItem?.title?.isNotEmpty() == true) {
            val spannableTitle = SpannableString(doneMenuItem?.title)
            val colorSpan = ForegroundColorSpan(ThemeUtils.getThemeColor(requireContext(), if(doneMenuItem?.isEnabled == true) R.attr.text_1Color else R.attr.text_3Color))
            spannableTitle.setSpan(colorSpan, 0, doneMenuItem?.title?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            doneMenuItem?.setTitle(spannableTitle)
        }
    }

    /**
     * Formats in UTC to match the picker, which stores midnight UTC. This way the shown day does
     * not shift in time zones behind UTC.
     */
    private val dateFormat = DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * With no first-aired time set, the row shows the "required" text in the muted colour instead
     * of a date.
     */
    private fun updateFirstAiredView() {
        if(episode?.originalFirstAired != null) {
            firstAiredText?.text = dateFormat.format(Date(episode?.originalFirstAired ?: 0L))
            firstAiredText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            firstAiredText?.text = getString(R.string.required)
            firstAiredText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        }
    }

    private fun updateLanguageView() {
        languageFlag?.visibility = View.VISIBLE
        languageFlag?.setImageResource(episode?.settingsLanguage?.iconResId ?: -1)
        languageText?.text = getString(episode?.settingsLanguage?.nameResId ?: R.string.empty_string)
        languageText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * The text watchers are already attached when this runs, so each setText call also writes back
     * into the episode and refreshes the done item. A null sortTitle yields an empty field and a
     * null sortTitle again.
     */
    private fun updateAllViews() {
        updateCountryView()
        updateLanguageView()
        seasonNumberText?.text = episode?.seasonNumber.toString()
        episodeNumberInput?.setText(episode?.episodeNumber.toString())
        nameInput?.setText(episode?.sortTitle)
        sortNameInput?.setText(episode?.originalTitle)
        updateFirstAiredView()
    }

    /*
     * Creates a new episode object from fragment arguments.
     */
    private fun createEpisodeFromArguments(): TvSeriesEpisode {
        // Used only when no episode was passed in. Missing int arguments read as 0, so a series
        // with no bookkeeping starts at season 0, episode 1. The new episode is marked private and
        // wishlisted, and it gets a random int local id taken from a UUID's hash.
        return TvSeriesEpisode("").let { episode ->
            episode.seriesItemId = arguments?.getString(ArgumentKey.TvSerieItemId.name) ?: ""

            lastSeasonNumber = arguments?.getInt(ArgumentKey.LastSeasonNumber.name) ?: 0
            episode.seasonNumber = lastSeasonNumber

            lastEpisodeInLastSeason = arguments?.getInt(ArgumentKey.LastEpisodeInLastSeasonNumber.name) ?: 0
            episode.episodeNumber = lastEpisodeInLastSeason + 1

            episode.settingsCountry = arguments?.getSerializable(ArgumentKey.Country.name) as? Country ?: AppSettings.defaultCountry()
            episode.settingsLanguage = arguments?.getSerializable(ArgumentKey.Language.name) as? Language ?: AppSettings.defaultLanguage()
            episode.isPrivate = true
            episode.wishlisted = true

            // random local id for the new episode.
            episode.localId = UUID.randomUUID().hashCode()

            episode
        }
    }

    /**
     * Fills originalTitle from sortTitle first, so the episode that the later contribution task
     * reads has both titles set.
     */
    private fun onDoneClicked() {
        // copy the sort title when no original title is set
        if(TextUtils.isEmpty(episode?.originalTitle)) {
            episode?.originalTitle = episode?.sortTitle
        }

        // The request's itemId carries the action name so that onSyncFinished can pick out this
        // sync among all SyncManager results.
        SyncRequest(SyncTrigger.CHANGING_COLLECTION).let { req: SyncRequest ->
            req.itemId = CustomEpisodeAction.CREATE_CUSTOM_EPISODE.name
            SyncManager.startSync(req)
        }
    }

    /*
     * Finds the views and sets them up.
     */
    private fun bindViews(view: View) {
        // main scroller
        scrollContainer = view.findViewById(R.id.scroll_container)

        // region country
        countryFlag = view.findViewById(R.id.country_flag)
        countryText = view.findViewById(R.id.tv_country)
        view.findViewById<RelativeLayout>(R.id.country_container).setOnClickListener { openCountryPicker() }
        // endregion

        // region language
        languageFlag = view.findViewById(R.id.language_flag)
        languageText = view.findViewById(R.id.tv_language)
        view.findViewById<RelativeLayout>(R.id.language_container).setOnClickListener { openLanguagePicker() }
        // endregion

        // episode number
        episodeNumberInput = view.findViewById(R.id.et_episodeNumber)
        // An empty or non-numeric entry stores 0, which keeps done disabled because the number
        // must be above 0.
        episodeNumberInput!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.length == 0) {
                    episode?.episodeNumber = 0
                } else {
                    episode?.episodeNumber = s.toString().toIntOrNull() ?: 0
                }

                updateDoneButton()
            }
        })

        // season number
        seasonNumberText = view.findViewById(R.id.season_number_value)
        view.findViewById<LinearLayout?>(R.id.season_number_container)?.setOnClickListener { openSeasonPicker() }

        // episode name text
        nameInput = view.findViewById(R.id.et_name)
        // The "name" field feeds sortTitle. While no original title is typed, the sort-name
        // field's hint mirrors this name, or shows "required" when the name is empty too.
        nameInput!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.length == 0) {
                    episode?.sortTitle = null
                } else {
                    episode?.sortTitle = s.toString()
                }

                if(TextUtils.isEmpty(episode?.originalTitle)) {
                    sortNameInput?.hint = episode?.sortTitle
                    if(TextUtils.isEmpty(episode?.sortTitle)) {
                        sortNameInput?.hint = getString(R.string.required)
                    }
                }

                updateDoneButton()
            }
        })

        // episode sort name text
        sortNameInput = view.findViewById(R.id.et_sortName)
        // The sort-name field feeds originalTitle. Clearing it restores the hint from the name,
        // matching what onDoneClicked would copy in.
        sortNameInput!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if(s.length == 0) {
                    episode?.originalTitle = null
                    if(!TextUtils.isEmpty(episode?.sortTitle)) {
                        sortNameInput?.hint = episode?.sortTitle
                    } else {
                        sortNameInput?.hint = getString(R.string.required)
                    }
                } else {
                    episode?.originalTitle = s.toString()
                }

                updateDoneButton()
            }
        })

        // first aired container
        firstAiredText = view.findViewById(R.id.tv_first_aired)
        // Opens the date picker on the stored date, or on today in UTC when none is set.
        view.findViewById<RelativeLayout>(R.id.first_aired_container).setOnClickListener { _ ->
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if(episode?.originalFirstAired != null) {
                calendar.timeInMillis = episode?.originalFirstAired ?: 0L
            }

            // The calendar is cleared before the day is set, so the stored millis are midnight UTC
            // of the picked day with no leftover time fields.
            DatePickerDialog(requireActivity(), { _, year, month, day ->
                // store the picked date as first aired time
                this@CreateEpisodeFragment.episode?.originalFirstAired = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, day) }.timeInMillis
                updateFirstAiredView()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * A passed-in episode wins over building one. The season bounds are then read again with
     * defaults taken from that episode, so explicit arguments always take priority.
     */
    private fun readArguments() {
        mode = arguments?.getSerializable(ArgumentKey.Mode.name) as? Mode ?: Mode.Create
        // When an episode is passed in, lastSeasonNumber and lastEpisodeInLastSeason are read from
        // the arguments, falling back to the passed episode's own season and episode number.
        episode = arguments?.getSerializable(ArgumentKey.TVSeriesEpisode.name) as? TvSeriesEpisode ?: createEpisodeFromArguments()
        // Bundle.getInt returns the given default only when the key is absent. For example, a
        // passed episode S2E5 with no bound arguments gives lastSeasonNumber 2 and
        // lastEpisodeInLastSeason 4.
        lastSeasonNumber = arguments?.getInt(ArgumentKey.LastSeasonNumber.name, episode?.seasonNumber ?: 0) ?: 0
        lastEpisodeInLastSeason = arguments?.getInt(ArgumentKey.LastEpisodeInLastSeasonNumber.name, (episode?.episodeNumber ?: 1) - 1) ?: 0
    }

    /*
     * Shows the creation info message once.
     * No message is shown for editing.
     */
    private fun showCreateDescriptionDialog() {
        // Shown only in Create mode and at most once per fragment instance. The flag survives
        // recreation through onSaveInstanceState.
        when(mode) {
            Mode.Edit -> return
            else -> {}
        }

        if(descriptionDialogShown) {
            return
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.create_episode)
            .setMessage(R.string.create_episode_info)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null)

        builder.create().run {
            show()
        }

        descriptionDialogShown = true
    }

    /**
     * The title follows the mode that readArguments chose, so it is valid once onCreate has run.
     */
    override fun getTitleResId(): Int {
        return when(mode) {
            Mode.Create -> R.string.create_episode
            Mode.Edit -> R.string.edit_episode
        }
    }

    /**
     * The callback may arrive off the main thread, so the work is posted to the UI thread.
     * Availability is checked again inside because the fragment can change state before the posted
     * block runs.
     */
    override fun onSyncFinished(result: SyncResult, params: SyncRequest) {
        super.onSyncFinished(result, params)
        if(isUnavailable()) return
        activity?.runOnUiThread {
            if(isUnavailable()) return@runOnUiThread

            when(params.itemId) {
                CustomEpisodeAction.CREATE_CUSTOM_EPISODE.name -> {
                    (activity as? MainBaseActivity)?.dismissProgressDialog()

                    // The task starts only when the sync reports no message, is not complete and
                    // no task exists yet. The saveTask check keeps repeated callbacks from
                    // starting a second task. The fragment is held weakly so the task does not
                    // keep it alive.
                    if(TextUtils.isEmpty(result.message) && !result.isComplete && saveTask == null) {
                        val reference = WeakReference<Fragment>(this@CreateEpisodeFragment)
                        saveTask = EpisodeContributionTask(reference, episode!!).also {
                            it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Shows the activity's progress dialog when the sync starts; onSyncFinished dismisses it for
     * the create action.
     */
    override fun onSyncRequested(params: SyncRequest) {
        super.onSyncRequested(params)
        if(isUnavailable()) return
        activity?.runOnUiThread {
            if(isUnavailable()) return@runOnUiThread

            (activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
        }
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.CREATE_EPISODE
    }

    override fun getResultBundle(): Bundle? {
        return extraBundle
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Arguments are read before any view exists, because bindViews and updateAllViews need the
     * episode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()

        if(savedInstanceState != null) {
            descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
        }
    }

    /**
     * Views are bound and the watchers attached before updateAllViews fills them, so the initial
     * texts also pass through the watchers.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.create_episode, container,false)
        bindViews(view)
        updateAllViews()
        return view
    }

    /**
     * Unregistering here pairs with onResume, so sync callbacks reach only a resumed fragment. The
     * scroll offset is captured here for onResume and onSaveInstanceState.
     */
    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        scrollPosition = scrollContainer?.scrollY ?: 0
    }

    /**
     * Builds the single done item each time the menu is prepared and then applies the current
     * enabled state and colour.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if(activity == null) {
            return
        }
        // Clearing first keeps repeated preparations from stacking duplicate done items.
        menu.clear()
        val title = when (mode) {
            Mode.Create -> getString(R.string.create)
            Mode.Edit -> getString(R.string.update)
        }
        doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, title).setOnMenuItemClickListener {
            onDoneClicked()
            true
        }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateDoneButton()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Restores the scroll offset captured in onPause or read in onCreate.
     */
    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        showCreateDescriptionDialog()
        scrollContainer?.scrollTo(0, scrollPosition)
    }

    /**
     * These keys must match the ones onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("descriptionDialogWasShown", descriptionDialogShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
    }
}
