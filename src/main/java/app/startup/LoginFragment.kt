/*
 * Collects a username and password and, when both hold text, runs a LoginTask on the thread pool
 * with the follow-up action the caller chose. onCreate reads the title and that action from the
 * arguments before the view exists. The keyboard Done key and the Done toolbar item both go
 * through attemptLogin. While the screen is shown, the toolbar stays visible, the drawer is locked
 * closed, and a link opens the lost-account screen.
 */
package app.startup

import android.app.AlertDialog
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.account.LoginTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.FloatingHintEditText
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class LoginFragment : ScreenFragment() {
    /**
     * Tells the login what to do once it is done; it arrives in the arguments under
     * ActionAfterDoneBeforeClose and is passed on unchanged to LoginTask.
     */
    enum class ActionAfterDoneBeforeClose         { NoAction, ForLogIn, ForCopyCollection, ForTempUser, ForCreateUser }
    enum class LoginArgument                      { FragmentTitleStringResId, ActionAfterDoneBeforeClose }

    private var usernameField   : FloatingHintEditText? = null
    private var passwordField   : FloatingHintEditText? = null

    var loginArguments : Bundle? = null

    private var titleStringResId    = R.string.empty_string
    private var afterDoneAction     = ActionAfterDoneBeforeClose.NoAction

    private fun attemptLogin() {
        // A null or empty field counts as missing, so the user gets a non-cancelable notice and no
        // task starts.
        if (TextUtils.isEmpty(usernameField?.text) || TextUtils.isEmpty(passwordField?.text)) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.fill_all_fields).setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
            builder.create().show()
            return
        }
        // The task holds the fragment only through a WeakReference, so a closed screen is not kept
        // alive while the request runs on the shared thread pool.
        LoginTask(WeakReference(this), usernameField?.text.toString(), passwordField?.text.toString(), afterDoneAction)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun bindViews(view: View) {
        usernameField = view.findViewById(R.id.username)
        passwordField = view.findViewById(R.id.password)
        passwordField!!.setOnEditorActionListener {
            _,
            actionId,
            _,
            ->
            if (actionId == EditorInfo.IME_ACTION_DONE) attemptLogin()
            // Returning false leaves the editor action unconsumed, so the keyboard's own Done
            // handling still runs after the login attempt starts.
            false
        }
        val btnLostAccount = view.findViewById<TextView>(R.id.lost_account)
        btnLostAccount?.let {
            // The question mark is added in code, and the underline flag is OR-ed in so the
            // existing paint flags are kept.
            it.text = getString(R.string.lost_account) + "?"
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            it.setOnClickListener { (this.activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.LOST_ACCOUNT) }
        }
    }

    private fun readArguments() {
        // The ?: fallback covers only a missing arguments Bundle; a Bundle without this key gives
        // getInt's default of 0.
        titleStringResId = this.arguments?.getInt(LoginArgument.FragmentTitleStringResId.name) ?: R.string.empty_string
        // The action must be present in the arguments, because a missing value fails this non-null
        // cast.
        afterDoneAction = this.arguments?.getSerializable(LoginArgument.ActionAfterDoneBeforeClose.name) as ActionAfterDoneBeforeClose
    }

    override fun getTitleResId() = titleStringResId
    override fun getScreen() = NavigationHelper.Screen.LOGIN
    override fun getResultBundle(): Bundle? = loginArguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboard()
        // the side menu that onResume locked is free again on the screen below (Copy collection)
        (activity as? MainBaseActivity)?.closeDrawer()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (this.activity != null) {
            // Clearing first drops items left by other screens, so only Done is shown; this
            // callback runs because onCreate turned the options menu on.
            menu.clear()
            menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener { attemptLogin(); true }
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
