/*
 * Checks the statistics charts built from the local database. Before each test, an empty database
 * is opened in a new temporary file, and it is closed and deleted after. Each test inserts rows
 * with raw SQL and then runs a StatisticType's chart configuration on a fresh chart. The entries
 * are read back from the chart's data sets. Some tests instead call a subtitle provider or the
 * percent label formatter directly.
 */
package parts.discover

import android.app.Application
import app.database.ItemDatabase
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import settings.AppSettings
import statistics.StatisticsCharts
import statistics.StatisticsCharts.StatisticType
import java.io.File
import kotlin.jvm.internal.Ref

/** The statistics charts as StatisticsFragment's chart dialog builds them from the local database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatisticsChartsTest {

    /**
     * A getter, so the application is looked up anew on each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun openDatabase() {
        AppSettings.init(context)
        ItemDatabase.close()
        ItemDatabase.databaseFile = File.createTempFile("stats", ".db").also { it.delete() }
        ItemDatabase.ensureOpen()
    }

    @After
    fun closeDatabase() {
        ItemDatabase.close()
        ItemDatabase.databaseFile?.delete()
    }

    /**
     * The varargs reach execSQL as an array that binds the ? placeholders in order. With no
     * placeholders the array is empty.
     */
    private fun sql(statement: String, vararg args: Any?) = ItemDatabase.database!!.execSQL(statement, args)

    /**
     * The !! throws if the type has no pie configuration. Entries are returned in the order the
     * data set holds them.
     */
    private fun pie(type: StatisticType): List<PieEntry> {
        val chart = PieChart(context, null)
        type.pieChartConfiguration!!(context, chart)
        val set = (chart.data as PieData).dataSet
        return (0 until set.entryCount).map { set.getEntryForIndex(it) }
    }

    /** The Disc formats chart opens (its types were ordered by a sort column the table lacked) and counts each disc by its type. */
    @Test
    fun discFormatsPieCountsEachDiscByItsType() {
        sql("INSERT INTO disc_items (disc_item_type_id) VALUES (?)", app.movies.DiscType.BLU_RAY.id)
        val entries = pie(StatisticType.DiscFormats)
        // Other disc types may appear with a value of 0, so only the non-zero slices are compared:
        // the single Blu-ray gives one slice of 1.
        assertEquals(listOf(1f), entries.map { it.value }.filter { it > 0 })
    }

    @Test
    fun categoriesChartCountsEachCategoryBiggestFirstAndMarksSmallSlices() {
        // This gives 40 Drama, 20 Comedy and 1 Horror, 61 in all. Slices are expected biggest
        // first, and only the one-row Horror slice has its count appended to the label.
        repeat(40) { sql("INSERT INTO categories (disc_item_id, name) VALUES (?, 'Drama')", it) }
        repeat(20) { sql("INSERT INTO categories (disc_item_id, name) VALUES (?, 'Comedy')", it) }
        sql("INSERT INTO categories (disc_item_id, name) VALUES (1, 'Horror')")

        val entries = pie(StatisticType.Categories)

        assertEquals(listOf("Drama", "Comedy", "Horror (1)"), entries.map { it.label })
        assertEquals(listOf(40f, 20f, 1f), entries.map { it.value })
    }

    @Test
    fun purchasePricesSubtitleSumsPerCurrencyAndCountsPricedItems() {
        // The expected EUR sum is 100 + 20 = 120. For USD, only the 35 counts, because the 99 row
        // has _only_on_disc_item set to 1. The -1 price is left out too, which leaves three priced
        // items: a, b and c.
        sql("INSERT INTO disc_items (id_on_server, _purchase_price, _purchase_curr) VALUES ('a', 100, 'EUR')")
        sql("INSERT INTO disc_items (id_on_server, _purchase_price, _purchase_curr) VALUES ('b', 20, 'EUR')")
        sql("INSERT INTO movie_items (id_on_server, _purchase_price, _purchase_curr, _only_on_disc_item) VALUES ('c', 35, 'USD', 0)")
        sql("INSERT INTO movie_items (id_on_server, _purchase_price, _purchase_curr, _only_on_disc_item) VALUES ('d', 99, 'USD', 1)")
        sql("INSERT INTO disc_items (id_on_server, _purchase_price, _purchase_curr) VALUES ('e', -1, 'EUR')")

        assertEquals(arrayListOf("120 EUR+35 USD", "3"), StatisticType.PurchasePrices.topSubtitleProvider!!())
    }

    @Test
    fun discFormatLinesAreRunningTotalsPerMonth() {
        // OR IGNORE keeps this working if the table already holds a DVD type. The type's ROWID is
        // then read back for the inserts.
        sql("INSERT OR IGNORE INTO disc_item_types (name) VALUES ('DVD')")
        val dvd = ItemDatabase.database!!.compileStatement("SELECT ROWID FROM disc_item_types WHERE name = 'DVD'").simpleQueryForLong()
        // Two DVDs bought in January 2020, one in March 2020 (milliseconds, as the app stores dates).
        sql("INSERT INTO disc_items (id_on_server, disc_item_type_id, _purchase_date) VALUES ('a', ?, 1579046400000)", dvd)
        sql("INSERT INTO disc_items (id_on_server, disc_item_type_id, _purchase_date) VALUES ('b', ?, 1579132800000)", dvd)
        sql("INSERT INTO disc_items (id_on_server, disc_item_type_id, _purchase_date) VALUES ('c', ?, 1584230400000)", dvd)
        val chart = LineChart(context, null)
        StatisticType.DiscFormats.lineChartConfiguration!!(context, chart)

        val dvdLine = (chart.data as LineData).dataSets.first { it.label == "DVD" }
        // The running total is 2 after the first month and 3 after the later one. Only two points
        // are expected, so a month with no purchases adds no entry.
        assertEquals(listOf(2f, 3f), (0 until dvdLine.entryCount).map { dvdLine.getEntryForIndex(it).y })
    }

    @Test
    fun pieLabelsAtOrBelowTheThresholdShareAreHidden() {
        // With a total of 200 and a threshold of 3, a value of 6 is a 3% share and its label is
        // hidden. A value of 7 is 3.5%, so it shows as "7".
        val total = Ref.FloatRef().also { it.element = 200f }
        val formatter = StatisticsCharts.PercentLabelFormatter(total, 3)
        assertEquals("", formatter.getPieLabel(6f, PieEntry(6f, "x")))
        assertEquals("7", formatter.getPieLabel(7f, PieEntry(7f, "x")))
    }
}
