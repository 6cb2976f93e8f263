package app.ui;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import dk.alvelor.mymovies4forandroidfree.R;
import ui.dialogs.ErrorDialog;

public abstract class BasePlainFragment extends ListFragment implements Screen {
    protected int titleRes = R.string.empty_string;

    @Override
    public boolean isTopLevel() {
        return false;
    }

    @Override
    public Bundle getArgumentsBundle() {
        return null;
    }

    /**
     * The getInt call has no default, so a bundle without the key leaves titleRes at 0, not the
     * empty string resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            titleRes = getArguments().getInt("FRAGMENT_TITLE_STRING_RES_ID");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Always routes through NavigationHelper, with no per-screen exception.
        NavigationHelper.showScreen(this);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Whether the screen stands in the second pane of the server hub (ServerSettingsFragment on
     * tablets) rather than on its own; each subclass answers under the name it uses.
     */
    public boolean isPrimary() {
        return false;
    }

    public boolean isEnabled() {
        return isPrimary();
    }

    public boolean isStandalone() {
        return isPrimary();
    }

    /** A server error, shown over the screen. */
    public void showErrorDialog(String message) {
        showError(message);
    }

    public void showError(String message) {
        new ErrorDialog(getActivity(), message);
    }
}
