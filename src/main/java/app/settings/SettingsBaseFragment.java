/*
 * Base for preference screens that plugs them into the app's navigation: never modal, no own back
 * handling, no saved state, and each resume reports the screen to NavigationHelper.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.ui.NavigationHelper;
import app.ui.Screen;

public abstract class SettingsBaseFragment extends PreferenceFragmentCompat implements Screen {

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public Bundle getStateBundle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationHelper.showScreen(this);
    }

    /**
     * True when detached, finishing, hidden or destroyed.
     */
    public boolean isInactive() {
        return getActivity() == null || getActivity().isFinishing() || !isVisible() ||
                getActivity().isDestroyed();
    }

}
