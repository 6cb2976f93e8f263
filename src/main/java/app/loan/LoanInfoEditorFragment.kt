/*
 * Edits a loan: who a title goes to and when it is due, with the due date set 14 days ahead by
 * default. Typing a name reveals the due-date row, and clearing the name hides it again. A name
 * can also be picked from the contacts app after READ_CONTACTS is granted, and the pick result is
 * written into the name field. The Done menu item writes the result bundle and notifies the host.
 * If Done is never pressed, getResultBundle reports Cancelled as true.
 */
package app.loan

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.CursorLoader
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import ui.dialogs.ErrorDialog
import java.text.DateFormat
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Edits who a title is lent to and when it is due. The outcome is passed back through
 * getResultBundle.
 */
class LoanInfoEditorFragment : ScreenFragment() {
    /**
     * Names used as Bundle keys: LentTo holds a String, LentDue holds epoch milliseconds as a
     * Long, and Cancelled holds a Boolean.
     */
    enum class LoanExtra {
        LentTo, LentDue, Cancelled
    }

    override fun getTitleResId(): Int = R.string.loan_to
    private var personView: EditText? = null
    private var dueDateView: TextView? = null
    private var dueRow: TableRow? = null
    private var dueRowBottomSeparator: TableRow? = null
    private var resultBundle: Bundle? = null
    /**
     * Request codes that tell the contact-pick result apart from the permission result, so they
     * must differ.
     */
    private val pickContactRequest = 0
    private val permissionRequest = 1
    /**
     * Starts at the moment of creation and is moved 14 days ahead in onCreate. The date picker
     * changes only year, month and day, so the time of day is kept.
     */
    private val dueDate = GregorianCalendar()
    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.LOAN_INFO_EDITOR

    /**
     * Builds the cancelled bundle only when saveLoanInfo has not yet created one. A later
     * saveLoanInfo replaces it.
     */
    override fun getResultBundle(): Bundle? {
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(LoanExtra.Cancelled.name, true)
        }
        return resultBundle
    }

    /**
     * Always replaces any earlier result. An empty name is saved as "", and LentDue is written
     * even while the due row is hidden.
     */
    private fun saveLoanInfo() {
        resultBundle = Bundle()
        resultBundle!!.putString(LoanExtra.LentTo.name, personView?.text?.toString() ?: "")
        resultBundle!!.putLong(LoanExtra.LentDue.name, dueDate.time.time)
        resultBundle!!.putBoolean(LoanExtra.Cancelled.name, false)
        // The host is notified only after the bundle holds all three values.
        if (activity is MainBaseActivity) (activity as MainBaseActivity?)!!.onFragmentShown(this)
    }

    private fun bindViews(view: View) {
        dueDateView = view.findViewById(R.id.lent_due)
        dueRow = view.findViewById(R.id.lent_due_row)
        dueRow!!.setOnClickListener {
            // The picker opens at the current due date. DatePicker months are 0-based like
            // Calendar's, so March is month 2 in both and is passed through unchanged.
            DatePickerDialog(requireActivity(), { _, year, month, dayOfMonth ->
                dueDate[year, month] = dayOfMonth
                showDueDate()
            }, dueDate[Calendar.YEAR], dueDate[Calendar.MONTH], dueDate[Calendar.DAY_OF_MONTH]).show()
        }
        dueRowBottomSeparator = view.findViewById(R.id.lent_due_row_bottom_separator)
        personView = view.findViewById(R.id.person)
        personView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // A null editable counts as non-empty and keeps the row visible. Each change also
            // refreshes the shown date.
            override fun afterTextChanged(editable: Editable?) {
                val empty = editable != null && editable.isEmpty()
                dueRow!!.visibility = if (empty) View.GONE else View.VISIBLE
                dueRowBottomSeparator!!.visibility = if (empty) View.GONE else View.VISIBLE
                showDueDate()
            }
        })
        val selectContact = view.findViewById<ImageView>(R.id.contacts)
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        val packageManager = requireActivity().packageManager
        // The contacts button is shown only when some app can handle ACTION_PICK on contacts.
        if (intent.resolveActivity(packageManager) != null) {
            selectContact.visibility = View.VISIBLE
            selectContact.setOnClickListener { v: View? -> checkContactsPermission() }
        } else {
            selectContact.visibility = View.GONE
        }
    }

    /**
     * When the permission is granted, the picker opens at once. Otherwise, on API 23 and above it
     * is requested and the answer arrives in onRequestPermissionsResult; below API 23 a missing
     * grant does nothing.
     */
    private fun checkContactsPermission() {
        val activity = requireActivity()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS),
                        permissionRequest)
            }
        } else {
            launchContactPicker()
        }
    }

    private fun initDefaults() {}
    private fun launchContactPicker() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(intent, pickContactRequest)
    }

    private fun showDueDate() {
        // Formats the date in the device locale's long date style.
        if (dueDateView != null) dueDateView!!.text = DateFormat.getDateInstance(DateFormat.LONG).format(dueDate.time)
    }

    /**
     * Loads the picked contact with loadInBackground on the calling thread and reads the
     * display-name column of the first row. setText fires the text watcher, which shows the due
     * row. Any exception, such as missing data, no row or no such column, is swallowed and leaves
     * the field unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickContactRequest && resultCode == Activity.RESULT_OK) {
            try {
                val uri = data!!.data
                val loader = CursorLoader(requireActivity(), uri, null, null, null, null)
                val cursor = loader.loadInBackground()
                cursor.use {
                    if (cursor.moveToFirst()) {
                        val contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME))
                        personView!!.setText(contactName)
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        initDefaults()
        // Calendar.add rolls over months and years, so the 25th of a 31-day month becomes the 8th
        // of the next month.
        dueDate.add(Calendar.DATE, 14)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.loan_info_editor_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard when leaving, but only when the host is a MainBaseActivity.
        if (activity is MainBaseActivity) (activity as MainBaseActivity?)!!.hideKeyboard()
    }

    /**
     * The menu is cleared and rebuilt on each prepare, so only the Done item remains. This is
     * skipped while the fragment is detached.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) return
        menu.clear()
        val item1 = menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getString(R.string.done))
        item1.setOnMenuItemClickListener {
            saveLoanInfo()
            true
        }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequest) {
            // An interrupted request delivers empty result arrays
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker()
            } else {
                // On denial the picker is not launched and the denial is reported through
                // ErrorDialog. The name can still be typed by hand.
                ErrorDialog(activity, getString(R.string.dialog_contacts_permission_denied))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
