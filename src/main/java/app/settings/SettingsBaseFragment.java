package app.settings;

import android.os.Bundle;

import androidx.preference.h_2;

import app.ui.NavigationHelper;
import ui.NavigationPage;

public abstract class SettingsBaseFragment extends h_2 implements NavigationPage {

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

    public boolean isInactive() {
        return getActivity() == null || getActivity().isFinishing() || !isVisible() ||
                getActivity().isDestroyed();
    }

}
