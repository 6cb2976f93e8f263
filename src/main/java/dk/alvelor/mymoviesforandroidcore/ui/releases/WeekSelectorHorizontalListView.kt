/*
 * Shows a horizontally scrolling strip of week labels centred on the current week, lets the user
 * scroll to point at one week, and asks the release list fragment to reload when the pointed week
 * changes. All positions, widths and week items live in one WeekSelectorState, which WeekAdapter
 * reads to build label views and ScrollListener updates as scrolling goes on. While scrolling,
 * onScrolled tracks the pointed week and grows the list by 20 weeks at either edge. Once scrolling
 * settles, onScrollSettled snaps to the nearest week and triggers a reload. initialize must run
 * first, since it sets the fragment, the label-naming fields, the item width and the initial
 * weeks; setState can later copy a saved state in.
 */
package dk.alvelor.mymoviesforandroidcore.ui.releases

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import app.releases.ReleaseListFragment
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.common.views.HorizontalListView
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class WeekSelectorHorizontalListView(context: Context, attrs: AttributeSet) : HorizontalListView(context, attrs) {

    /**
     * Held as a val, so setState copies a saved state into this same object, which the adapter and
     * listener keep reading.
     */
    private val state: WeekSelectorState = WeekSelectorState()

    var releaseListFragment: ReleaseListFragment? = null
        private set
    /**
     * Number of weeks placed on each side of the current week at start, and the number added by
     * each append or prepend.
     */
    private val initialWeekCount = 20
    /**
     * The pointed index must come within this many items of either end before more weeks are
     * loaded.
     */
    val loadThreshold = 3
    /**
     * Pixel distance from a week's target position below which a settled scroll is not snapped.
     */
    val scrollTolerance = 3

    /**
     * Returns the live state object, not a copy, so changes made through it affect the view.
     */
    fun getState(): WeekSelectorState {
        return state
    }

    class WeekSelectorState : Serializable {
        /**
         * Scroll x at which the week at index totalWeeks is centred; prepending moves it right by
         * the added width.
         */
        var scrollBase = 0.0f
        /**
         * Index of the current week in weekItems; it grows with every prepend so that it keeps
         * pointing at the same week.
         */
        var totalWeeks = 0
        /**
         * List of all weeks in the view
         */
        val weekItems: MutableList<WeekItem> = ArrayList()
        /**
         * Index into weekItems of the week under the centre, whose label is drawn in text_1Color.
         */
        var pointedWeekItemIndex = 0
        /**
         * Snapped scroll x from the last settle, which setState scrolls back to.
         */
        var scrollOffset = 0.0f

        var startYear = 0
        var startWeek = 0

        var scrollPosition = 0
        var pivotWeek = 0
        var endYear = 0
        var pivotYear = 0

        var itemWidth = 0.0f
        var halfWidth = 0.0f

        /**
         * Index that last triggered loadReleases; appending and prepending set it to -1 so the
         * next settle always reloads.
         */
        var lastPointedIndex = 0
        /**
         * Set after initialize, append and prepend so that the next edge check in onScrolled is
         * skipped once instead of loading again.
         */
        var scrollPending = false

        var startDate: Date? = null
        var endDate: Date? = null

        /**
         * The weekItems list is cleared and refilled in place, and the WeekItem objects themselves
         * are shared with the source.
         */
        fun copyFrom(source: WeekSelectorState) {
            scrollBase = source.scrollBase
            totalWeeks = source.totalWeeks
            weekItems.clear()
            weekItems.addAll(source.weekItems)
            pointedWeekItemIndex = source.pointedWeekItemIndex
            scrollOffset = source.scrollOffset
            startYear = source.startYear
            startWeek = source.startWeek
            scrollPosition = source.scrollPosition
            pivotWeek = source.pivotWeek
            endYear = source.endYear
            pivotYear = source.pivotYear
            itemWidth = source.itemWidth
            halfWidth = source.halfWidth
            lastPointedIndex = source.lastPointedIndex
            scrollPending = source.scrollPending
            startDate = source.startDate
            endDate = source.endDate
        }
    }

    /**
     * A plain class, so == between items compares references, which is how colourLabels matches a
     * view's tag to the pointed item.
     */
    class WeekItem(val week: Int, val year: Int, val label: String) : Serializable

    inner class WeekAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return state.weekItems.size
        }

        override fun getItem(position: Int): Any {
            return state.weekItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view: View? = convertView

            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.releases_list_week_selector_item, parent, false)
                // Only newly inflated views get the measured item width and toolbar height; reused
                // views keep the parameters they had.
                val params = AbsListView.LayoutParams(state.itemWidth.toInt(), resources.getDimension(R.dimen.toolbar_height).toInt())
                view.layoutParams = params
                view.setPadding(0, 0, 0, 0)
            }

            val label = view!!.findViewById<TextView>(R.id.week_label)
            val item = state.weekItems[position]
            label.text = item.label
            label.tag = item
            // Every label is first dimmed, and then only the pointed one is lit.
            label.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_8Color))
            if (state.pointedWeekItemIndex == position) {
                label.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }

            return view
        }

        /**
         * Reports every row as disabled.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }
    }

    inner class ScrollListener :
        HorizontalListView.ChildEventListener {
        override fun onScrolled(view: HorizontalListView, firstIndex: Int, lastIndex: Int, x: Int) {

            val startIndex = max(0, firstIndex)
            // The loop covers firstIndex up to, but not including, lastIndex, with both bounds
            // clamped to the list.
            val endIndex = min(lastIndex, state.weekItems.size)
            for (i in startIndex until endIndex) {
                // Scroll x at which week i is centred: one itemWidth less per week before
                // totalWeeks. For example, with scrollBase 1850, itemWidth 100 and totalWeeks 20,
                // week 18 centres at 1650, and any x from 1600 up to but not including 1700
                // selects it.
                val leftEdge = state.scrollBase - (state.totalWeeks - i) * state.itemWidth
                if (x < leftEdge + state.halfWidth && x >= leftEdge - state.halfWidth) {
                    state.pointedWeekItemIndex = i
                    break
                }
            }

            colourLabels()

            // Load earlier weeks when close to the start
            if (state.pointedWeekItemIndex <= loadThreshold) {
                // Right after a load, the first edge hit only clears the flag, so that the same
                // scroll does not load twice.
                if (!state.scrollPending) {
                    prependWeeks()
                } else {
                    state.scrollPending = false
                }
            }

            // Load later weeks when close to the end
            if (state.pointedWeekItemIndex >= state.weekItems.size - loadThreshold) {
                if (!state.scrollPending) {
                    appendWeeks()
                } else {
                    state.scrollPending = false
                }
            }
        }

        /** Lights the pointed week's label among the shown ones and dims the others. */
        private fun colourLabels() {
            // Juster farven på ugerne i toppen
            val selectedWeekItem = state.weekItems[state.pointedWeekItemIndex]
            // One less than the number of visible children, so the loop below visits each shown
            // child by its position among the children.
            val child = lastVisiblePosition - firstVisiblePosition

            if (child >= 0) {
                for (c in 0..child) {
                    val l = getChildAt(c).findViewById<TextView>(R.id.week_label)
                    if (l.tag == selectedWeekItem) {
                        l.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                    } else {
                        l.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_8Color))
                    }
                }
            }
        }

        override fun onScrollSettled(view: HorizontalListView, position: Int) {
            // onScrolled gets each step's offset only on the next step, so the last step of a
            // scroll never reaches it: the pointed week is the one centred nearest to where it ended,
            // and its label is lit here.
            state.pointedWeekItemIndex = (state.totalWeeks - Math.round((state.scrollBase - position) / state.itemWidth)).coerceIn(0, state.weekItems.size - 1)
            colourLabels()
            val targetPosition = state.scrollBase - (state.totalWeeks - state.pointedWeekItemIndex) * state.itemWidth

            if (abs(targetPosition - position) > scrollTolerance) {
                // Snap
                smoothScrollTo(targetPosition.toInt())
            }

            // Stores the snapped position, not the raw one, so a restored state lands exactly on a
            // week.
            state.scrollOffset = targetPosition

            // Reloads only when the pointed week differs from the last reloaded one.
            if (state.lastPointedIndex != state.pointedWeekItemIndex) {
                releaseListFragment?.loadReleases()
                state.lastPointedIndex = state.pointedWeekItemIndex
            }
        }

        override fun onChildPressed(view: View) {

        }

        override fun onClick(view: View) {

            // A click jumps back to the week at index totalWeeks, which is centred at scrollBase.
            state.pointedWeekItemIndex = state.totalWeeks
            smoothScrollTo(state.scrollBase.toInt())

            if (state.lastPointedIndex != state.pointedWeekItemIndex) {
                releaseListFragment?.loadReleases()
                state.lastPointedIndex = state.pointedWeekItemIndex
            }
        }

        override fun onLongClick(view: View) {

        }
    }

    private fun measureItemWidth() {
        // The item width is the widest of a long sample label and the labels around the current week
        val itemView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.releases_list_week_selector_item, this, false)
        val label = itemView.findViewById<TextView>(R.id.week_label)

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, 2222) // We will use 4 digits to be sure it will fit
        calendar.set(Calendar.WEEK_OF_YEAR, 22) // We will use 2 digits to be sure it will fit

        label.text = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR))
        itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        state.itemWidth = itemView.measuredWidth.toFloat()
        state.halfWidth = state.itemWidth / 2

        // Labels for the current week and its neighbours may use the this-week, next-week or
        // last-week strings instead of a number, so each is measured too and the widest wins.
        calendar.timeInMillis = System.currentTimeMillis()

        label.text = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear)
        itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        if (itemView.measuredWidth > state.itemWidth) {
            state.itemWidth = itemView.measuredWidth.toFloat()
            state.halfWidth = state.itemWidth / 2
        }

        calendar.add(Calendar.WEEK_OF_YEAR, 1)

        label.text = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear)
        itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        if (itemView.measuredWidth > state.itemWidth) {
            state.itemWidth = itemView.measuredWidth.toFloat()
            state.halfWidth = state.itemWidth / 2
        }

        // Steps back two weeks from next week to reach the previous week.
        calendar.add(Calendar.WEEK_OF_YEAR, -2)

        label.text = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear)
        itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        if (itemView.measuredWidth > state.itemWidth) {
            state.itemWidth = itemView.measuredWidth.toFloat()
            state.halfWidth = state.itemWidth / 2
        }
    }

    fun initialize(releaseListFragment: ReleaseListFragment) {
        this.releaseListFragment = releaseListFragment
        val calendar = Calendar.getInstance()
        // A week belongs to its week-year, so 1 January falling in week 52 counts in the previous year.
        val startYear = calendar.weekYear
        val startWeek = calendar.get(Calendar.WEEK_OF_YEAR)

        // The previous week's week-year goes into scrollPosition and its week number into
        // pivotWeek. After moving two weeks forward, the next week's week-year goes into endYear
        // and its week number into pivotYear. weekLabel reads these fields, so they must be set
        // before measureItemWidth and populateInitialWeeks.
        calendar.add(Calendar.WEEK_OF_YEAR, -1)
        state.scrollPosition = calendar.weekYear
        state.pivotWeek = calendar.get(Calendar.WEEK_OF_YEAR)

        calendar.add(Calendar.WEEK_OF_YEAR, +2)

        state.startYear = startYear
        state.startWeek = startWeek
        state.endYear = calendar.weekYear
        state.pivotYear = calendar.get(Calendar.WEEK_OF_YEAR)

        // The width must be known before populateInitialWeeks computes scrollBase from it.
        measureItemWidth()

        populateInitialWeeks()

        setAdapter(WeekAdapter())
        setListener(ScrollListener())
        // Scrolls to the current week and marks it pointed, and scrollPending stops the first
        // scroll callback from loading more weeks. Because lastPointedIndex starts at 0, the first
        // settle on index 20 triggers a load.
        smoothScrollTo(state.scrollBase.toInt())
        state.pointedWeekItemIndex = state.totalWeeks
        state.scrollPending = true
    }

    private fun populateInitialWeeks() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.WEEK_OF_YEAR, -initialWeekCount)
        state.totalWeeks = initialWeekCount
        // 20 past weeks, the current week and 20 future weeks make 41 items, with the current week
        // at index 20.
        for (i in 0 until (initialWeekCount + 1 + initialWeekCount)) {
            val label = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear)
            val item = WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear, label)
            state.weekItems.add(item)
            calendar.add(Calendar.WEEK_OF_YEAR, 1)
        }

        // The screen side that runs across the strip in this orientation. For example, 41 items of
        // 100 px on a 400 px side give 2050 - 200 = 1850.
        val mostSide = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
             MyMoviesApp.shorterSide
        } else {
            MyMoviesApp.longerSide
        }

        // Centre the list on the screen
        state.scrollBase = state.weekItems.size * state.itemWidth / 2 - mostSide / 2.0f
    }

    private fun appendWeeks() {
        val lastEntry = state.weekItems.last()
        val calendar = Calendar.getInstance()
        // Continues from the last item's week number and year.
        calendar[Calendar.YEAR] = lastEntry.year
        calendar[Calendar.WEEK_OF_YEAR] = lastEntry.week

        val newItems: MutableList<WeekItem> = ArrayList(initialWeekCount)

        for (i in 0 until initialWeekCount) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1)
            val label = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear)
            val item = WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear, label)
            newItems.add(item)
        }

        // Indices of existing items do not change when appending, so only the flags and the
        // adapter need updating.
        state.scrollPending = true
        state.weekItems.addAll(newItems)

        val adapter = adapter as WeekAdapter
        adapter.notifyDataSetChanged()

        state.lastPointedIndex = -1
    }

    private fun prependWeeks() {
        val firstEntry = state.weekItems[0]
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = firstEntry.year
        calendar[Calendar.WEEK_OF_YEAR] = firstEntry.week

        val newItems = ArrayList<WeekItem>(initialWeekCount)

        for (i in 0 until initialWeekCount) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1)
            val label = weekLabel(context, calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear)
            val item = WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.weekYear, label)
            newItems.add(0, item)
        }

        // Every existing item moves right by the added count. totalWeeks, scrollBase and the
        // pointed index move with it, so each week keeps the same target computed in onScrolled,
        // offset by the added width.
        state.totalWeeks += newItems.size
        state.scrollBase += newItems.size * state.itemWidth

        state.pointedWeekItemIndex += newItems.size
        state.scrollPending = true
        state.weekItems.addAll(0, newItems)
        // Passes the added item count and its pixel width to shiftBy.
        shiftBy(newItems.size, (newItems.size * state.itemWidth).toInt())

        state.lastPointedIndex = -1
    }

    fun updateSelectedDates() {
        // When the pointed index is out of range, startDate and endDate keep their previous
        // values.
        if (state.pointedWeekItemIndex >= 0) {
            if (state.weekItems.size > state.pointedWeekItemIndex) {
                val weekItem = state.weekItems[state.pointedWeekItemIndex]
                val calendar = Calendar.getInstance()
                calendar[Calendar.YEAR] = weekItem.year
                // The day of the week is kept from today, and only the year and week number are
                // set.
                calendar[Calendar.WEEK_OF_YEAR] = weekItem.week
                val startYear = calendar[Calendar.YEAR]
                val startMonth = calendar[Calendar.MONTH]
                // SUNDAY is 1 and MONDAY is 2, so this gives the Monday of the week, six days
                // before a Sunday. For example, a Wednesday (4) on the 15th gives 15 - 2 = 13. The
                // day may fall outside the month, and the default lenient GregorianCalendar rolls it
                // into the neighbouring month.
                val startDay = calendar[Calendar.DAY_OF_MONTH] - (calendar[Calendar.DAY_OF_WEEK] + 5) % 7
                state.startDate = GregorianCalendar(startYear, startMonth, startDay).time

                // The week ends on the Sunday, six days after its Monday.
                state.endDate = GregorianCalendar(startYear, startMonth, startDay + 6).time
            }
        }
    }

    private fun weekLabel(context: Context, week: Int, year: Int): String {
        val label: String

        // The checks run in order: next week, then last week, then this year's weeks with the
        // current week named, and otherwise the week with its year.
        if (week == state.pivotYear && state.endYear == year) {
            // Næste uge
            label = context.getString(R.string.next_week)
        } else if (week == state.pivotWeek && state.scrollPosition == year) {
            // Seneste uge
            label = context.getString(R.string.last_week)
        } else if (state.startYear == year) {
            // Denne uge eller en anden uge i år
            label = if (week == state.startWeek) {
                context.getString(R.string.this_week)
            } else {
                context.getString(R.string.week) + " " + week
            }
        } else {
            // I fremtiden eller i fortiden
            label = context.getString(R.string.week) + " " + week + ", " + year
        }

        return label
    }

    /**
     * Copies the saved state into the live one and refreshes the list. The scroll and reload are
     * posted so that they run after layout, and the reload happens only if initialize has set a
     * fragment.
     */
    fun setState(newState: WeekSelectorState) {
        this.state.copyFrom(newState)
        val adapter = adapter as WeekAdapter
        adapter.notifyDataSetChanged()
        // Restore the scroll position once the view has been laid out
        post {
            smoothScrollTo(state.scrollOffset.toInt())
            releaseListFragment?.loadReleases()
        }
    }
}
