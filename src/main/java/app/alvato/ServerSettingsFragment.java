/*
 * Presents a server menu of five sections, loaded from the server_menu preference XML, and opens
 * the section the user taps. onCreateView picks the layout from the isTablet resource: a split
 * screen with the list in the first pane, or a single full-size frame. On tablets a tap highlights
 * only that section and showSection swaps a newly built section fragment into the second pane,
 * remembered in currentFragment. On phones the tap asks the hosting MainBaseActivity to open the
 * section as its own screen. onPause takes the side fragment out again and clears every highlight.
 */
package app.alvato;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import dk.alvelor.mymovies4forandroidfree.R;
import app.settings.SettingsBaseFragment;
import app.ui.NavigationHelper;
import app.ui.ThemeUtils;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.PreferenceWithSummary;

public class ServerSettingsFragment extends SettingsBaseFragment {

	/**
	 * Set in onCreateView. The click listeners read it when a click happens, not when they are
	 * bound, so they use that value.
	 */
	private boolean isTablet = false;
	/**
	 * The section fragment now shown in the second pane, or null when that pane is empty.
	 * showSection replaces it and onPause removes it.
	 */
	private Fragment currentFragment = null;

	@Override
	public int getTitleResId() {
		return R.string.tab_server;
	}
	
	@Override
	public NavigationHelper.Screen getScreen() {
		return NavigationHelper.Screen.WHS;
	}

