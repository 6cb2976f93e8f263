/*
 * Base fragment for app screens that reads an optional title string resource from its arguments.
 * On resume it either hands itself to NavigationHelper, or, for the person details screen, sets
 * the toolbar title and back-arrow indicator on the host activity itself.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer;

public abstract class ScreenFragment extends Fragment implements Screen {
    protected int titleRes = R.string.empty_string;

    /**
     * The null check comes first, so the later getActivity() calls in this chain cannot throw.
     */
    public boolean isUnavailable() {
        return this.getActivity() == null
                || this.getActivity().isFinishing()
                || !this.isVisible()
                || this.getActivity().isDestroyed();
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }

    @Override
    public Bundle getArgumentsBundle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // When the arguments lack the key, the title stays the empty string resource.
            titleRes = getArguments().getInt("FRAGMENT_TITLE_STRING_RES_ID", R.string.empty_string);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getScreen() == NavigationHelper.Screen.PERSON_DETAILS) {
            if (getActivity() != null) {
                // The host activity must be a MainBaseActivity; any other host makes this cast
                // throw ClassCastException.
                ActionBar actionBar = ((MainBaseActivity)getActivity()).getToolbar();
                if (actionBar != null) {
                    actionBar.setTitle(getString(getTitleResId()));
                }
                ((MainBaseActivity)getActivity()).setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
            }
        } else {
            NavigationHelper.showScreen(this);
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
