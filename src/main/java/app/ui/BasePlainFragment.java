package app.ui;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import dk.alvelor.mymovies4forandroidfree.R;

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
}
