/*
 * Lets the user record that someone watched a title: who, on what day, how, and any notes, packed
 * into a CreditEntry result. onCreateView fills the form with today's date (kept as a Date in the
 * date text's tag) and a default name. The date picker, the contact picker and the "watched how"
 * dialog each write back into those same views. The Done menu item calls saveWatchedEvent, which
 * reads the views, stores the entry in resultBundle and notifies the hosting MainBaseActivity,
 * which can then read it through getResultBundle. Picking a contact first checks READ_CONTACTS and
 * requests it if it is missing; the chosen name arrives in onActivityResult.
 */
package app.calrolia

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.movies.CreditEntry
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import ui.dialogs.ErrorDialog

class AddWatchedEventFragment : ScreenFragment() {
  private var nameEdit: EditText? = null
  private var notesEdit: EditText? = null
  private var watchedHowText: TextView? = null
  private var dateText: TextView? = null
  /**
   * Stays null until a save gets past the name check, so getResultBundle returns null if the user
   * leaves without saving.
   */
  private var resultBundle: Bundle? = null
  /**
   * Request codes matched in onActivityResult and onRequestPermissionsResult to recognise the
   * contact pick and the permission request this fragment started.
   */
  private var contactPickRequestCode = 0
  private val contactsPermissionRequestCode = 1
  /**
   * Indexed by Calendar.MONTH, which runs from 0 for January to 11, so the order of entries must
   * follow the calendar.
   */
  private val monthNames =
    intArrayOf(R.string.January, R.string.February, R.string.March, R.string.April, R.string.May, R.string.June, R.string.July, R.string.August, R.string.September, R.string.October, R.string.November, R.string.December)

  private fun saveWatchedEvent() {
    // Validate
    val watchedBy = nameEdit!!.text.toString()
    // An empty name cancels the save silently: no result is built and the screen stays open.
    if (TextUtils.isEmpty(watchedBy)) {
      return
    }

    // Build the result
    val dt = dateText!!.tag as Date
    val notes = notesEdit!!.text.toString()
    val how = watchedHowText!!.text.toString()
    // The date travels as epoch milliseconds of local midnight on the chosen day, because both
    // date setters drop the time of day.
    val watchedEvent = CreditEntry(dt.time, watchedBy, notes, how)
    // A new Bundle is built on every save, so saving again replaces the earlier result instead of
    // adding to it.
    resultBundle = Bundle()
    // The key is the enum constant's name, so whatever reads the result must use
    // ExtraKey.CreditEntry.name.
    resultBundle!!.putSerializable(ExtraKey.CreditEntry.name, watchedEvent)
    (activity as? MainBaseActivity)?.onFragmentShown(this)
  }

  override fun getTitleResId(): Int {
    return R.string.watched_by
  }

  override fun getScreen(): NavigationHelper.Screen? {
    return NavigationHelper.Screen.ADD_WATCHED_EVENT
  }

