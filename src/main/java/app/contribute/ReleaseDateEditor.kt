/*
 * Lets the user pick a past or present release date and hands it on in US month/day/year form.
 * bindViews presets the field's tag to today's date with "-" as its text. The picker dialog then
 * replaces the tag with the chosen Date, shows it through formatDate and turns on the fragment's
 * menu tint. toData reads only the tag, so it yields today's date if nothing was picked.
 */
package app.contribute

import app.movies.ContributionField
import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R
import app.movies.ItemField
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ReleaseDateEditor (context: Context, fragmentWeakRef:WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.RELEASE_DATE) {


    private var dateValueField: TextView? = null
    private var dateLayout: LinearLayout? = null

    /**
     * Builds a "Month day, year" label. Calendar.MONTH is zero-based, so index 0 selects the first
     * month resource and 11 the last.
     */
    private fun formatDate(time: Long): String {
        val selectedDate = Date(time)
        val cal = Calendar.getInstance()
        cal.time = selectedDate
        val month = cal[Calendar.MONTH]
        val monthNameResIds = intArrayOf(
                R.string.January,
                R.string.February,
                R.string.March,
                R.string.April,
                R.string.May,
                R.string.June,
                R.string.July,
                R.string.August,
                R.string.September,
                R.string.October,
                R.string.November,
                R.string.December
        )
        val monthString = context.getString(monthNameResIds[month])
        return monthString + " " + cal[Calendar.DAY_OF_MONTH] + ", " + cal[Calendar.YEAR]
    }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        // The tag is always set in bindViews, so the cast finds a Date even before any pick.
        val date = dateValueField?.tag as Date;
        // Stores the date in coverPath, formatted with Locale.US so the digits and separators do
        // not change with the device language.
        data.coverPath = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date.time)
        return data
    }

    override fun getLayoutRes(): Int =
        R.layout.contribute_release_date

    override fun bindViews(editorView: View) {
        dateValueField = editorView.findViewById(R.id.date_value)
        this.dateLayout = editorView.findViewById(R.id.date)
        this.dateLayout?.setOnClickListener(View.OnClickListener {
            // Opens the picker on the current date each time, not on the last pick.
            val calendar = Calendar.getInstance() as GregorianCalendar

            val datePickerDialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { view, year, month, day ->
                val selectedDate = Date(view.year - 1900, view.month, view.dayOfMonth)

                dateValueField?.tag = selectedDate
                dateValueField?.text = formatDate(selectedDate.time)
                (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)

            }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
            // no date after today can be picked
            datePickerDialog.datePicker.maxDate = calendar.timeInMillis
            datePickerDialog.show()
        })
        val calendar = Calendar.getInstance() as GregorianCalendar
        // Drops the time of day, so the preset matches what a picker selection of today would
        // store.
        val selectedDate = Date(calendar[Calendar.YEAR] - 1900, calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        dateValueField?.tag = selectedDate
        dateValueField?.text = ("-")

    }


}
