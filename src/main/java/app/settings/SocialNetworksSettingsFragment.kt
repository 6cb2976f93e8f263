/*
 * Shows the social network posting settings and keeps the summaries of two title preferences in
 * line with the stored post-type policies. updatePreferenceSummaries reads each policy setting
 * from AppSettings, maps it by name to a Policy entry and shows that entry's summary text. It runs
 * on every resume, and it runs again on any shared preference change while the fragment is
 * registered, between onResume and onPause.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import app.social.Policy
import app.ui.NavigationHelper
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.SettingKey

class SocialNetworksSettingsFragment : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private fun updatePreferenceSummaries() {
        val socialAddPostPolicyName = AppSettings.getSocialPostTypeAdd().name
        val addTypePref = findPreference<Preference>(SettingKey.SocialPostTypeAddTitle.name)
        // The stored setting's name is looked up with Policy.valueOf, so the setting and a Policy
        // entry must share the same name. The summary comes from that entry's summaryRes string
        // resource.
        addTypePref?.setSummary(Policy.valueOf(socialAddPostPolicyName).summaryRes)
        val socialIWatchedPolicyName = AppSettings.getSocialPostTypeWatched().name
        val watchedTypePref = findPreference<Preference>(SettingKey.SocialPostTypeWatchedTitle.name)
        watchedTypePref?.setSummary(Policy.valueOf(socialIWatchedPolicyName).summaryRes)
    }

    override fun getTitleResId(): Int {
        return R.string.settings_social_networks
    }

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.SOCIAL_NETWORKS_SETTINGS

    override fun onCreatePreferences(bundle: Bundle?, str: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.social_networks)
    }

    /**
     * Puts the preference list built by the base class into preferences_list_container of the
     * shared settings layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.settings, container, false)
        val container2 =
            v.findViewById<View>(R.id.preferences_list_container) as ViewGroup
        val listV = super.onCreateView(inflater, container2, savedInstanceState)
        container2.addView(listV)
        return v
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        updatePreferenceSummaries()
    }

    /**
     * A change to any key refreshes both summaries, because the key s is never examined.
     */
    override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences?, s: String?) {
        updatePreferenceSummaries()
    }
}
