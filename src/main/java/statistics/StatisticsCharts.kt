/*
 * Turns queries over ItemDatabase into MPAndroidChart pie and line charts for the statistics
 * screen. StatisticType pairs each statistic with its text resources, an optional subtitle
 * provider that runs its own queries and returns strings, and the loaders its ChartMode calls for.
 * Pie loaders send a two-column (label, count) query through queryPieEntries and then buildPieData
 * or buildDiscFormatPieData, where slices at or under 3 % carry their count in the label and a
 * matching formatter blanks their value text. Line loaders build series whose x is epoch
 * milliseconds and whose y is a monthly count or summed running time, drawn with a date axis
 * formatter.
 */
package statistics

import android.content.Context
import android.graphics.Color
import app.database.ItemDatabase
import app.database.RawQuery
import app.movies.DiscType
import app.ui.ThemeUtils
import app.util.LocalizedStrings
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieEntry
import java.util.TreeMap
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Each StatisticType points at one loader below. A loader queries ItemDatabase, passes the built
 * data to chart.data, applies the shared styling, then invalidates the chart.
 */
object StatisticsCharts {
    /**
     * Tells which chart views an entry needs. In every entry below, the non-null configuration
     * lambdas are exactly those its mode names, and a new entry has to keep that pairing.
     */
    enum class ChartMode {
        ONLY_PIE_CHART,
        PIE_CHART_AND_LINE_CHART,
        ONLY_LINE_CHART,
    }

    /**
     * Declaration order is the row order of StatisticsAdapter, which indexes values() by position,
     * so reordering entries reorders the list. The providers run database queries each time they
     * are invoked and return the strings they compute. The loaders receive a Context for theme
     * colors and the chart to fill.
     */
    enum class StatisticType(
        val titleRes: Int,
        val topSubtitleRes: Int,
        val topSubtitleProvider: (() -> ArrayList<String>)?,
        val bottomDescriptionId: Int,
        val minimumRequiredItemsToHide: Int,
        val minimumRequiredItemsToPreventDrillDown: Int,
        val chartMode: ChartMode,
        val pieChartConfiguration: ((Context, PieChart) -> Unit)?,
        val lineChartConfiguration: ((Context, LineChart) -> Unit)?,
        // Non-zero values are appended to the title as "(first, second)"
        val titleValue1: Int = 0,
        val titleValue2: Int = 0,
    ) {
        /**
         * Uses loadMediaTypesChart, which counts disc media_type values plus one fixed label for
         * each standalone movie and series.
         */
        MediaFormats(
            R.string.media_formats,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_media_formats,
            0, 0, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadMediaTypesChart, null,
        ),
        /**
         * The only entry with both charts. The pie shows current counts per disc format, the line
         * shows how those counts grew month by month, and the subtitle value is the Blu-ray 3D
         * count.
         */
        DiscFormats(
            R.string.disc_formats,
            R.string.statistics_top_subtitle_disc_formats,
            StatisticsCharts::queryBluRay3DCount, R.string.empty_string,
            0, 0, ChartMode.PIE_CHART_AND_LINE_CHART, StatisticsCharts::loadDiscFormatsPieChart, StatisticsCharts::loadDiscFormatsLineChart,
        ),
        /**
         * Uses loadItemTypesChart, which splits items into disc titles and the _type of standalone
         * movies and series.
         */
        MediaTypes(
            R.string.media_types,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_media_types,
            25, 250, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadItemTypesChart, null,
        ),
        Genres(
            R.string.details_genres,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_genres,
            25, 250, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadGenresChart, null,
        ),
        Categories(
            R.string.categories,
            R.string.empty_string,
            null, R.string.empty_string,
            25, 250, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadCategoriesChart, null,
        ),
        /**
         * The subtitle value is the number of items with no watch date, from queryUnwatchedCount.
         */
        LastWatchedYears(
            R.string.last_watched_years,
            R.string.statistics_top_subtitle_last_watched_years,
            StatisticsCharts::queryUnwatchedCount, R.string.statistics_bottom_description_last_watched_years,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadLastWatchedYearsChart, null,
        ),
        /**
         * The only line-only entry, so its pie configuration is null.
         */
        WatchHours(
            R.string.watch_hours,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_watch_hours,
            50, 500, ChartMode.ONLY_LINE_CHART, null, StatisticsCharts::loadWatchHoursChart,
        ),
        /**
         * queryPurchaseTotals gives two strings: the per-currency totals joined by "+" and the
         * number of priced items.
         */
        PurchasePrices(
            R.string.purchase_prices,
            R.string.statistics_top_subtitle_purchase_price,
            StatisticsCharts::queryPurchaseTotals, R.string.statistics_bottom_description_purchase_prices,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadPurchasePricesChart, null,
        ),
        PurchasePlaces(
            R.string.purchase_places,
            R.string.empty_string,
            null, R.string.empty_string,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadPurchasePlacesChart, null,
        ),
        PurchaseYears(
            R.string.purchase_years,
            R.string.statistics_bottom_description_purchase_years,
            null, R.string.empty_string,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadPurchaseYearsChart, null,
        ),
        /**
         * queryValueTotals gives the per-currency value totals and the number of items without a
         * value.
         */
        Values(
            R.string.values,
            R.string.statistics_top_subtitle_values,
            StatisticsCharts::queryValueTotals, R.string.statistics_bottom_description_values,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadValuesChart, null,
        ),
        Conditions(
            R.string.conditions,
            R.string.empty_string,
            null, R.string.empty_string,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadConditionsChart, null,
        ),
        Ratings(
            R.string.ratings,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_ratings,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadRatingsChart, null,
        ),
        PersonalRatings(
            R.string.personal_ratings,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_personal_ratings,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadPersonalRatingsChart, null,
        ),
        DiscTitleCoverTypes(
            R.string.disc_cover_types,
            R.string.empty_string,
            null, R.string.empty_string,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadCoverTypesChart, null,
        ),
        DiscTitleReleaseCountry(
            R.string.disc_release_country,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_disc_release_countries,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadReleaseCountriesChart, null,
        ),
        ParentalRating(
            R.string.parental_ratings,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_parental_ratings,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadParentalRatingsChart, null,
        ),
        RunningTimes(
            R.string.running_times,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_running_times,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadRunningTimesChart, null,
        ),
        ProductionDecades(
            R.string.production_decades,
            R.string.empty_string,
            null, R.string.statistics_bottom_description_production_decades,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadProductionDecadesChart, null,
        ),
        ProductionCountries(
            R.string.details_production_countries,
            R.string.empty_string,
            null, R.string.empty_string,
            50, 500, ChartMode.ONLY_PIE_CHART, StatisticsCharts::loadProductionCountriesChart, null,
        );
    }

