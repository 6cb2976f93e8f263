/*
 * Shows the list customization preferences: four groups (disc, serie, movie collections, movie) of
 * six ListPreference rows each, made of two upper rows, two lower rows and an upper and a lower
 * separator, plus an example panel that previews the chosen layout. onCreatePreferences inflates
 * the XML, caches every row under its BoxSetsPreferenceKey name, sets titles and summaries and
 * hooks up the panel. onPanelBound, and each change to a ListPreference on this screen, push all
 * rows into the panel. Listeners are live only between onResume and onPause. While a SyncManager
 * server task runs, the sync callbacks post runnables to the UI thread that show a toast and
 * disable and hide every row, then re-enable, show and refresh them when the result arrives.
 */
package preferences.listcustomization

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.listcustomization.PreferenceListCustomizationRowExamplesPanel
import app.settings.SettingsBaseFragment
import app.ui.NavigationHelper.Screen
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import app.sync.SettingsSyncTask

/**
 * Acts as three listeners at once: for shared preference changes, for the example panel's Callback
 * and for SyncManager events. Every handler refreshes the same cached rows.
 */
class ListCustomizationSettingsFragment : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
    PreferenceListCustomizationRowExamplesPanel.Callback, SyncListener {
    /**
     * Cached rows filled in onCreatePreferences. They stay null only if the XML has no preference
     * with the matching key. The enable and disable code skips null rows through safe calls, but
     * onPanelBound and enablePreferencesOnUi use !! on them when the panel exists, so all 24 must
     * be present then.
     */
    private var discUpperRow1Pref: ListPreference? = null
    private var discLowerRow1Pref: ListPreference? = null
    private var discLowerRow2Pref: ListPreference? = null
    private var discUpperRow2Pref: ListPreference? = null
    /**
     * Identifies this screen to the base class.
     */
    override fun getScreen(): Screen {
        return Screen.LIST_CUSTOMIZATION_SETTINGS
    }

    private var discUpperSeparatorPref: ListPreference? = null
    private var discLowerSeparatorPref: ListPreference? = null
    private var serieUpperRow1Pref: ListPreference? = null
    private var serieUpperSeparatorPref: ListPreference? = null
    private var serieUpperRow2Pref: ListPreference? = null
    private var serieLowerRow1Pref: ListPreference? = null
    private var serieLowerSeparatorPref: ListPreference? = null
    private var serieLowerRow2Pref: ListPreference? = null
    private var movieUpperRow1Pref: ListPreference? = null
    private var movieUpperRow2Pref: ListPreference? = null
    private var movieLowerRow1Pref: ListPreference? = null
    private var movieLowerRow2Pref: ListPreference? = null
    private var collectionUpperRow1Pref: ListPreference? = null
    private var collectionUpperRow2Pref: ListPreference? = null
    private var collectionLowerRow1Pref: ListPreference? = null
    private var collectionLowerRow2Pref: ListPreference? = null
    private var collectionUpperSeparatorPref: ListPreference? = null
    private var collectionLowerSeparatorPref: ListPreference? = null
    private var movieUpperSeparatorPref: ListPreference? = null
    private var movieLowerSeparatorPref: ListPreference? = null

    /**
     * The preference keyed "ExampleRows". It previews the chosen layout and receives the 24 rows
     * whenever they are redrawn.
     */
    private var rowExamplesPanel: PreferenceListCustomizationRowExamplesPanel? = null

    override fun getTitleResId(): Int {
        return R.string.list_customization
    }

    /**
     * Wraps the superclass's preference list in the R.layout.settings layout instead of returning
     * it directly, so that layout's other views surround the list.
     */
    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.settings, container, false)
        val listContainer = view.findViewById<ViewGroup>(R.id.preferences_list_container)
        // The inner container is passed as parent so the list is inflated with layout params that
        // suit it. It is added by hand because it is not attached during inflation.
        val listView = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(listView)
        return view
    }

    /**
     * Mirrors onResume. Once paused, the fragment gets neither sync events nor preference changes,
     * so nothing touches its views while it is off screen.
     */
    override fun onPause() {
        super.onPause()

        SyncManager.removeListener(this)
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Drops every menu item, so this screen shows no options. It is reached because
        // onCreatePreferences calls setHasOptionsMenu(true).
        menu.clear()
    }

    override fun onResume() {
        super.onResume()

        // Registered here and removed in onPause. Sync events that happen while the screen is
        // paused are never seen by this fragment, so rows disabled by a sync that ended meanwhile
        // are enabled here.
        SyncManager.addListener(this)
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // A disabled screen is the mark left by disablePreferencesOnUi. Re-enabling happens only
        // when serverTask is null; if a task is still set, the rows stay disabled until
        // onServerTaskResult arrives.
        if (!preferenceScreen.isEnabled && SyncManager.serverTask == null) enablePreferencesOnUi(this)
    }

    /**
     * Runs for any key written to these shared preferences while resumed, including keys that
     * belong to no row on this screen.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // findPreference returns null for keys that are not on this screen, so those changes are
        // ignored entirely, and AppSettings is not notified of them.
        val pref = preferenceScreen.findPreference<Preference>(key!!)
        if (pref != null) {
            if (pref is ListPreference) {
                // A value outside the entry list has no entry, so an empty summary is shown rather
                // than a stale one. The panel is then redrawn from all rows, not just the changed
                // one.
                pref.setSummary(pref.entry ?: "")
                onPanelBound()
            }
            // Any preference found on this screen triggers a notification, whether or not it is a
            // ListPreference.
            AppSettings.notifySettingsChanged()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Required for onPrepareOptionsMenu to be called, which clears the menu.
        setHasOptionsMenu(true)
        // Inflates the hierarchy before any lookup. Every findPreference below looks a row up by
        // its BoxSetsPreferenceKey enum name, so those names must match the keys in
        // R.xml.list_customization.
        addPreferencesFromResource(R.xml.list_customization)

        // Each block caches one row, then sets its title and shows its current entry as the
        // summary. For example, DiscItemUpperRow1 gets the upper_row string plus " 1", and
        // DiscItemLowerRow2 gets lower_row plus " 2".
        run {
            discUpperRow1Pref = findPreference(BoxSetsPreferenceKey.DiscItemUpperRow1.name)
            if (discUpperRow1Pref != null) {
                discUpperRow1Pref!!.title = getString(R.string.upper_row) + " 1"
                discUpperRow1Pref!!.setSummary(discUpperRow1Pref!!.entry)
            }
        }
        // Separator rows keep the title from the XML; only their summary is set.
        run {
            discUpperSeparatorPref =
                findPreference(BoxSetsPreferenceKey.DiscItemUpperRowSeparator.name)
            if (discUpperSeparatorPref != null) {
                discUpperSeparatorPref!!.setSummary(discUpperSeparatorPref!!.entry)
            }
        }
        run {
            discUpperRow2Pref = findPreference(BoxSetsPreferenceKey.DiscItemUpperRow2.name)
            if (discUpperRow2Pref != null) {
                discUpperRow2Pref!!.title = getString(R.string.upper_row) + " 2"
                discUpperRow2Pref!!.setSummary(discUpperRow2Pref!!.entry)
            }
        }
        run {
            discLowerRow1Pref = findPreference(BoxSetsPreferenceKey.DiscItemLowerRow1.name)
            if (discLowerRow1Pref != null) {
                discLowerRow1Pref!!.title = getString(R.string.lower_row) + " 1"
                discLowerRow1Pref!!.setSummary(discLowerRow1Pref!!.entry)
            }
        }
        run {
            discLowerSeparatorPref =
                findPreference(BoxSetsPreferenceKey.DiscItemLowerRowSeparator.name)
            if (discLowerSeparatorPref != null) {
                discLowerSeparatorPref!!.setSummary(discLowerSeparatorPref!!.entry)
            }
        }
        run {
            discLowerRow2Pref = findPreference(BoxSetsPreferenceKey.DiscItemLowerRow2.name)
            if (discLowerRow2Pref != null) {
                discLowerRow2Pref!!.title = getString(R.string.lower_row) + " 2"
                discLowerRow2Pref!!.setSummary(discLowerRow2Pref!!.entry)
            }
        }

        // Same pattern for the serie group: upper row 1, separator, upper row 2, then the lower
        // three.
        run {
            serieUpperRow1Pref = findPreference(BoxSetsPreferenceKey.SerieItemUpperRow1.name)
            if (serieUpperRow1Pref != null) {
                serieUpperRow1Pref!!.title = getString(R.string.upper_row) + " 1"
                serieUpperRow1Pref!!.setSummary(serieUpperRow1Pref!!.entry)
            }
        }
        run {
            serieUpperSeparatorPref =
                findPreference(BoxSetsPreferenceKey.SerieItemUpperRowSeparator.name)
            if (serieUpperSeparatorPref != null) {
                serieUpperSeparatorPref!!.setSummary(serieUpperSeparatorPref!!.entry)
            }
        }
        run {
            serieUpperRow2Pref = findPreference(BoxSetsPreferenceKey.SerieItemUpperRow2.name)
            if (serieUpperRow2Pref != null) {
                serieUpperRow2Pref!!.title = getString(R.string.upper_row) + " 2"
                serieUpperRow2Pref!!.setSummary(serieUpperRow2Pref!!.entry)
            }
        }
        run {
            serieLowerRow1Pref = findPreference(BoxSetsPreferenceKey.SerieItemLowerRow1.name)
            if (serieLowerRow1Pref != null) {
                serieLowerRow1Pref!!.title = getString(R.string.lower_row) + " 1"
                serieLowerRow1Pref!!.setSummary(serieLowerRow1Pref!!.entry)
            }
        }
        run {
            serieLowerSeparatorPref =
                findPreference(BoxSetsPreferenceKey.SerieItemLowerRowSeparator.name)
            if (serieLowerSeparatorPref != null) {
                serieLowerSeparatorPref!!.setSummary(serieLowerSeparatorPref!!.entry)
            }
        }
        run {
            serieLowerRow2Pref = findPreference(BoxSetsPreferenceKey.SerieItemLowerRow2.name)
            if (serieLowerRow2Pref != null) {
                serieLowerRow2Pref!!.title = getString(R.string.lower_row) + " 2"
                serieLowerRow2Pref!!.setSummary(serieLowerRow2Pref!!.entry)
            }
        }

        // Same pattern for movie collections. These rows fill the collection fields.
        run {
            collectionUpperRow1Pref =
                findPreference(BoxSetsPreferenceKey.MovieCollectionsItemUpperRow1.name)
            if (collectionUpperRow1Pref != null) {
                collectionUpperRow1Pref!!.title = getString(R.string.upper_row) + " 1"
                collectionUpperRow1Pref!!.setSummary(collectionUpperRow1Pref!!.entry)
            }
        }
        run {
            collectionUpperSeparatorPref =
                findPreference(BoxSetsPreferenceKey.MovieCollectionsItemUpperRowSeparator.name)
            if (collectionUpperSeparatorPref != null) {
                collectionUpperSeparatorPref!!.setSummary(collectionUpperSeparatorPref!!.entry)
            }
        }
        run {
            collectionUpperRow2Pref =
                findPreference(BoxSetsPreferenceKey.MovieCollectionsItemUpperRow2.name)
            if (collectionUpperRow2Pref != null) {
                collectionUpperRow2Pref!!.title = getString(R.string.upper_row) + " 2"
                collectionUpperRow2Pref!!.setSummary(collectionUpperRow2Pref!!.entry)
            }
        }
        run {
            collectionLowerRow1Pref =
                findPreference(BoxSetsPreferenceKey.MovieCollectionsItemLowerRow1.name)

            if (collectionLowerRow1Pref != null) {
                collectionLowerRow1Pref!!.title = getString(R.string.lower_row) + " 1"
                collectionLowerRow1Pref!!.setSummary(collectionLowerRow1Pref!!.entry)
            }
        }
        run {
            collectionLowerSeparatorPref =
                findPreference(BoxSetsPreferenceKey.MovieCollectionsItemLowerRowSeparator.name)
            if (collectionLowerSeparatorPref != null) {
                collectionLowerSeparatorPref!!.setSummary(collectionLowerSeparatorPref!!.entry)
            }
        }
        run {
            collectionLowerRow2Pref =
                findPreference(BoxSetsPreferenceKey.MovieCollectionsItemLowerRow2.name)
            if (collectionLowerRow2Pref != null) {
                collectionLowerRow2Pref!!.title = getString(R.string.lower_row) + " 2"
                collectionLowerRow2Pref!!.setSummary(collectionLowerRow2Pref!!.entry)
            }
        }

        // Same pattern for the plain movie group. This is the last group cached before the panel
        // is looked up.
        run {
            movieUpperRow1Pref =
                findPreference(BoxSetsPreferenceKey.MovieItemUpperRow1.name)
            if (movieUpperRow1Pref != null) {
                movieUpperRow1Pref!!.title = getString(R.string.upper_row) + " 1"
                movieUpperRow1Pref!!.setSummary(movieUpperRow1Pref!!.entry)
            }
        }
        run {
            movieUpperSeparatorPref =
                findPreference(BoxSetsPreferenceKey.MovieItemUpperRowSeparator.name)
            if (movieUpperSeparatorPref != null) {
                movieUpperSeparatorPref!!.setSummary(movieUpperSeparatorPref!!.entry)
            }
        }
        run {
            movieUpperRow2Pref =
                findPreference(BoxSetsPreferenceKey.MovieItemUpperRow2.name)
            if (movieUpperRow2Pref != null) {
                movieUpperRow2Pref!!.title = getString(R.string.upper_row) + " 2"
                movieUpperRow2Pref!!.setSummary(movieUpperRow2Pref!!.entry)
            }
        }
        run {
            movieLowerRow1Pref =
                findPreference(BoxSetsPreferenceKey.MovieItemLowerRow1.name)

            if (movieLowerRow1Pref != null) {
                movieLowerRow1Pref!!.title = getString(R.string.lower_row) + " 1"
                movieLowerRow1Pref!!.setSummary(movieLowerRow1Pref!!.entry)
            }
        }
        run {
            movieLowerSeparatorPref =
                findPreference(BoxSetsPreferenceKey.MovieItemLowerRowSeparator.name)
            if (movieLowerSeparatorPref != null) {
                movieLowerSeparatorPref!!.setSummary(movieLowerSeparatorPref!!.entry)
            }
        }
        run {
            movieLowerRow2Pref =
                findPreference(BoxSetsPreferenceKey.MovieItemLowerRow2.name)
            if (movieLowerRow2Pref != null) {
                movieLowerRow2Pref!!.title = getString(R.string.lower_row) + " 2"
                movieLowerRow2Pref!!.setSummary(movieLowerRow2Pref!!.entry)
            }
        }
        // Done last, so the panel's Callback is registered only after all rows are cached, since
        // onPanelBound dereferences every one of them.
        rowExamplesPanel = findPreference("ExampleRows")
        if (rowExamplesPanel != null) {
            rowExamplesPanel!!.setCallback(this)
        }
    }

    /**
     * Runnable that runs enablePreferencesOnUi on the UI thread for onServerTaskResult. It holds
     * the fragment itself because the companion functions reach its private fields.
     */
    private class PreferencesEnableTaskOnUi(fragment: ListCustomizationSettingsFragment) :
        Runnable {
        private val fragment: ListCustomizationSettingsFragment

        init {
            this.fragment = fragment
        }

        override fun run() {
            enablePreferencesOnUi(fragment)
        }
    }

    /**
     * Counterpart used by onServerTaskStarted. It runs disablePreferencesOnUi on the UI thread.
     */
    private class PreferencesDisableTaskOnUi(fragment: ListCustomizationSettingsFragment) :
        Runnable {
        private val fragment: ListCustomizationSettingsFragment

        init {
            this.fragment = fragment
        }

        override fun run() {
            disablePreferencesOnUi(fragment)
        }
    }

    /**
     * Sends each group's six rows to the panel in a fixed order: upper separator, lower separator,
     * upper row 1, upper row 2, lower row 1, lower row 2. If the panel is null, the safe call
     * skips the whole call, including the !! argument checks.
     */
    override fun onPanelBound() {
        rowExamplesPanel?.updateDiscRows(
            discUpperSeparatorPref!!,
            discLowerSeparatorPref!!,
            discUpperRow1Pref!!,
            discUpperRow2Pref!!,
            discLowerRow1Pref!!,
            discLowerRow2Pref!!
        )
        rowExamplesPanel?.updateSeriesRows(
            serieUpperSeparatorPref!!,
            serieLowerSeparatorPref!!,
            serieUpperRow1Pref!!,
            serieUpperRow2Pref!!,
            serieLowerRow1Pref!!,
            serieLowerRow2Pref!!
        )
        rowExamplesPanel?.updateMovieCollectionsRows(
            collectionUpperSeparatorPref!!,
            collectionLowerSeparatorPref!!,
            collectionUpperRow1Pref!!,
            collectionUpperRow2Pref!!,
            collectionLowerRow1Pref!!,
            collectionLowerRow2Pref!!
        )
        rowExamplesPanel?.updateMovieRows(
            movieUpperSeparatorPref!!,
            movieLowerSeparatorPref!!,
            movieUpperRow1Pref!!,
            movieUpperRow2Pref!!,
            movieLowerRow1Pref!!,
            movieLowerRow2Pref!!
        )
    }

    /**
     * The superclass sees the event first. Nothing is posted when isInactive is true or when there
     * is no activity.
     */
    override fun onServerTaskStarted(params: SettingsSyncTask.SyncParams) {
        super.onServerTaskStarted(params)
        if (isInactive) {
            return
        }
        // The posted runnable checks isInactive again, because the state may change between
        // posting and running.
        activity?.runOnUiThread(PreferencesDisableTaskOnUi(this))
    }

    /**
     * Sends the result to the superclass and, if the fragment is still active, re-enables the rows
     * whatever the result is.
     */
    override fun onServerTaskResult(
        result: SettingsSyncTask.SyncResult,
        params: SettingsSyncTask.SyncParams
    ) {
        super.onServerTaskResult(result, params)
        if (isInactive) {
            return
        }
        activity?.runOnUiThread(PreferencesEnableTaskOnUi(this))
    }

    /**
     * Static helpers so the runnables and onResume share one way to enable and disable the screen;
     * each takes the fragment explicitly.
     */
    companion object {
        /**
         * Reverses disablePreferencesOnUi and refreshes what the user sees. It is called from
         * PreferencesEnableTaskOnUi and from onResume.
         */
        private fun enablePreferencesOnUi(fragment: ListCustomizationSettingsFragment?) {
            if (fragment!!.isInactive) {
                return
            }

            val mainBaseActivity: MainBaseActivity? =
                fragment.activity as? MainBaseActivity
            // Hides the synchronizing toast shown by disablePreferencesOnUi. This only happens
            // when the host is a MainBaseActivity.
            mainBaseActivity?.cancelToast()

            // Enabling the screen clears the mark that onResume checks. Each row is then enabled
            // on its own as well.
            fragment.preferenceScreen?.isEnabled = true
            fragment.discUpperRow1Pref?.isEnabled = true
            fragment.discUpperSeparatorPref?.isEnabled = true
            fragment.discUpperRow2Pref?.isEnabled = true
            fragment.discLowerRow1Pref?.isEnabled = true
            fragment.discLowerSeparatorPref?.isEnabled = true
            fragment.discLowerRow2Pref?.isEnabled = true
            fragment.serieUpperRow1Pref?.isEnabled = true
            fragment.serieUpperSeparatorPref?.isEnabled = true
            fragment.serieUpperRow2Pref?.isEnabled = true
            fragment.serieLowerRow1Pref?.isEnabled = true
            fragment.serieLowerSeparatorPref?.isEnabled = true
            fragment.serieLowerRow2Pref?.isEnabled = true
            fragment.movieUpperRow1Pref?.isEnabled = true
            fragment.movieUpperSeparatorPref?.isEnabled = true
            fragment.movieUpperRow2Pref?.isEnabled = true
            fragment.movieLowerRow1Pref?.isEnabled = true
            fragment.movieLowerSeparatorPref?.isEnabled = true
            fragment.movieLowerRow2Pref?.isEnabled = true
            fragment.collectionUpperRow1Pref?.isEnabled = true
            fragment.collectionUpperSeparatorPref?.isEnabled = true
            fragment.collectionUpperRow2Pref?.isEnabled = true
            fragment.collectionLowerRow1Pref?.isEnabled = true
            fragment.collectionLowerSeparatorPref?.isEnabled = true
            fragment.collectionLowerRow2Pref?.isEnabled = true

            // Makes visible again the rows that disablePreferencesOnUi hid. The panel itself was
            // never hidden.
            fragment.discUpperRow1Pref?.isVisible = true
            fragment.discUpperSeparatorPref?.isVisible = true
            fragment.discUpperRow2Pref?.isVisible = true
            fragment.discLowerRow1Pref?.isVisible = true
            fragment.discLowerSeparatorPref?.isVisible = true
            fragment.discLowerRow2Pref?.isVisible = true
            fragment.serieUpperRow1Pref?.isVisible = true
            fragment.serieUpperSeparatorPref?.isVisible = true
            fragment.serieUpperRow2Pref?.isVisible = true
            fragment.serieLowerRow1Pref?.isVisible = true
            fragment.serieLowerSeparatorPref?.isVisible = true
            fragment.serieLowerRow2Pref?.isVisible = true
            fragment.movieUpperRow1Pref?.isVisible = true
            fragment.movieUpperSeparatorPref?.isVisible = true
            fragment.movieUpperRow2Pref?.isVisible = true
            fragment.movieLowerRow1Pref?.isVisible = true
            fragment.movieLowerSeparatorPref?.isVisible = true
            fragment.movieLowerRow2Pref?.isVisible = true
            fragment.collectionUpperRow1Pref?.isVisible = true
            fragment.collectionUpperSeparatorPref?.isVisible = true
            fragment.collectionUpperRow2Pref?.isVisible = true
            fragment.collectionLowerRow1Pref?.isVisible = true
            fragment.collectionLowerSeparatorPref?.isVisible = true
            fragment.collectionLowerRow2Pref?.isVisible = true

            // Summaries are rebuilt from the stored values as they are now, including any written
            // while the rows were disabled. A value with no matching entry shows an empty summary.
            fragment.discUpperRow1Pref?.setSummary(
                fragment.discUpperRow1Pref?.entry ?: ""
            )
            fragment.discUpperSeparatorPref?.setSummary(
                fragment.discUpperSeparatorPref?.entry ?: ""
            )
            fragment.discUpperRow2Pref?.setSummary(
                fragment.discUpperRow2Pref?.entry ?: ""
            )
            fragment.discLowerRow1Pref?.setSummary(
                fragment.discLowerRow1Pref?.entry ?: ""
            )
            fragment.discLowerSeparatorPref?.setSummary(
                fragment.discLowerSeparatorPref?.entry ?: ""
            )
            fragment.discLowerRow2Pref?.setSummary(
                fragment.discLowerRow2Pref?.entry ?: ""
            )
            fragment.serieUpperRow1Pref?.setSummary(
                fragment.serieUpperRow1Pref?.entry ?: ""
            )
            fragment.serieUpperSeparatorPref?.setSummary(
                fragment.serieUpperSeparatorPref?.entry ?: ""
            )
            fragment.serieUpperRow2Pref?.setSummary(
                fragment.serieUpperRow2Pref?.entry ?: ""
            )
            fragment.serieLowerRow1Pref?.setSummary(
                fragment.serieLowerRow1Pref?.entry ?: ""
            )
            fragment.serieLowerSeparatorPref?.setSummary(
                fragment.serieLowerSeparatorPref?.entry ?: ""
            )
            fragment.serieLowerRow2Pref?.setSummary(
                fragment.serieLowerRow2Pref?.entry ?: ""
            )
            fragment.movieUpperRow1Pref?.setSummary(
                fragment.movieUpperRow1Pref?.entry ?: ""
            )
            fragment.movieUpperSeparatorPref?.setSummary(
                fragment.movieUpperSeparatorPref?.entry ?: ""
            )
            fragment.movieUpperRow2Pref?.setSummary(
                fragment.movieUpperRow2Pref?.entry ?: ""
            )
            fragment.movieLowerRow1Pref?.setSummary(
                fragment.movieLowerRow1Pref?.entry ?: ""
            )
            fragment.movieLowerSeparatorPref?.setSummary(
                fragment.movieLowerSeparatorPref?.entry ?: ""
            )
            fragment.movieLowerRow2Pref?.setSummary(
                fragment.movieLowerRow2Pref?.entry ?: ""
            )
            fragment.collectionUpperRow1Pref?.setSummary(
                fragment.collectionUpperRow1Pref?.entry ?: ""
            )
            fragment.collectionUpperSeparatorPref?.setSummary(
                fragment.collectionUpperSeparatorPref?.entry ?: ""
            )
            fragment.collectionUpperRow2Pref?.setSummary(
                fragment.collectionUpperRow2Pref?.entry ?: ""
            )
            fragment.collectionLowerRow1Pref?.setSummary(
                fragment.collectionLowerRow1Pref?.entry ?: ""
            )
            fragment.collectionLowerSeparatorPref?.setSummary(
                fragment.collectionLowerSeparatorPref?.entry ?: ""
            )
            fragment.collectionLowerRow2Pref?.setSummary(
                fragment.collectionLowerRow2Pref?.entry ?: ""
            )

            // Same four panel updates as onPanelBound, in the same argument order. When the panel
            // exists, every row must be non-null or !! throws.
            fragment.rowExamplesPanel?.updateDiscRows(
                fragment.discUpperSeparatorPref!!,
                fragment.discLowerSeparatorPref!!,
                fragment.discUpperRow1Pref!!,
                fragment.discUpperRow2Pref!!,
                fragment.discLowerRow1Pref!!,
                fragment.discLowerRow2Pref!!
            )
            fragment.rowExamplesPanel?.updateSeriesRows(
                fragment.serieUpperSeparatorPref!!,
                fragment.serieLowerSeparatorPref!!,
                fragment.serieUpperRow1Pref!!,
                fragment.serieUpperRow2Pref!!,
                fragment.serieLowerRow1Pref!!,
                fragment.serieLowerRow2Pref!!
            )
            fragment.rowExamplesPanel?.updateMovieCollectionsRows(
                fragment.collectionUpperSeparatorPref!!,
                fragment.collectionLowerSeparatorPref!!,
                fragment.collectionUpperRow1Pref!!,
                fragment.collectionUpperRow2Pref!!,
                fragment.collectionLowerRow1Pref!!,
                fragment.collectionLowerRow2Pref!!
            )
            fragment.rowExamplesPanel?.updateMovieRows(
                fragment.movieUpperSeparatorPref!!,
                fragment.movieLowerSeparatorPref!!,
                fragment.movieUpperRow1Pref!!,
                fragment.movieUpperRow2Pref!!,
                fragment.movieLowerRow1Pref!!,
                fragment.movieLowerRow2Pref!!
            )
        }

        /**
         * Locks the screen for the duration of a server task. It shows a toast naming the work,
         * then disables and hides all rows. Summaries and the panel are left unchanged.
         */
        private fun disablePreferencesOnUi(fragment: ListCustomizationSettingsFragment?) {
            if (fragment!!.isInactive) {
                return
            }

            // Show toast
            val mainBaseActivity: MainBaseActivity? =
                fragment.activity as? MainBaseActivity
            mainBaseActivity?.showToast(fragment.getString(R.string.synchronizing_preferences))

            // Disabling the screen itself is the mark onResume reads to decide whether to
            // re-enable after a pause.
            fragment.preferenceScreen?.isEnabled = false

            fragment.discUpperRow1Pref?.isEnabled = false
            fragment.discUpperSeparatorPref?.isEnabled = false
            fragment.discUpperRow2Pref?.isEnabled = false
            fragment.discLowerRow1Pref?.isEnabled = false
            fragment.discLowerSeparatorPref?.isEnabled = false
            fragment.discLowerRow2Pref?.isEnabled = false
            fragment.serieUpperRow1Pref?.isEnabled = false
            fragment.serieUpperSeparatorPref?.isEnabled = false
            fragment.serieUpperRow2Pref?.isEnabled = false
            fragment.serieLowerRow1Pref?.isEnabled = false
            fragment.serieLowerSeparatorPref?.isEnabled = false
            fragment.serieLowerRow2Pref?.isEnabled = false
            fragment.movieUpperRow1Pref?.isEnabled = false
            fragment.movieUpperSeparatorPref?.isEnabled = false
            fragment.movieUpperRow2Pref?.isEnabled = false
            fragment.movieLowerRow1Pref?.isEnabled = false
            fragment.movieLowerSeparatorPref?.isEnabled = false
            fragment.movieLowerRow2Pref?.isEnabled = false
            fragment.collectionUpperRow1Pref?.isEnabled = false
            fragment.collectionUpperSeparatorPref?.isEnabled = false
            fragment.collectionUpperRow2Pref?.isEnabled = false
            fragment.collectionLowerRow1Pref?.isEnabled = false
            fragment.collectionLowerSeparatorPref?.isEnabled = false
            fragment.collectionLowerRow2Pref?.isEnabled = false

            // Each row is hidden as well as disabled, so while the sync runs only the rest of the
            // screen, such as the example panel, stays visible.
            fragment.discUpperRow1Pref?.isVisible = false
            fragment.discUpperSeparatorPref?.isVisible = false
            fragment.discUpperRow2Pref?.isVisible = false
            fragment.discLowerRow1Pref?.isVisible = false
            fragment.discLowerSeparatorPref?.isVisible = false
            fragment.discLowerRow2Pref?.isVisible = false
            fragment.serieUpperRow1Pref?.isVisible = false
            fragment.serieUpperSeparatorPref?.isVisible = false
            fragment.serieUpperRow2Pref?.isVisible = false
            fragment.serieLowerRow1Pref?.isVisible = false
            fragment.serieLowerSeparatorPref?.isVisible = false
            fragment.serieLowerRow2Pref?.isVisible = false
            fragment.movieUpperRow1Pref?.isVisible = false
            fragment.movieUpperSeparatorPref?.isVisible = false
            fragment.movieUpperRow2Pref?.isVisible = false
            fragment.movieLowerRow1Pref?.isVisible = false
            fragment.movieLowerSeparatorPref?.isVisible = false
            fragment.movieLowerRow2Pref?.isVisible = false
            fragment.collectionUpperRow1Pref?.isVisible = false
            fragment.collectionUpperSeparatorPref?.isVisible = false
            fragment.collectionUpperRow2Pref?.isVisible = false
            fragment.collectionLowerRow1Pref?.isVisible = false
            fragment.collectionLowerSeparatorPref?.isVisible = false
            fragment.collectionLowerRow2Pref?.isVisible = false
        }
    }
}
