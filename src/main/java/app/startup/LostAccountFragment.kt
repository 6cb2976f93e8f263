/*
 * Asks for an email address and, when it is not empty, starts a PasswordRecoveryTask on the thread
 * pool that holds the fragment weakly. Both the keyboard Done key and the Submit toolbar item call
 * submitEmail. While the screen is resumed, the toolbar is shown and the drawer is locked closed.
 */
package app.startup

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import app.account.PasswordRecoveryTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.FloatingHintEditText
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class LostAccountFragment : ScreenFragment() {
    private var emailField   : FloatingHintEditText? = null

    private fun bindViews(view: View) {
        // The explicit cast makes a layout without a FloatingHintEditText under this id fail here,
        // when the view is created.
        emailField = view.findViewById<View>(R.id.email) as FloatingHintEditText
        emailField!!.setOnEditorActionListener {
                                                 _,
                                                 actionId,
                                                 _,
            ->
            if (actionId == EditorInfo.IME_ACTION_DONE) submitEmail()
            // False keeps the editor action unconsumed, so the default Done handling follows the
            // submit attempt.
            false
        }
    }

    private fun submitEmail() {
        (this.activity as? MainBaseActivity)?.hideKeyboard()
        // The keyboard is already hidden at this point, so it closes on every attempt, including
        // one that only shows the notice below.
        if (TextUtils.isEmpty(emailField?.text)) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.fill_all_fields).setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
            builder.create().show()
            return
        }

        // A null field would turn into the text "null" here, but the empty check above has already
        // returned for null or empty input.
        val email = emailField?.text.toString()
        PasswordRecoveryTask(WeakReference(this), email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getTitleResId() = R.string.lost_account
    override fun getScreen() = NavigationHelper.Screen.LOST_ACCOUNT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lost_account_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboard()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (this.activity != null) {
            // Cleared before adding, so the single Submit item replaces whatever the previous
            // screen put in the toolbar.
            menu.clear()
            menu.add(0, R.id.action_bar_btn_submit, 0, getString(R.string.submit))
                .setOnMenuItemClickListener { submitEmail(); true }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()
        val act = this.activity as? MainBaseActivity
        act?.let {
            it.showToolbarWithLayout()
            it.lockDrawerClosed()
        }
    }
}
