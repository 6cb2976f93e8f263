package statistics

import android.content.Context
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieEntry
import dk.alvelor.mymovies4forandroidfree.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

object StatisticsCharts {

    // Each statistic supplies its optional data list and the setup for its line or pie chart
    enum class StatisticType(
        val titleRes: Int,
        // Non-zero values are appended to the title as "(first, second)"
        val titleValue1: Int = 0,
        val titleValue2: Int = 0,
        val pieChartListProvider: (() -> ArrayList<*>)? = null,
        val lineChartBinder: ((Context, LineChart) -> Unit)? = null,
        val pieChartBinder: ((Context, PieChart) -> Unit)? = null) {

        WATCH_HOURS(R.string.watchedhours,
                    lineChartBinder        = { context, lineChart -> loadWatchHoursChart(context, lineChart) }),
        PURCHASE_DATE_YEARS(R.string.purchase_date_years,
                    pieChartListProvider  = { getPurchaseTotals() },
                    pieChartBinder        = { context, pieChart -> loadPurchaseYearsChart(context, pieChart) }),
        PURCHASE_STORES(R.string.purchase_stores,
                    pieChartBinder        = { context, pieChart -> loadPurchasePlacesChart(context, pieChart) }),
        PURCHASE_PRICES(R.string.purchase_prices,
                    pieChartBinder        = { context, pieChart -> loadPurchasePricesChart(context, pieChart) }),
        VALUE_YEARS(R.string.value_years,
                    pieChartListProvider  = { getValueTotals() },
                    pieChartBinder        = { context, pieChart -> loadValuesChart(context, pieChart) }),
        MEDIA_CONDITIONS(R.string.media_conditions,
                    pieChartBinder        = { context, pieChart -> loadConditionsChart(context, pieChart) }),
        PERSONAL_RATINGS(R.string.personal_ratings,
                    pieChartBinder        = { context, pieChart -> loadPersonalRatingsChart(context, pieChart) }),
        RATINGS(R.string.ratings,
                    pieChartBinder        = { context, pieChart -> loadRatingsChart(context, pieChart) }),
        ITEM_TYPES(R.string.item_types,
                    pieChartBinder        = { context, pieChart -> loadItemTypesChart(context, pieChart) }),
        COVER_TYPES(R.string.cover_types,
                    pieChartBinder        = { context, pieChart -> loadCoverTypesChart(context, pieChart) }),
        RELEASE_COUNTRIES(R.string.countries_of_release,
                    pieChartBinder        = { context, pieChart -> loadReleaseCountriesChart(context, pieChart) }),
        PARENTAL_RATINGS(R.string.parental_ratings,
                    pieChartBinder        = { context, pieChart -> loadParentalRatingsChart(context, pieChart) }),
        RUNNING_TIMES(R.string.running_times,
                    pieChartBinder        = { context, pieChart -> loadRunningTimesChart(context, pieChart) }),
        PRODUCTION_YEARS(R.string.production_years,
                    pieChartBinder        = { context, pieChart -> loadProductionDecadesChart(context, pieChart) }),
        PRODUCTION_COUNTRIES(R.string.countries_of_production,
                    pieChartBinder        = { context, pieChart -> loadProductionCountriesChart(context, pieChart) }),
        /**
         * This entry and DISC_FORMAT_LINE share one title resource, so two rows read the same and
         * only the tag on each row tells them apart.
         */
        PIE_DISC_FORMAT(R.string.disc_formats,
                    pieChartListProvider = { getDiscFormatPie() },
                    pieChartBinder       = { context, pieChart -> loadDiscFormatsPie(context, pieChart) }),
        DISC_FORMAT_LINE(R.string.disc_formats,
                    lineChartBinder       = { context, lineChart -> loadDiscFormatsChart(context, lineChart) }),
        MEDIA_TYPES(R.string.media_types,
                    pieChartBinder        = { context, pieChart -> loadMediaTypesChart(context, pieChart) }),
        GENRES(R.string.genres,
                    pieChartBinder        = { context, pieChart -> loadGenresChart(context, pieChart) }),
        CATEGORIES(R.string.categories,
                    pieChartBinder        = { context, pieChart -> loadCategoriesChart(context, pieChart) }),
        UNWATCHED_YEARS(R.string.unwatched_years,
                    pieChartListProvider  = { getUnwatchedCount() },
                    pieChartBinder        = { context, pieChart -> loadLastWatchedYearsChart(context, pieChart) });
    }

    /**
     * The total is read from the shared holder on every call, so labels follow whatever the caller
     * last stored in it, not the value at construction.
     */
    class PercentLabelFormatter(private val total: Ref.FloatRef,
                                private val threshold: Int) : ValueFormatter() {

        override fun getPieLabel(value: Float, pieEntry: PieEntry?): String {
            // Value is scaled to a percentage of the total. With a threshold of 5 and a total of
            // 200, a value of 10 gives 5 and is hidden, while 12 gives 6 and is labelled. A zero
            // total never hides a non-negative value, since the quotient is infinite or NaN.
            return if (value * 100 / total.element <= threshold) {
                // Note: returning a blank string hides the label
                ""
            }
            else {
                // The float is truncated, so 3.9 shows as "3". A null entry yields the text
                // "null".
                pieEntry?.value?.toInt().toString()
            }
        }
    }

    class DateAxisFormatter(lineChart: LineChart) : ValueFormatter() {
        private val chart: LineChart

        init {
            chart = lineChart
        }

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // A new formatter is built on every call, so no SimpleDateFormat instance is ever
            // shared. Above 180 the label shows month and year, otherwise month and day. Locale.US
            // keeps month names English whatever the device locale is.
            val dateFormatter = if (chart.visibleXRange > 180f) {
                SimpleDateFormat("MMM yyyy", Locale.US)
            }
            else {
                SimpleDateFormat("MMM dd", Locale.US)
            }
            // format(Object) treats a Number as milliseconds since the epoch, so the axis values
            // must be in that unit.
            return dateFormatter.format(value)
        }
    }

    /**
     * Same threshold rule as PercentLabelFormatter.
     */
    class PercentLabelFormatterAlt(private val total: Ref.FloatRef,
                                   private val threshold: Int) : ValueFormatter() {
        override fun getPieLabel(value: Float, pieEntry: PieEntry?): String {
            return if (value * 100 / total.element <= threshold) {
                // Note: returning a blank string hides the label
                ""
            }
            else {
                pieEntry?.value?.toInt().toString()
            }
        }
    }

    /**
     * Same formatting rule as DateAxisFormatter.
     */
    class DateAxisFormatterAlt(lineChart: LineChart) : ValueFormatter() {
        private val chart: LineChart

        init {
            chart = lineChart
        }

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            val dateFormatter = if (chart.visibleXRange > 180f) {
                SimpleDateFormat("MMM yyyy", Locale.US)
            }
            else {
                SimpleDateFormat("MMM dd", Locale.US)
            }
            return dateFormatter.format(value)
        }
    }
}