	// On tablets the selected section opens beside the list, otherwise as its own screen.
	private void bindPreferences() {
		// Each key must exist in server_menu as a PreferenceWithSummary. A missing key gives null
		// and the calls below throw, and another preference type fails the cast.
		final PreferenceWithSummary downloadsPref = (PreferenceWithSummary) findPreference("ServerDownloads");
		final PreferenceWithSummary movieDiscPref = (PreferenceWithSummary) findPreference("ServerMovieAlvaTo");
		final PreferenceWithSummary musicDiscPref = (PreferenceWithSummary) findPreference("ServerMusicAlvaTo");
		final PreferenceWithSummary monitoringPref = (PreferenceWithSummary) findPreference("ServerMonitoring");
		final PreferenceWithSummary converterPref = (PreferenceWithSummary) findPreference("ServerVideoConverter");
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("ServerPreferenceScreen");
		
		// All five use the same theme colour for their highlighted state.
		downloadsPref.setHighlightColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
		movieDiscPref.setHighlightColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
		musicDiscPref.setHighlightColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
		monitoringPref.setHighlightColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
		converterPref.setHighlightColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
		
		downloadsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clicking the section that is already highlighted returns early, so the pane is
				// not rebuilt. Otherwise exactly one section ends up highlighted.
				if (isTablet) {
					if (downloadsPref.isHighlighted())
						return true;
					downloadsPref.setHighlighted(true);
					movieDiscPref.setHighlighted(false);
					musicDiscPref.setHighlighted(false);
					monitoringPref.setHighlighted(false);
					converterPref.setHighlighted(false);
					showSection(NavigationHelper.Screen.DOWNLOADS);
				} else {
					((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.DOWNLOADS, null);
				}
				// Returning true tells the preference framework the click is handled.
				return true;
			}
		});

		// The remaining listeners repeat this pattern. A new section needs its own block here, a
		// case in showSection and a key in onPause's list.
		movieDiscPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (isTablet) {
					if (movieDiscPref.isHighlighted())
						return true;
					downloadsPref.setHighlighted(false);
					movieDiscPref.setHighlighted(true);
					musicDiscPref.setHighlighted(false);
					monitoringPref.setHighlighted(false);
					converterPref.setHighlighted(false);
					showSection(NavigationHelper.Screen.MOVIE_DISC_COPIER);
				} else {
					((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.MOVIE_DISC_COPIER, null);
				}
				return true;
			}
		});

		musicDiscPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (isTablet) {
					if (musicDiscPref.isHighlighted())
						return true;
					downloadsPref.setHighlighted(false);
					movieDiscPref.setHighlighted(false);
					musicDiscPref.setHighlighted(true);
					monitoringPref.setHighlighted(false);
					converterPref.setHighlighted(false);
					showSection(NavigationHelper.Screen.MUSIC_DISC_COPIER);
				} else {
					((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.MUSIC_DISC_COPIER, null);
				}
				return true;
			}
		});

		monitoringPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (isTablet) {
					if (monitoringPref.isHighlighted())
						return true;
					downloadsPref.setHighlighted(false);
					movieDiscPref.setHighlighted(false);
					musicDiscPref.setHighlighted(false);
					monitoringPref.setHighlighted(true);
					converterPref.setHighlighted(false);
					showSection(NavigationHelper.Screen.MONITORING);
				} else {
					((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.MONITORING, null);
				}
				return true;
			}
		});

		converterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (isTablet) {
					if (converterPref.isHighlighted())
						return true;
					downloadsPref.setHighlighted(false);
					movieDiscPref.setHighlighted(false);
					musicDiscPref.setHighlighted(false);
					monitoringPref.setHighlighted(false);
					converterPref.setHighlighted(true);
					showSection(NavigationHelper.Screen.VIDEO_CONVERTER);
				} else {
					((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.VIDEO_CONVERTER, null);
				}
				return true;
			}
		});

	}

	/**
	 * Builds a fresh fragment on every call and passes Boolean.TRUE to it. VideoConverterFragment,
	 * for one, returns that value from isStandalone.
	 */
	private void showSection(NavigationHelper.Screen section) {

		Fragment section_fragment = null;
		switch (section) {
			case DOWNLOADS:
				section_fragment = new DownloadsFragment(Boolean.TRUE);
				break;
			case MOVIE_DISC_COPIER:
				section_fragment = new MovieAlvaToFragment(Boolean.TRUE);
				break;
			case MUSIC_DISC_COPIER:
				section_fragment = new MusicAlvaToFragment(Boolean.TRUE);
				break;
			case MONITORING:
				section_fragment = new MonitoringFragment(Boolean.TRUE);
				break;
			case VIDEO_CONVERTER:
				section_fragment = new VideoConverterFragment(Boolean.TRUE);
				break;
		}

		// Any screen without a case leaves the pane and currentFragment unchanged.
		if (section_fragment == null)
			return;

		final FragmentManager fragmentManager = getFragmentManager();
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		// Removing the old fragment in the same transaction keeps at most one section fragment in
		// the second pane.
		if (currentFragment != null)
			ft.remove(currentFragment);

		if (fragmentManager.findFragmentById(section_fragment.getId()) == null) 
			ft.add(R.id.fragment_part_place2, section_fragment);
		else { 
			try {
				ft.show(section_fragment);
			} catch (Exception e) {
				ft.add(R.id.fragment_part_place2, section_fragment);
			}
		
		}
		// currentFragment is updated before commit, which only schedules the transaction, so a
		// later remove still finds the right fragment.
		currentFragment = section_fragment;
		ft.commit();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Needed so that onPrepareOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.server_menu);
		// Must run after the XML is added, because bindPreferences looks its preferences up by
		// key.
		bindPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View settingsView = inflater.inflate(R.layout.settings, container, false);

		ViewGroup mainView;
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			// The settings view goes into the first pane; showSection later fills the second.
			mainView = (ViewGroup) inflater.inflate(R.layout.split_screen,	container, false);
			final ViewGroup place1 = (ViewGroup) mainView.findViewById(R.id.fragment_part_place1);
			place1.addView(settingsView);
		} else {
			// On phones a plain frame filling its parent holds only the settings view.
			mainView = new FrameLayout(inflater.getContext());
			mainView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mainView.addView(settingsView);
		}
		// preferences_list_container comes from the settings layout inflated above. The list the
		// superclass builds is placed there, and nothing is added if it returns null.
		final ViewGroup settingsVg = (ViewGroup) mainView.findViewById(R.id.preferences_list_container);
		final View preferenceView = super.onCreateView(inflater, settingsVg, savedInstanceState);
		if (preferenceView != null)
			settingsVg.addView(preferenceView);
		return mainView;
	}

	@Override
	public void onPause() {
		// Only showSection sets currentFragment, and it runs only on tablets, so this applies to
		// the split screen.
		if (currentFragment != null) {
			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(currentFragment);
			ft.commit();
			currentFragment = null;
			// With the second pane empty, no section stays highlighted, so any section can be opened again.
			for (String key : new String[] { "ServerDownloads", "ServerMovieAlvaTo", "ServerMusicAlvaTo",
					"ServerMonitoring", "ServerVideoConverter" })
				((PreferenceWithSummary) findPreference(key)).setHighlighted(false);
		}
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing the menu leaves no options-menu items on this screen.
		menu.clear();
	}
}
