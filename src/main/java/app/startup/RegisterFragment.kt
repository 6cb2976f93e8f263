/*
 * Collects the fields for a new account, checks them and starts a CreateUserTask that creates the
 * user. Views are looked up once in onCreateView and kept in nullable fields, which
 * submitRegistration later reads. Submission starts either from the keyboard's Done action on the
 * confirm-email field or from the toolbar Submit item, and both paths call the same method. The
 * checks run in a fixed order: all six text fields must be non-empty, then the passwords must
 * match, then the emails. The first failing check shows a non-cancelable dialog and stops.
 */
package app.startup

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.FloatingHintEditText
import app.account.CreateUserTask
import app.ui.NavigationHelper
import androidx.fragment.app.Fragment
import app.ui.ScreenFragment
import java.lang.ref.WeakReference

class RegisterFragment : ScreenFragment() {

	/**
	 * These stay null until bindViews runs, so the `!!` reads in submitRegistration rely on the
	 * view having been inflated first.
	 */
	private var username: FloatingHintEditText? = null
	private var password: FloatingHintEditText? = null
	private var confirmPassword: FloatingHintEditText? = null
	private var fullName: FloatingHintEditText? = null
	private var email: FloatingHintEditText? = null
	private var confirmEmail: FloatingHintEditText? = null
	private var subscribeToNewsletter: SwitchCompat? = null
	
	override fun getTitleResId(): Int { 
		return R.string.register
	}

	override fun getScreen(): NavigationHelper.Screen { 
		return NavigationHelper.Screen.REGISTER
	}

	override fun getArgumentsBundle(): Bundle? {
		return null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without this, onPrepareOptionsMenu is never called and the Submit item never appears.
		setHasOptionsMenu(true)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val rootView = inflater.inflate(R.layout.register_fragment, container, false)
		bindViews(rootView)
		
		return rootView 
	}

	private fun bindViews(rootView: View) {
		username = rootView.findViewById(R.id.username)
		password = rootView.findViewById(R.id.password)
		confirmPassword = rootView.findViewById(R.id.confirm_password)
		fullName = rootView.findViewById(R.id.full_name)
		email = rootView.findViewById(R.id.email)
		confirmEmail = rootView.findViewById(R.id.confirm_email)
		// Only the last field listens for the Done action, so finishing the form from the keyboard
		// submits it.
		confirmEmail!!.setOnEditorActionListener { view, i, event -> onEditorAction(view, i, event) }
		subscribeToNewsletter = rootView.findViewById(R.id.subscribe_to_newsletter)
	}
	
	private fun onEditorAction(view: TextView, i: Int, event: KeyEvent?): Boolean {
		if (i == EditorInfo.IME_ACTION_DONE) {
			submitRegistration()
		}
		// Returning false leaves the action unconsumed, so the editor's own Done handling still
		// runs after the submit attempt.
		return false 
	}
	
	override fun onPause() {
		super.onPause()
		(activity as? MainBaseActivity)?.hideKeyboard()
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		if (activity != null) {
			// Clearing first removes any items left by other screens, and it keeps repeated
			// prepare calls from adding Submit twice.
			menu.clear()
			menu.add(0, R.id.action_bar_btn_submit, 0, getString(R.string.submit))
				.setOnMenuItemClickListener { item -> onSubmitMenuClick(item) }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}
	}
	
	private fun onSubmitMenuClick(item: MenuItem): Boolean {
		submitRegistration()
		return true
	}

	private fun submitRegistration() {
		(activity as? MainBaseActivity)?.hideKeyboard()
		
		// Sanity checks
		if (TextUtils.isEmpty(username?.text) || 
				TextUtils.isEmpty(password?.text) || 
				TextUtils.isEmpty(confirmPassword?.text) || 
				TextUtils.isEmpty(fullName?.text) || 
				TextUtils.isEmpty(email?.text) || 
				TextUtils.isEmpty(confirmEmail?.text)) {
			AlertDialog.Builder(activity).setMessage(R.string.fill_all_fields).setCancelable(false).setPositiveButton(getString(R.string.ok)) { dialog, i -> dismissFillFieldsDialog(dialog, i) }.create().show()
			return
		}
		// The comparison is exact string equality: "abc" against "abd", or even "abc" against "abc
		// " with a trailing space, shows the wrong_confirm_password dialog.
		if (password!!.text.toString() != confirmPassword!!.text.toString()) {
			AlertDialog.Builder(activity).setMessage(R.string.wrong_confirm_password).setCancelable(false).setPositiveButton(getString(R.string.ok)) { dialog, i -> dismissPasswordDialog(dialog, i) }.create().show()
			return 
		}
		if (email!!.text.toString() != confirmEmail!!.text.toString()) {
			AlertDialog.Builder(activity).setMessage(R.string.wrong_confirm_email).setCancelable(false).setPositiveButton(getString(R.string.ok)) { dialog, i -> dismissEmailDialog(dialog, i) }.create().show()
			return 
		}
		
		// The confirm fields are only used for checking and are not passed on. The subscribe flag
		// falls back to false when the switch is unbound, and the fragment is held weakly while
		// the task runs.
		val task = CreateUserTask(
			WeakReference<Fragment>(this), 
			username?.text.toString(), 
			password?.text.toString(), 
			fullName?.text.toString(), 
			email?.text.toString(), 
			subscribeToNewsletter?.isChecked ?: false
		)
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}
	
	/**
	 * All three handlers only cancel the dialog, so the fields keep their text for the user to
	 * correct.
	 */
	private fun dismissFillFieldsDialog(dialog: DialogInterface, i: Int) {
		dialog.cancel()
	}

	private fun dismissPasswordDialog(dialog: DialogInterface, i: Int) {
		dialog.cancel()
	}

	private fun dismissEmailDialog(dialog: DialogInterface, i: Int) {
		dialog.cancel()
	}
	
	override fun onResume() {
		super.onResume()
		(activity as? MainBaseActivity)?.let {
			// Unlike the splash screen, this one shows the toolbar, but the drawer stays locked
			// closed.
			it.showToolbarWithLayout()
			it.lockDrawerClosed()
		}
	}
}
