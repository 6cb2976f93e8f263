/*
 * Shows the mouse and keyboard settings, loading the preference list from the mouse XML once the
 * activity exists and placing the base class's list view inside the container of the settings
 * layout. It listens for shared-preference changes only between onResume and onPause, and its
 * callback does nothing. The options menu is cleared.
 */
package remote.mouse;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import app.settings.SettingsBaseFragment;

import dk.alvelor.mymovies4forandroidfree.R;

import app.ui.NavigationHelper.Screen;

public class MousePreferencesFragment extends SettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	
	public MousePreferencesFragment() {
		
	}
	
	@Override
	public int getTitleResId() {
		return R.string.mouse_preferences;
	}
	
	@Override
	public Screen getScreen() {
		return Screen.REMOTE_MOUSE_AND_KEYBOARD_SETTINGS;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Only enables the options menu here; the preferences themselves are added in
		// onActivityCreated.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		addPreferencesFromResource(R.xml.mouse);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.settings, container, false);
		ViewGroup listContainer = (ViewGroup)root.findViewById(R.id.preferences_list_container);

		// The base list view is inflated with listContainer as its parent and added to it only
		// when it is not null.
		View v = super.onCreateView(inflater, listContainer, savedInstanceState);
		if (v != null) {
			listContainer.addView(v);
		}

		return root;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Pairs with the unregister in onPause, so the listener is only registered while the
		// screen is in front.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

}