    /**
     * Counts rows per name in the categories table and keeps the six most frequent names, largest
     * first, so slice order follows frequency.
     */
    private fun loadCategoriesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT name, COUNT(name) FROM categories GROUP BY name ORDER BY COUNT(name) DESC LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }


     /**
      * Reads column 0 as the slice label and column 1 as its count, so every query passed here
      * must select those two columns in that order. Rows keep the query's order, which fixes slice
      * order and therefore which color each slice gets.
      */
     private fun queryPieEntries(query: RawQuery): ArrayList<PieEntry> {
        val entries = ArrayList<Pair<String, Int>>()

        // A null cursor yields an empty list rather than an error.
        val cursor = ItemDatabase.rawQuery2(query)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val value = cursor.getInt(1)
                val label = cursor.getString(0)

                entries.add(
                    Pair<String, Int>(
                        label,
                        value
                    )
                )
            }
            cursor.close()
        }

        // With no rows the result is an empty list, which buildPieData turns into an empty data
        // set.
        if (entries.size == 0) return ArrayList<PieEntry>()

        return ArrayList<PieEntry>(
            entries.map { (label, value) ->
                PieEntry(value.toFloat(), label)
            }
        )
    }

     /**
      * Used by every pie chart except disc formats. An empty list leaves totalValue at 0 and the
      * loops do nothing. If every value is 0, each share is 0/0 = NaN, the comparison is false and
      * every label stays plain.
      */
     private fun buildPieData(entries: ArrayList<PieEntry>): PieData {
        // Sum of all counts, the 100 % reference for both the label rule below and the value
        // formatter.
        var totalValue = 0f
        entries.forEach { entry -> totalValue += entry.value }

        // Small slices (3 % or less) show their count in the label
        entries.forEach { entry ->
            if ((entry.value * 100f) / totalValue <= 3) {
                // Example: counts 90, 7 and 3 give a total of 100. The 3 slice is 3 % and becomes
                // "Drama (3)", while the 7 slice keeps its label. Labels are changed in place, so
                // the same entries must not be passed in twice or the count would be appended
                // again.
                entry.label = entry.label + " (" + entry.value.toInt() + ")"
            } else {
                entry.label = entry.label.toString()
            }
        }

        // The set's own label is empty; the legend lists the per-slice labels.
        val pieDataSet = PieDataSet(entries, "")

        // Fill and value text colors are paired by position: slice i uses the i-th entry of each
        // list. Both lists have 17 entries and wrap around when there are more slices.
        pieDataSet.setColors(buildPieColors())
        pieDataSet.setValueTextColors(getGrayColors())

        pieDataSet.setSliceSpace(1f)
        // Recomputes the set's cached minimum and maximum from its entries.
        pieDataSet.notifyDataSetChanged()
        // A highlighted slice is drawn pushed out by 8 dp; stylePieChart enables highlighting by
        // tap.
        pieDataSet.setSelectionShift(8f)

        val pieData = PieData(pieDataSet)
        pieData.setValueTextSize(16f)
        // The threshold of 3 matches the label rule above. A slice whose count went into its label
        // gets a blank value text, and every other slice shows its count as an integer, so each
        // count is drawn once. The FloatRef carries the total computed here.
        pieData.setValueFormatter(PercentLabelFormatter(Ref.FloatRef().also { it.element = totalValue }, 3))
        return pieData
    }

     /**
      * Builds a fresh list on every call. Its length must stay equal to that of getGrayColors so
      * the position pairing holds.
      */
     private fun buildPieColors(): ArrayList<Int> {
        val colors = ArrayList<Int>()

        colors.add(ThemeUtils.argbToColor(1f, 0.3647059f, 0.6117647f, 0.9254902f))
        colors.add(ThemeUtils.argbToColor(1f, 0.84705883f, 0.2f, 0.2901961f))
        colors.add(ThemeUtils.argbToColor(1f, 0.627451f, 0.83137256f, 0.40784314f))
        colors.add(ThemeUtils.argbToColor(1f, 1f, 0.80784315f, 0.32941177f))
        colors.add(ThemeUtils.argbToColor(1f, 0.6745098f, 0.57254905f, 0.9254902f))
        colors.add(ThemeUtils.argbToColor(1f, 0.9882353f, 0.43137255f, 0.31764707f))
        colors.add(ThemeUtils.argbToColor(1f, 0.8f, 0.81960785f, 0.8509804f))
        colors.add(ThemeUtils.argbToColor(1f, 0.9254902f, 0.5294118f, 0.7529412f))
        colors.add(ThemeUtils.argbToColor(1f, 0.23529412f, 0.23137255f, 0.23921569f))
        colors.add(ThemeUtils.argbToColor(1f, 0.30980393f, 0.75686276f, 0.9137255f))
        colors.add(ThemeUtils.argbToColor(1f, 0.627451f, 0.80784315f, 0.79607844f))
        colors.add(ThemeUtils.argbToColor(1f, 0.92941177f, 0.33333334f, 0.39607844f))
        colors.add(ThemeUtils.argbToColor(1f, 0.9098039f, 0.80784315f, 0.3019608f))
        colors.add(ThemeUtils.argbToColor(1f, 0.28235295f, 0.8117647f, 0.6784314f))
        colors.add(ThemeUtils.argbToColor(1f, 0.5019608f, 0.40392157f, 0.7176471f))
        colors.add(ThemeUtils.argbToColor(1f, 0.9607843f, 0.96862745f, 0.98039216f))
        colors.add(ThemeUtils.argbToColor(1f, 0.39607844f, 0.42745098f, 0.47058824f))

        return colors
    }

     /**
      * Value text color for each fill position of buildPieColors. LTGRAY is at positions 2, 9, 15
      * and 17 counting from 1, and DKGRAY is everywhere else. Changing one list means changing the
      * other at the same index.
      */
     private fun getGrayColors(): ArrayList<Int> {
        val textColors = ArrayList<Int>()
        textColors.add(Color.DKGRAY)
        textColors.add(Color.LTGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.LTGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.LTGRAY)
        textColors.add(Color.DKGRAY)
        textColors.add(Color.LTGRAY)
        return textColors
    }

     /**
      * Must run after chart.data is assigned, as every pie loader does. It only configures drawing
      * and the legend and does not touch the data.
      */
     private fun stylePieChart(context: Context, chart: PieChart) {
        // Color 0 is fully transparent, so the hole shows whatever is behind the chart.
        chart.setHoleColor(0)
        chart.setDrawHoleEnabled(true)


        chart.setEntryLabelTextSize(12f)
        chart.description.isEnabled = false
        chart.setTransparentCircleColor(Color.WHITE)
        chart.setTransparentCircleAlpha(110)
        chart.setRotationEnabled(false)
        // Slice names are not drawn on the slices; they appear only in the legend.
        chart.setDrawEntryLabels(false)
        chart.setHighlightPerTapEnabled(true)
        chart.setEntryLabelColor(Color.WHITE)
        chart.setEntryLabelTextSize(0f)
        // Clears any highlight left over from data the chart showed before.
        chart.highlightValues(null)
        // With percent values off, formatters receive raw counts, and PercentLabelFormatter
        // computes the share itself from its total.
        chart.setUsePercentValues(false)

        val legend = chart.legend
        if (legend != null) {
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM)
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER)
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL)
            legend.setDrawInside(false)
            legend.setXEntrySpace(7f)
            // Legend text follows the theme's text_1Color attribute, resolved through the given
            // context.
            legend.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            legend.setTextSize(16f)
            legend.setForm(Legend.LegendForm.CIRCLE)
            // Wraps legend entries onto several lines when they do not fit in one row.
            legend.setWordWrapEnabled(true)
        }
    }

    /**
     * Axis and legend setup for the disc formats line chart. styleWatchHoursChart repeats it with
     * a different formatter and a visible legend.
     */
    private fun styleLineChartAxes(context: Context, chart: LineChart) {
        chart.description.isEnabled = false
        chart.setTouchEnabled(true)

        chart.xAxis.enableGridDashedLine(3f, 3f, 0f)
        chart.xAxis.setGridColor(Color.argb(127, 204, 204, 204))
        chart.xAxis.setTextColor(Color.GRAY)
        chart.xAxis.setTextSize(12f)
        chart.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        // The formatter keeps the chart so it can read the visible x range each time a label is
        // drawn.
        chart.xAxis.setValueFormatter(DateAxisFormatter(chart))
        // Asks for about five x labels without forcing exactly five.
        chart.xAxis.setLabelCount(5, false)

        // Only the left y axis is shown, and it carries the counts.
        chart.axisRight.isEnabled = false
        chart.axisLeft.enableGridDashedLine(3f, 3f, 0f)
        chart.axisLeft.setGridColor(Color.argb(127, 204, 204, 204))
        chart.axisLeft.setTextColor(Color.GRAY)
        chart.axisLeft.setTextSize(12f)

        // With the legend off, the format names given to each LineDataSet are not shown, and the
        // line colors are the only key.
        chart.legend.isEnabled = false
    }

    /**
     * Shared by every line series here: a smoothed curve with no point markers or value texts.
     * When a point is touched, only the thin vertical highlight line is drawn.
     */
    private fun styleLineDataSet(dataSet: LineDataSet) {
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
        dataSet.setDrawIcons(false)
        dataSet.setDrawValues(false)
        dataSet.setDrawCircles(false)
        dataSet.setDrawCircleHole(false)
        dataSet.setLineWidth(1f)
        dataSet.setHighlightLineWidth(1f)
        dataSet.setHighLightColor(Color.argb(127, 204, 204, 204))
        dataSet.setDrawHorizontalHighlightIndicator(false)
    }

    /**
     * Builds one cumulative series per disc format. The outer query groups discs by the last day
     * of the month of their effective date: the purchase date, or the added date when that is
     * null, converted from ms to seconds. For each such month, each subquery counts every disc of
     * its format whose effective date is at or before that month end, and column 0 turns the month
     * end back into ms.
     */
    private fun queryDiscFormatLineData(): LineData {
        val discTypeToTimelineCount = HashMap<
            DiscType,
            TreeMap<Float, Int>
            >()
        // Each format gets its series before any row is read. The ?.put calls below therefore
        // always find their map, and a format with no discs still yields an empty or zero-valued
        // series.
        discTypeToTimelineCount.put(DiscType.DVD, TreeMap())
        discTypeToTimelineCount.put(DiscType.BLU_RAY, TreeMap())
        discTypeToTimelineCount.put(DiscType.HD_DVD, TreeMap())
        discTypeToTimelineCount.put(DiscType._4K_ULTRA_HD, TreeMap())
        discTypeToTimelineCount.put(DiscType.LASER_DISC, TreeMap())

        val query = RawQuery(
            """
            SELECT
            strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) * 1000,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'DVD')) As DVD,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'HD DVD')) As HDDVD,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'Blu-ray')) As Bluray,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = '4K Ultra HD')) As UltraHD,
            (SELECT COUNT(*) FROM disc_items DI2 WHERE IFNULL(DI2._purchase_date / 1000, DI2._added_date / 1000) <= CAST(strftime('%s', date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000), 'unixepoch','start of month','+1 month','-1 day')) As integer) AND disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'LaserDisc')) As LaserDisc 
            FROM disc_items DI1 GROUP BY date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000),'unixepoch','start of month','+1 month','-1 day') ORDER BY date(IFNULL(DI1._purchase_date / 1000, DI1._added_date / 1000),'unixepoch','start of month','+1 month','-1 day')
            """.trimIndent()
        )

        // Example: one DVD added in January and one Blu-ray added in March give two rows. At
        // January's end, DVD is 1 and Blu-ray is 0; at March's end, both are 1. A month without a
        // new disc gets no row, so the line connects its neighboring months.
        val cursor = ItemDatabase.rawQuery2(query)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Cursor columns follow the SELECT: month-end ms, then DVD, HD DVD, Blu-ray, 4K
                // Ultra HD and LaserDisc. This order differs from the order in which the map was
                // filled.
                val date = cursor.getLong(0)
                val dvd = cursor.getInt(1)
                val hdDvd = cursor.getInt(2)
                val bluRay = cursor.getInt(3)
                val ultraHd = cursor.getInt(4)
                val laserDisc = cursor.getInt(5)

                // The same month-end key goes into all five TreeMaps, which keep each series
                // sorted by x for the entries built below.
                discTypeToTimelineCount.get(DiscType.DVD)
                    ?.put(
                        date.toFloat(),
                        dvd
                    )

                discTypeToTimelineCount.get(DiscType.HD_DVD)
                    ?.put(
                        date.toFloat(),
                        hdDvd
                    )

                discTypeToTimelineCount.get(DiscType.BLU_RAY)
                    ?.put(
                        date.toFloat(),
                        bluRay
                    )

                discTypeToTimelineCount.get(DiscType._4K_ULTRA_HD)
                    ?.put(
                        date.toFloat(),
                        ultraHd
                    )

                discTypeToTimelineCount.get(DiscType.LASER_DISC)
                    ?.put(
                        date.toFloat(),
                        laserDisc
                    )
            }
            cursor.close()
        }


        val lineDataSets = ArrayList<LineDataSet>()

        // HashMap gives the data sets no fixed order. Colors are chosen per format, not per
        // position, so the order does not change them.
        for ((discType, series) in discTypeToTimelineCount) {
            val entries = ArrayList<Entry>()
            val entrySeries = series.entries
            for ((x, y) in entrySeries) {
                entries.add(Entry(x, y.toFloat()))
            }

            // The data set label is the format's DiscType.label.
            val dataSet = LineDataSet(entries, discType.label)
            dataSet.setColor(
                when (discType) {
                    DiscType.DVD -> Color.GRAY
                    DiscType.HD_DVD -> ThemeUtils.argbToColor(1f, 0.84705883f, 0.2f, 0.2901961f).toInt()
                    DiscType.BLU_RAY -> ThemeUtils.argbToColor(1f, 0.000f, 0.443f, 0.737f).toInt()
                    DiscType._4K_ULTRA_HD -> ThemeUtils.argbToColor(1f, 0.5019608f, 0.40392157f, 0.7176471f).toInt()
                    DiscType.LASER_DISC -> ThemeUtils.argbToColor(1f, 0.690f, 0.471f, 0.000f).toInt()
                    else -> Color.BLACK
                }
            )

            // HD DVD is only drawn when the collection ends up containing any
            if (discType == DiscType.HD_DVD) {
                // The HD_DVD key was inserted at the start, so the lookup returns a map. An empty
                // map means there are no discs at all, and the line is skipped.
                if (discTypeToTimelineCount[discType]!!.size > 0) {
                    // TreeMap values run in ascending month order, so last() is the cumulative
                    // count at the latest month. It is above 0 once any HD DVD has been counted.
                    if (discTypeToTimelineCount[discType]!!.values.last().toInt() > 0) {
                        styleLineDataSet(dataSet)
                        lineDataSets.add(dataSet)
                    }
                }
            } else {
                styleLineDataSet(dataSet)
                lineDataSets.add(dataSet)
            }
        }

        // Formats other than HD DVD are always added, even when every point is 0.
        return LineData(lineDataSets)
    }

    /**
     * The whole data set is rebuilt from the database on each call and replaces whatever the chart
     * showed.
     */
    private fun loadDiscFormatsLineChart(context: Context, chart: LineChart) {
        val lineData = queryDiscFormatLineData()
        chart.data = lineData

        styleLineChartAxes(context, chart)
        chart.invalidate()
    }

    /**
     * Receives one entry per disc_item_types row in sort order, zero counts included. Only an HD
     * DVD entry with a zero count is dropped. Other formats stay even at 0, and when the total is
     * above 0 they fall under the small-slice rule and get a "(0)" label.
     */
    private fun buildDiscFormatPieData(entries: ArrayList<PieEntry>): PieData {
        var showHdDvd = false
        val filteredEntries = ArrayList<PieEntry>()
        entries.forEach { entry ->
            if (entry.label == "HD DVD") {
                if (entry.value > 0f) {
                    filteredEntries.add(entry)
                    showHdDvd = true
                }
            } else {
                filteredEntries.add(entry)
            }
        }

        // Example: 4K Ultra HD 2, Blu-ray 60, DVD 37 and LaserDisc 1 give a total of 100, so the
        // first and last labels gain "(2)" and "(1)".
        var totalValue = 0f
        filteredEntries.forEach { entry -> totalValue += entry.value }

        filteredEntries.forEach { entry ->
            if ((entry.value * 100f) / totalValue <= 3) {
                entry.label = entry.label + " (" + entry.value.toInt() + ")"
            } else {
                entry.label = entry.label.toString()
            }
        }

        val pieDataSet = PieDataSet(filteredEntries, "")

        // Slice colors are positional and line up with the rows in disc_item_types sort order (4K
        // Ultra HD, Blu-ray, HD DVD, DVD, LaserDisc), each that of its format's line. The HD DVD
        // color is inserted only when its slice was kept, so the slices after it keep their colors
        // instead of shifting by one.
        val colors = ArrayList<Int>()
        colors.add(ThemeUtils.argbToColor(1f, 0.5019608f, 0.40392157f, 0.7176471f))
        colors.add(ThemeUtils.argbToColor(1f, 0.000f, 0.443f, 0.737f))
        if (showHdDvd) {
            colors.add(ThemeUtils.argbToColor(1f, 0.84705883f, 0.2f, 0.2901961f))
        }
        colors.add(Color.GRAY)
        colors.add(ThemeUtils.argbToColor(1f, 0.690f, 0.471f, 0.000f))
        pieDataSet.setColors(colors)

        // Text colors follow the same positions as the fill colors above and must change with
        // them: white on the first two and on HD DVD, black on the last two.
        val textColors = ArrayList<Int>()
        textColors.add(Color.WHITE)
        textColors.add(Color.WHITE)
        if (showHdDvd) {
            textColors.add(Color.WHITE)
        }
        textColors.add(Color.BLACK)
        textColors.add(Color.BLACK)
        pieDataSet.setValueTextColors(textColors)

        pieDataSet.setSliceSpace(1f)
        pieDataSet.notifyDataSetChanged()
        pieDataSet.setSelectionShift(8f)

        val pieData = PieData(pieDataSet)
        pieData.setValueTextSize(16f)
        // PercentLabelFormatterAlt applies the same rule as PercentLabelFormatter, with the same
        // threshold of 3.
        pieData.setValueFormatter(PercentLabelFormatterAlt(Ref.FloatRef().also { it.element = totalValue }, 3))
        return pieData
    }

    /**
     * Unlike the other pie queries, this one has no LIMIT and keeps formats with no discs. Each
     * row therefore stays at its position in sort order, which the positional colors of
     * buildDiscFormatPieData depend on.
     */
    private fun loadDiscFormatsPieChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT name, intCount
            FROM (
                SELECT name, (SELECT COUNT(*) FROM disc_items
                WHERE disc_item_type_id = disc_item_types.ROWID) As intCount, sort
                FROM disc_item_types
            )
            ORDER BY sort
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildDiscFormatPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts Blu-ray discs with is3D = 1 and returns the count as the only string of the list. A
     * null cursor or a missing row gives "0".
     */
    private fun queryBluRay3DCount(): ArrayList<String> {
        val query = RawQuery(
            """
            SELECT COUNT(*) 
            FROM disc_items 
            WHERE disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name = 'Blu-ray') AND is3D = 1
            """.trimIndent()
        )

        var count = 0

        val cursor = ItemDatabase.rawQuery2(query)
        cursor?.let {
            if (it.moveToFirst()) {
                count = it.getInt(0)
            }
            it.close()
        }

        return arrayListOf(count.toString())
    }

    /**
     * Discs without a cover_type are left out; at most six types are kept, most common first.
     */
    private fun loadCoverTypesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT cover_type, COUNT(*) FROM disc_items
                WHERE cover_type IS NOT NULL
                GROUP BY cover_type
                ORDER BY COUNT(*) DESC
                LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)

        chart.invalidate()
    }

    /**
     * The country name is looked up per disc. Discs whose country_id matches no country share one
     * group with a null name. There is no LIMIT, so every country gets a slice and the 17 colors
     * repeat past that many.
     */
    private fun loadReleaseCountriesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT (SELECT name FROM countries WHERE ROWID = country_id), COUNT(*) FROM disc_items
            GROUP BY (SELECT name FROM countries WHERE ROWID = country_id)
            ORDER BY COUNT(*) DESC
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts genre links from discs and from movies and series not flagged _only_on_disc_item.
     * UNION ALL keeps every link, so an item with three genres adds one to each of them. The ten
     * largest genres are kept, largest first.
     */
    private fun loadGenresChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT (SELECT name FROM genres WHERE ROWID = genre_id), COUNT(*)
            FROM (
                SELECT genre_id FROM items_genres WHERE disc_item_id IN (SELECT ROWID FROM disc_items)
                UNION ALL
                SELECT genre_id FROM items_genres
                WHERE movie_item_id IN (SELECT ROWID FROM movie_items WHERE _only_on_disc_item = 0)
                UNION ALL
                SELECT genre_id FROM items_genres
                WHERE serie_item_id IN (SELECT ROWID FROM serie_items WHERE _only_on_disc_item = 0)
            )
            GROUP BY genre_id
            ORDER BY COUNT(*) DESC
            LIMIT 10
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Collects one date per item. A disc or movie takes the date of a watched_events row found for
     * it, and a series takes its latest episode watch. Items whose date is null were never
     * watched, and those are counted.
     */
    private fun queryUnwatchedCount(): ArrayList<String> {
        val query = RawQuery(
            """
            SELECT COUNT(*)
            FROM (
                SELECT (SELECT date FROM watched_events WHERE disc_item_id = disc_items.ROWID) As date FROM disc_items
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE movie_item_id = movie_items.ROWID) As date FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE episode_item_id IN (SELECT ROWID FROM episode_items WHERE serie_item_id = serie_items.ROWID) ORDER BY date DESC LIMIT 1) FROM serie_items
            )
            WHERE date IS NULL
            """.trimIndent()
        )

        // Stays 0 when the cursor is null or returns no row.
        var count = 0

        val cursor = ItemDatabase.rawQuery2(query)
        cursor?.let {
            if (it.moveToFirst()) {
                count = it.getInt(0)
            }
            it.close()
        }

        return arrayListOf(count.toString())
    }

    /**
     * Uses the same per-item dates as queryUnwatchedCount but keeps only non-null ones and groups
     * them by the calendar year of the ms timestamp. At most six years are kept.
     */
    private fun loadLastWatchedYearsChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT strftime('%Y',date(date / 1000, 'unixepoch')), COUNT(*)
            FROM (
                SELECT (SELECT date FROM watched_events WHERE disc_item_id = disc_items.ROWID) As date FROM disc_items
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE movie_item_id = movie_items.ROWID) As date FROM movie_items
                WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT (SELECT date FROM watched_events WHERE episode_item_id IN (SELECT ROWID FROM episode_items WHERE serie_item_id = serie_items.ROWID) ORDER BY date DESC LIMIT 1) FROM serie_items
            )
            WHERE date IS NOT NULL
            GROUP BY strftime('%Y',date(date / 1000, 'unixepoch'))
            LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Every disc counts as 'Disc Title'. Standalone movies and series count under their _type, or
     * under 'Movie' and 'TV Series' when it is null or empty. The six most common types are kept,
     * largest first.
     */
    private fun loadItemTypesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT type, COUNT(*)
            FROM (
                SELECT 'Disc Title' AS type FROM disc_items
                UNION ALL
                SELECT (CASE WHEN _type IS NULL OR _type='' THEN 'Movie' ELSE _type END) AS type FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT (CASE WHEN _type IS NULL OR _type='' THEN 'TV Series' ELSE _type END) AS type FROM serie_items WHERE _only_on_disc_item = 0
            )
            GROUP BY type 
            ORDER BY COUNT(*) 
            DESC LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Discs contribute their own media_type, and standalone movies and series one fixed label
     * each. Null or empty types are dropped. There is no LIMIT, so every media type gets a slice.
     */
    private fun loadMediaTypesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT media_type, COUNT(media_type)
            FROM (
                SELECT media_type FROM disc_items
                UNION ALL
                SELECT 'Movie' As media_type FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT 'TV Serie' As media_type FROM serie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(media_type, '') <> ''
            GROUP BY media_type ORDER BY COUNT(media_type) DESC
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Counts parental ratings from discs and the country_parental_rating of standalone movies and
     * series. Nulls and values of -1 or lower are dropped, and each label starts out as the number
     * in text form.
     */
    private fun loadParentalRatingsChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT parental_rating, COUNT(*)
            FROM (
                SELECT parental_rating FROM disc_items
                UNION ALL
                SELECT country_parental_rating As parental_rating FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT country_parental_rating As parental_rating FROM serie_items WHERE _only_on_disc_item = 0
            )
            WHERE parental_rating > -1
            GROUP BY parental_rating ORDER BY COUNT(*) DESC
            """.trimIndent()
        )

        val entries = queryPieEntries(query)

        // Numeric ratings are replaced by the label of the selected country
        val country = AppSettings.country
        entries.forEach { entry ->
            val parentalRating = entry.label.toIntOrNull()
            entry.setLabel(
                if (parentalRating == null)
                    entry.label
                else {
                    LocalizedStrings.otherParentalRatingsShared[country]?.get(parentalRating)
                }
            )
        }

        // Runs after the relabeling, so small-slice counts are appended to the country labels.
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Takes positive _rating values from standalone movies, discs and standalone series; NULL is
     * read as -1 and dropped. Each label is the rating value as text, and the six most frequent
     * ratings are kept.
     */
    private fun loadRatingsChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT _rating, COUNT(*) FROM (
                SELECT _rating FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(_rating, -1) > 0
                UNION ALL
                SELECT _rating FROM disc_items WHERE IFNULL(_rating, -1) > 0
                UNION ALL
                SELECT _rating FROM serie_items WHERE IFNULL(_rating, -1) > 0 AND _only_on_disc_item = 0
            )
            GROUP BY _rating
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Top six names in production_countries by row count.
     */
    private fun loadProductionCountriesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT name, COUNT(*) FROM production_countries GROUP BY name ORDER BY COUNT(*) DESC LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * For an integer year, year / 10 * 10 floors it to the first year of its decade, so two years
     * of the same decade land in one slice with that label. Null years are dropped, series are not
     * included, and at most six decades are kept.
     */
    private fun loadProductionDecadesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT CAST((production_year / 10) * 10 As text), COUNT(*)
            FROM (
                SELECT production_year FROM movie_items WHERE _only_on_disc_item = 0
                UNION ALL
                SELECT production_year FROM disc_items
            )
            WHERE production_year IS NOT NULL
            GROUP BY (production_year / 10)
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Non-empty purchase places from discs and standalone movies, six most common; series are not
     * included.
     */
    private fun loadPurchasePlacesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT _purchase_place, COUNT(*)
            FROM (
                SELECT _purchase_place FROM disc_items WHERE IFNULL(_purchase_place, '') <> ''
                UNION ALL
                SELECT _purchase_place FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(_purchase_place, '') <> ''
            )
            GROUP BY _purchase_place
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Returns two strings. The first is each currency's price sum, rounded and followed by its
     * _purchase_curr text, joined with "+" in descending order of sum, or "0" when nothing is
     * priced. The second is the number of items with both a price and a currency. A price of 0
     * still counts, since only null and -1 are excluded.
     */
    private fun queryPurchaseTotals(): ArrayList<String> {
        val query = RawQuery(
            """
            SELECT CAST(ROUND(SUM(_purchase_price), 0) As integer) || ' ' || _purchase_curr
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            GROUP BY _purchase_curr
            ORDER BY SUM(_purchase_price) DESC
            """.trimIndent()
        )

        var purchaseTotal = ""

        val cursor = ItemDatabase.rawQuery2(query)
        cursor?.let {
            while (it.moveToNext()) {
                // An empty string marks the first row; every later row is appended after a "+".
                if (purchaseTotal == "") {
                    purchaseTotal = it.getString(0)
                } else {
                    purchaseTotal += ("+" + it.getString(0))
                }
            }
            it.close()
        }

        if (purchaseTotal == "") {
            purchaseTotal = "0"
        }

        // Uses the same filter as the sums, so the count matches the items behind the total.
        val query2 = RawQuery(
            """
            SELECT COUNT(*)
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            """.trimIndent()
        )

        var purchaseCount = 0

        val cursor2 = ItemDatabase.rawQuery2(query2)
        cursor2?.let {
            if (it.moveToFirst()) {
                purchaseCount = it.getInt(0)
            }
            it.close()
        }

        return arrayListOf(
            purchaseTotal.toString(),
            purchaseCount.toString()
        )
    }

    private fun loadPurchasePricesChart(context: Context, chart: PieChart) {
        // Runs up to three queries. The sum and the count choose the bucket size, and the third
        // fills the chart. With no priced items, chart.data is never set and the chart is not
        // invalidated.
        val queryTotal = RawQuery(
            """
            SELECT SUM(_purchase_price)
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            """.trimIndent()
        )

        val database = ItemDatabase

        // The sum over all currencies together, read as an Int.
        var priceTotal: Int = 0
        val cursorTotal = database.rawQuery2(queryTotal)
        cursorTotal?.let {
            if (it.moveToFirst()) {
                priceTotal = it.getInt(0)
            }
            it.close()
        }

        val queryCount = RawQuery(
            """
            SELECT COUNT(*)
            FROM (
                SELECT _purchase_price, _purchase_curr FROM disc_items
                UNION ALL
                SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
            """.trimIndent()
        )


        var priceCount = 0
        val cursorCount = database.rawQuery2(queryCount)
        cursorCount?.let {
            if (it.moveToFirst()) {
                priceCount = it.getInt(0)
            }
            it.close()
        }

        // Higher average prices are grouped in steps of 10 instead of 5
        if (priceCount > 0) {
            // Integer division. For example, a total of 1300 over 20 items gives 65, which is
            // above 50.
            val priceAverage = priceTotal / priceCount
            if (priceAverage > 50) {
                // Each price falls in the bucket ROUND(price / 10) * 10. For a price of 64.5
                // stored as a real, 6.45 rounds to 6 and the label is "≈60" plus the currency, and
                // bucket 0 is labeled "<5". The currency is part of the group, so the same bucket
                // in two currencies gives two slices. The ten largest are kept.
                val query = RawQuery(
                    """
                    SELECT CASE (ROUND(_purchase_price / 10) * 10) WHEN 0 THEN '<5'  || ' ' || _purchase_curr ELSE '≈' || CAST((ROUND(_purchase_price / 10) * 10) As integer)  || ' ' || _purchase_curr END, COUNT(*)
                    FROM (
                        SELECT _purchase_price, _purchase_curr FROM disc_items
                        UNION ALL
                        SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
                    GROUP BY ROUND(_purchase_price / 10), _purchase_curr
                    ORDER BY COUNT(*) DESC LIMIT 10
                    """.trimIndent()
                )

                val entries = queryPieEntries(query)
                chart.data = buildPieData(entries)

                stylePieChart(context, chart)
                chart.invalidate()
            } else {
                // Same as above with steps of 5: 64.5 / 5 = 12.9 rounds to 13, giving "≈65" plus
                // the currency.
                val query = RawQuery(
                    """
                    SELECT CASE (ROUND(_purchase_price / 5) * 5) WHEN 0 THEN '<5'  || ' ' || _purchase_curr ELSE '≈' || CAST((ROUND(_purchase_price / 5) * 5) As integer)  || ' ' || _purchase_curr END, COUNT(*)
                    FROM (
                        SELECT _purchase_price, _purchase_curr FROM disc_items
                        UNION ALL
                        SELECT _purchase_price, _purchase_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_purchase_price, -1) <> -1 AND _purchase_curr IS NOT NULL
                    GROUP BY ROUND(_purchase_price / 5), _purchase_curr ORDER BY COUNT(*) DESC
                    LIMIT 10
                    """.trimIndent()
                )

                val entries = queryPieEntries(query)
                chart.data = buildPieData(entries)

                stylePieChart(context, chart)
                chart.invalidate()
            }
        }
    }

    /**
     * Non-empty conditions from discs and standalone movies, six most common.
     */
    private fun loadConditionsChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
                SELECT _condition, COUNT(*)
                FROM (
                    SELECT _condition FROM disc_items WHERE IFNULL(_condition, '') <> ''
                    UNION ALL
                    SELECT _condition FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(_condition, '') <> '')
                GROUP BY _condition
                ORDER BY COUNT(*) DESC LIMIT 6
                """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * Groups purchase dates by the calendar year of the ms timestamp. Items without a purchase
     * date are dropped, and the six most common years are kept.
     */
    private fun loadPurchaseYearsChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT strftime('%Y',date(_purchase_date / 1000, 'unixepoch')), COUNT(*)
            FROM (
                SELECT _purchase_date FROM disc_items WHERE _purchase_date IS NOT NULL
                UNION ALL
                SELECT _purchase_date FROM movie_items WHERE _only_on_disc_item = 0 AND _purchase_date IS NOT NULL
            )
            GROUP BY strftime('%Y',date(_purchase_date / 1000, 'unixepoch'))
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * The label is the first character of the rounded rating as text: 3.6 rounds to 4.0, whose
     * text starts with "4". Groups follow the rounded value, and the six most frequent are kept.
     */
    private fun loadPersonalRatingsChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
            SELECT substr(CAST(ROUND(rating) As text), 1, 1), COUNT(*)
            FROM (
                SELECT rating FROM movie_items WHERE _only_on_disc_item = 0 AND IFNULL(rating, -1) > 0
                UNION ALL
                SELECT rating FROM disc_items WHERE IFNULL(rating, -1) > 0
                UNION ALL
                SELECT rating FROM serie_items WHERE IFNULL(rating, -1) > 0 AND _only_on_disc_item = 0
            )
            GROUP BY ROUND(rating)
            ORDER BY COUNT(*) DESC
            LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * For an integer running time of 95, the bucket is 90 and the label is "90-99" followed by
     * LocalizedStrings.minutesRemaining, which is placed into the SQL text when the query is
     * built. Running times come from discs and standalone movies and series, and the six most
     * common buckets are kept.
     */
    private fun loadRunningTimesChart(context: Context, chart: PieChart) {
        val query = RawQuery(
            """
                SELECT CAST(((running_time / 10) * 10) As text) || '-' || CAST((((running_time / 10) * 10) + 9) As text) || ' ${LocalizedStrings.minutesRemaining}', COUNT(*)
                FROM (
                    SELECT running_time FROM disc_items
                    UNION ALL
                    SELECT running_time FROM movie_items WHERE _only_on_disc_item = 0
                    UNION ALL
                    SELECT running_time FROM serie_items WHERE _only_on_disc_item = 0
                )
                GROUP BY (running_time / 10) * 10
                ORDER BY COUNT(*) DESC
                LIMIT 6
            """.trimIndent()
        )

        val entries = queryPieEntries(query)
        chart.data = buildPieData(entries)

        stylePieChart(context, chart)
        chart.invalidate()
    }

    /**
     * The first string is built like that of queryPurchaseTotals, but from _value_price and
     * _value_curr. The second string counts items without any value, not items with one.
     */
    private fun queryValueTotals(): ArrayList<String> {
        val query = RawQuery(
            """
            SELECT CAST(ROUND(SUM(_value_price), 0) As integer) || ' ' || _value_curr
            FROM (
                SELECT _value_price, _value_curr FROM disc_items
                UNION ALL
                SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
            GROUP BY _value_curr
            ORDER BY SUM(_value_price) DESC
            """.trimIndent()
        )

        var priceTotal = ""
        var priceCount = 0

        val database = ItemDatabase

        // A var so the same name can hold the cursor of the second query.
        var cursor = database.rawQuery2(query)
        cursor?.let {
            while (it.moveToNext()) {
                if (priceTotal == "") {
                    priceTotal = it.getString(0)
                } else {
                    priceTotal += ("+" + it.getString(0))
                }
            }
            it.close()
        }

        if (priceTotal == "") {
            priceTotal = ("0")
        }

        // Counts the items that have no value set
        val query2 = RawQuery(
            """
            SELECT
            (SELECT COUNT(*) FROM disc_items WHERE ifnull(_value_price, -1) = -1)+
            (SELECT COUNT(*) FROM movie_items WHERE _only_on_disc_item = 0 AND ifnull(_value_price, -1) = -1)
            """.trimIndent()
        )

        cursor = database.rawQuery2(query2)
        cursor?.let {
            if (it.moveToFirst()) {
                priceCount = it.getInt(0)
            }
            it.close()
        }

        return arrayListOf(
            priceTotal.toString(),
            priceCount.toString()
        )
    }

    /**
     * Same three-query flow as loadPurchasePricesChart, on _value_price and _value_curr. With no
     * valued items, chart.data is never set.
     */
    private fun loadValuesChart(context: Context, chart: PieChart) {
        val queryTotal = RawQuery(
            """
            SELECT SUM(_value_price)
            FROM (
                SELECT _value_price, _value_curr FROM disc_items
                UNION ALL
                SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
            """.trimIndent()
        )

        val database = ItemDatabase

        var priceTotal: Int = 0
        val cursorTotal = database.rawQuery2(queryTotal)
        cursorTotal?.let {
            if (it.moveToFirst()) {
                priceTotal = it.getInt(0)
            }
            it.close()
        }

        val queryCount = RawQuery(
            """
            SELECT COUNT(*)
            FROM (
                SELECT _value_price, _value_curr FROM disc_items
                UNION ALL
                SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
            )
            WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
            """.trimIndent()
        )

        var priceCount = 0
        val cursorCount = database.rawQuery2(queryCount)
        cursorCount?.let {
            if (it.moveToFirst()) {
                priceCount = it.getInt(0)
            }
            it.close()
        }

        // Higher average values are grouped in steps of 10 instead of 5
        if (priceCount > 0) {
            // Example: values summing 600 over 20 items give an average of 30, so the 5-step query
            // below is used.
            val priceAverage = priceTotal / priceCount
            if (priceAverage > 50) {
                // Uses the same bucketing as the purchase price chart: ROUND(value / 10) * 10 with
                // "<5" for bucket 0, grouped per currency, with the ten largest kept.
                val query = RawQuery(
                    """
                    SELECT CASE (ROUND(_value_price / 10) * 10) WHEN 0 THEN '<5'  || ' ' || _value_curr ELSE '≈' || CAST((ROUND(_value_price / 10) * 10) As integer)  || ' ' || _value_curr END, COUNT(*)
                    FROM (
                        SELECT _value_price, _value_curr FROM disc_items
                        UNION ALL
                        SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
                    GROUP BY ROUND(_value_price / 10), _value_curr
                    ORDER BY COUNT(*) DESC LIMIT 10
                    """.trimIndent()
                )

                val entries = queryPieEntries(query)
                chart.data = buildPieData(entries)

                stylePieChart(context, chart)
                chart.invalidate()
            } else {
                val query = RawQuery(
                    """
                    SELECT CASE (ROUND(_value_price / 5) * 5) WHEN 0 THEN '<5'  || ' ' || _value_curr ELSE '≈' || CAST((ROUND(_value_price / 5) * 5) As integer)  || ' ' || _value_curr END, COUNT(*)
                    FROM (
                        SELECT _value_price, _value_curr FROM disc_items
                        UNION ALL
                        SELECT _value_price, _value_curr FROM movie_items WHERE _only_on_disc_item = 0
                    )
                    WHERE IFNULL(_value_price, -1) <> -1 AND _value_curr IS NOT NULL
                    GROUP BY ROUND(_value_price / 5), _value_curr ORDER BY COUNT(*) DESC
                    LIMIT 10
                    """.trimIndent()
                )

                val entries = queryPieEntries(query)
                chart.data = buildPieData(entries)

                stylePieChart(context, chart)
                chart.invalidate()
            }
        }
    }

    /**
     * Yields one point per month that has a watch event with a nonzero date. For that month, each
     * of three subqueries sums the running times of discs, standalone movies and episodes with a
     * before = 0 event between the month's first and last day, and divides its own sum by 60. An
     * episode uses its series' running_time, and the three results are added.
     */
    private fun queryWatchHours(): LineData {
        val lineEntries = ArrayList<Entry>()

        // Because each sum is divided separately, a disc of 90 and a movie of 90 in the same month
        // give 1 + 1 = 2 with integer values, not 3. ROWID IN counts each item once per month,
        // even if it was watched several times. The x value is WE1.date of one event in that
        // month, in ms.
        val query = RawQuery(
            """
                SELECT
                WE1.date,
                (
                (SELECT IFNULL(SUM(running_time), 0) / 60 FROM disc_items WHERE ROWID IN (SELECT disc_item_id FROM watched_events WE2 WHERE before = 0 AND  WE2.date / 1000 <= CAST(strftime('%s', date(WE1.date / 1000 , 'unixepoch','start of month','+1 month','-1 day')) As INTEGER) AND WE2.date / 1000 >= CAST(strftime('%s', date(WE1.date / 1000 , 'unixepoch','start of month')) As INTEGER)))
                +
                (SELECT IFNULL(SUM(running_time), 0) / 60 FROM movie_items WHERE _only_on_disc_item = 0 AND ROWID IN (SELECT movie_item_id FROM watched_events WE2 WHERE before = 0 AND WE2.date / 1000 <= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month','+1 month','-1 day')) As INTEGER) AND WE2.date / 1000 >= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month')) As INTEGER)))
                                +
                (SELECT IFNULL(SUM((SELECT running_time FROM serie_items WHERE ROWID = episode_items.serie_item_id)), 0) / 60 FROM episode_items WHERE ROWID IN (SELECT episode_item_id FROM watched_events WE2 WHERE before = 0 AND WE2.date / 1000 <= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month','+1 month','-1 day')) As INTEGER) AND WE2.date / 1000 >= CAST(strftime('%s', date(WE1.date / 1000, 'unixepoch','start of month')) As INTEGER)))
                ) As intWatchedMinutes
                FROM watched_events WE1 WHERE WE1.date <> 0 GROUP BY date(WE1.date / 1000,'unixepoch','start of month','+1 month','-1 day') ORDER BY date(WE1.date / 1000,'unixepoch','start of month','+1 month','-1 day')
            """.trimIndent()
        )

        val cursor = ItemDatabase.rawQuery2(query)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val date = cursor.getLong(0)
                // Holds the query's total of the three divided sums.
                val minutes = cursor.getInt(1)
                lineEntries.add(
                    Entry(
                        date.toFloat(),
                        minutes.toFloat()
                    )
                )
            }
            cursor.close()
        }

        val lineDataSets = ArrayList<LineDataSet>()
        // This label is what the legend shows, since styleWatchHoursChart keeps the legend.
        val dataSet = LineDataSet(lineEntries, "Monthly Watched Hours")
        dataSet.setColor(ThemeUtils.argbToColor(1f, 0.3647059f, 0.6117647f, 0.9254902f).toInt())
        styleLineDataSet(dataSet)
        lineDataSets.add(dataSet)

        return LineData(lineDataSets)
    }

    /**
     * Same axis setup as styleLineChartAxes, except that xAxis gets DateAxisFormatterAlt. legend is
     * also styled through legend here instead of being disabled.
     */
    private fun styleWatchHoursChart(context: Context, chart: LineChart) {
        chart.description.isEnabled = false
        chart.setTouchEnabled(true)

        chart.xAxis.enableGridDashedLine(3f, 3f, 0f)
        chart.xAxis.setGridColor(Color.argb(127, 204, 204, 204))
        chart.xAxis.setTextColor(Color.GRAY)
        chart.xAxis.setTextSize(12f)
        chart.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        // Behaves like DateAxisFormatter.
        chart.xAxis.setValueFormatter(DateAxisFormatterAlt(chart))
        chart.xAxis.setLabelCount(5, false)

        chart.axisRight.isEnabled = false
        chart.axisLeft.enableGridDashedLine(3f, 3f, 0f)
        chart.axisLeft.setGridColor(Color.argb(127, 204, 204, 204))
        chart.axisLeft.setTextColor(Color.GRAY)
        chart.axisLeft.setTextSize(12f)

        val legend = chart.legend
        if (legend != null) {
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM)
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER)
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL)
            legend.setDrawInside(false)
            legend.setXEntrySpace(7f)
            legend.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            legend.setTextSize(16f)
            legend.setForm(Legend.LegendForm.CIRCLE)
            legend.setWordWrapEnabled(true)
        }
    }

    /**
     * Same order as the disc formats line chart: data first, then styling, then invalidate.
     */
    private fun loadWatchHoursChart(context: Context, chart: LineChart) {
        val lineData = queryWatchHours()
        chart.data = lineData

        styleWatchHoursChart(context, chart)
        chart.invalidate()
    }

    /**
     * The total is read from the FloatRef at each draw, and threshold is a percentage. Example:
     * with a total of 200, a value of 6 is 3 % and gets "", while 7 is 3.5 % and gets "7". A null
     * pieEntry gives the text "null", because Kotlin's toString on a null receiver returns that.
     */
    class PercentLabelFormatter(private val total: Ref.FloatRef,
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
     * Turns x values, which are epoch ms, into labels; DateFormat.format accepts a Number and uses
     * its long value. Month names are always English because of Locale.US, and the time zone is
     * the device default. A new formatter is built for each label.
     */
    class DateAxisFormatter(lineChart: LineChart) : ValueFormatter() {
        private val chart: LineChart

        init {
            chart = lineChart
        }

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // A visible x range above 180 shows month and year; otherwise the label shows month
            // and day.
            val dateFormatter = if (chart.visibleXRange > 180f) {
                SimpleDateFormat("MMM yyyy", Locale.US)
            }
            else {
                SimpleDateFormat("MMM dd", Locale.US)
            }
            return dateFormatter.format(value)
        }
    }

    /**
     * Behaves like PercentLabelFormatter and is used by the disc formats pie.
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
     * Behaves like DateAxisFormatter and is used by the watch hours chart.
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