  override fun getResultBundle(): Bundle? {
    return resultBundle
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    if (requestCode == contactPickRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        // Assumes that a successful pick always carries a contact URI.
        val contactUri = intent!!.data
        val cursorLoader = CursorLoader(activity, contactUri, null, null, null, null)
        // The query runs at once on the calling thread, and use closes the cursor afterwards.
        val cursor = cursorLoader.loadInBackground()
        cursor.use {
          // Only the first row is read; an empty cursor leaves the name field unchanged.
          if (cursor.moveToFirst()) {
            val contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
            nameEdit!!.setText(contactName)
          }
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without this, onPrepareOptionsMenu is never called and the Done item never appears.
    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.add_watched_event, container, false)
    dateText = rootView.findViewById<View>(R.id.date_value) as TextView
    val dateLayout = rootView.findViewById<View>(R.id.date) as LinearLayout
    dateLayout.setOnClickListener { onDateClick(it) }
    val calendar = Calendar.getInstance() as GregorianCalendar
    // The old Date constructor counts years from 1900, so year Y is passed as Y - 1900; this gives
    // today at local midnight.
    val date = Date(calendar[Calendar.YEAR] - 1900, calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
    dateText!!.tag = date
    dateText!!.text = formatDate(date.time)
    val contacts = rootView.findViewById<View>(R.id.contacts) as ImageView
    val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)

    // Ensure ability to pick contact is possible
    val packageManager = activity!!.packageManager
    // If no app can handle a contact pick, the icon gets no click listener and tapping it does
    // nothing.
    if (pickContactIntent.resolveActivity(packageManager) != null) {
      contacts.setOnClickListener { onContactsClick(it) }
    }
    nameEdit = rootView.findViewById<View>(R.id.name) as EditText
    // A default name means saving straight away passes the empty-name check.
    nameEdit!!.setText(getString(R.string.watched_by_me))
    notesEdit = rootView.findViewById<View>(R.id.notes) as EditText
    watchedHowText = rootView.findViewById<View>(R.id.watched_how) as TextView
    watchedHowText!!.setOnClickListener { onWatchedHowClick(it) }
    return rootView
  }

  override fun onPause() {
    super.onPause()
    (activity as? MainBaseActivity)?.hideKeyboard()
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    super.onPrepareOptionsMenu(menu)
    // Skips menu setup while the fragment is detached, because getString needs a context.
    if (activity == null) {
      return
    }
    // Clears items added by other screens so that Done is the only action shown.
    menu.clear()
    menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done)).setOnMenuItemClickListener { onSaveMenuClick(it) }
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode == contactsPermissionRequestCode) {
      // An empty result array, as on a cancelled request, counts as a denial and shows the error
      // dialog.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        // On a grant the picker opens at once, so the user does not have to tap the icon again.
        startActivityForResult(pickContactIntent, contactPickRequestCode)
      } else {
        ErrorDialog(activity, getString(R.string.dialog_contacts_permission_denied))
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  private fun formatDate(date: Long): String {
    val date_ = Date(date)
    val calendar = Calendar.getInstance()
    calendar.time = date_
    // Builds "<month name> <day>, <year>" from the localized month strings and the numeric day and
    // year.
    return getString(monthNames[calendar[Calendar.MONTH]]) + " " + calendar[Calendar.DAY_OF_MONTH] + ", " + calendar[Calendar.YEAR]
  }

  private fun onDateClick(v: View) {
    val calendar = Calendar.getInstance() as GregorianCalendar
    val datePickerDialog = DatePickerDialog(
      activity!!,
      DatePickerDialog.OnDateSetListener { datePicker, year, month, day -> onDateSet(datePicker, year, month, day) },
      calendar[Calendar.YEAR],
      calendar[Calendar.MONTH],
      calendar[Calendar.DAY_OF_MONTH]
    )
    // Caps the picker at the current moment so no future day can be chosen.
    datePickerDialog.datePicker.maxDate = calendar.timeInMillis
    datePickerDialog.show()
  }

  private fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
    // Reads the values back from the picker, which match the listener's year, month and day, and
    // drops the time of day as onCreateView does.
    val chosenDate = Date(datePicker.year - 1900, datePicker.month, datePicker.dayOfMonth)
    dateText!!.tag = chosenDate
    dateText!!.text = formatDate(chosenDate.time)
  }

  private fun onContactsClick(v: View) {
    pickContact()
  }

  private fun onWatchedHowClick(v: View) {
    showWatchedHowDialog()
  }

  private fun onSaveMenuClick(item: MenuItem): Boolean {
    saveWatchedEvent()
    return true
  }

  private fun pickContact() {
    // Ensure permission is present
    val context = activity
    val havePermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    if (!havePermission) {
      // On versions below M no request is made here, so a missing permission leaves the tap with
      // no effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), contactsPermissionRequestCode)
      }
    } else {
      val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
      startActivityForResult(pickContactIntent, contactPickRequestCode)
    }
  }

  private fun showWatchedHowDialog() {
    val view = View.inflate(activity, R.layout.condition, null)
    val dialogBuilder = AlertDialog.Builder(activity)
    val conditions = activity!!.resources.getStringArray(R.array.watched_how)
    val customCondition = view.findViewById<View>(R.id.custom_condition) as EditText
    customCondition.hint = getString(R.string.custom_value)
    // Pre-fills the current value so that pressing Done without editing keeps it.
    customCondition.setText(watchedHowText!!.text)
    val conditionList = view.findViewById<View>(R.id.condition_list) as ListView
    val listAdapter = ArrayAdapter<String>(activity!!, android.R.layout.simple_list_item_1, conditions)
    conditionList.adapter = listAdapter
    conditionList.itemsCanFocus = false
    conditionList.choiceMode = AbsListView.CHOICE_MODE_SINGLE
    dialogBuilder.setInverseBackgroundForced(true)
    dialogBuilder.setView(view)
    dialogBuilder.setTitle(R.string.watched_how)
    // Done copies whatever is in the custom field, so an empty field clears the "watched how"
    // value.
    dialogBuilder.setPositiveButton(R.string.done) { dialog, which -> onCustomConditionConfirm(customCondition, dialog, which) }
    val dialog = dialogBuilder.create()
    // Set after create() because the item handler needs the built dialog in order to dismiss it.
    conditionList.onItemClickListener =
      AdapterView.OnItemClickListener { adapterView, itemView, i, l -> onConditionItemClick(customCondition, conditions, dialog, adapterView, itemView, i, l) }
    dialog.show()
  }

  private fun onCustomConditionConfirm(customCondition: EditText, dialog: DialogInterface, which: Int) {
    watchedHowText!!.text = customCondition.text.toString()
    dialog.dismiss()
  }

  private fun onConditionItemClick(
    customCondition: EditText,
    conditions: Array<String>,
    dialog: AlertDialog,
    adapterView: AdapterView<*>,
    view: View,
    i: Int,
    l: Long
  ) {
    // Tapping a preset fills the field, applies the value and closes the dialog in one step,
    // without Done.
    customCondition.setText(conditions[i])
    watchedHowText!!.text = customCondition.text.toString()
    dialog.dismiss()
  }

  /**
   * Constant names serve as bundle keys, so renaming a constant changes the key that readers must
   * use.
   */
  internal enum class ExtraKey {
    CreditEntry
  }
}
