/*
 * Screen where the user types a password twice. The menu's save item compares the two fields and,
 * only when they match exactly, stores the text and hands the fragment to the hosting activity
 * through onFragmentShown; getResultBundle exposes the stored value under the key "password". A
 * mismatch shows a dialog instead and leaves the stored value unchanged. The keyboard is shown for
 * the password field on resume and hidden on pause.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

public class PasswordFragment extends ScreenFragment {
    /**
     * Holds its initial value until a matching pair is saved; getResultBundle returns whatever it
     * holds at that moment.
     */
    private String password = "";

    private void showPasswordMismatchDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.create_password)
            .setMessage(R.string.wrong_confirm_password)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog; both fields keep their text so the
                        // user can correct them.
                        dialog.cancel();
                    }
                })
            .create();
        dialog.show();
    }

    @Override
    public int getTitleResId() {
        return R.string.create_password;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.CREATE_PASSWORD;
    }

    @Override
    public Bundle getResultBundle() {
        Bundle b = new Bundle();
        b.putString("password", this.password);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onPrepareOptionsMenu runs and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_password, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainBaseActivity) getActivity()).hideKeyboard();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps items from the activity or an earlier prepare from being
        // duplicated.
        menu.clear();
        menu.add(Menu.NONE, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.save))
             .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
             .setOnMenuItemClickListener(new PasswordSaveListener())
             .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainBaseActivity) getActivity()).showKeyboard((EditText) getActivity().findViewById(R.id.password));
    }

    private class PasswordSaveListener implements MenuItem.OnMenuItemClickListener {
        PasswordSaveListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Fields are looked up in the activity at click time, so the inflated layout must be
            // attached.
            EditText password = (EditText) PasswordFragment.this.getActivity().findViewById(R.id.password);
            EditText confirmation = (EditText) PasswordFragment.this.getActivity().findViewById(R.id.confirmation);
            // Exact text comparison: a trailing space in one field counts as a mismatch, while two
            // empty fields match and store an empty password.
            if (password.getText().toString().equals(confirmation.getText().toString())) {
                PasswordFragment.this.password = password.getText().toString();
                ((MainBaseActivity) PasswordFragment.this.getActivity()).onFragmentShown(PasswordFragment.this);
            } else {
                PasswordFragment.this.showPasswordMismatchDialog();
            }
            return true;
        }
    }
}
