/*
 * Saves a few items of each kind into a fresh test database and reloads the regular collection
 * after each change to sort settings or filters. Order and membership are read from the main
 * cursor's id_on_server column. Sort direction and sort option come from AppSettings. Filters go
 * through FilterManager as the current filter, and every test clears the current filter in a
 * finally block so later loads and tests see the whole collection. Expected lists are in the order
 * the active sort gives, or sorted by id where a test sorts them itself.
 */
package parts.collection

import android.app.Application
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Country
import app.movies.Disc2
import app.movies.DiscType
import app.movies.Movie
import app.movies.Studio
import app.movies.VideoFormat
import app.filter.CollectionFilter
import app.filter.FilterField
import app.filter.FilterManager
import app.filter.FilterType2
import app.filter.ItemCount
import app.filter.Resolution
import app.movies.CreditEntry
import app.movies.SortOption
import app.movies.SortOrder
import app.movies.TvSeries
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import parts.model.TestDatabase
import settings.AppSettings

/** The stored sort direction and the current saved filter shape the regular collection. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectionSortTest {

    @Before
    fun openDatabase() = TestDatabase.open("collection")

    @After
    fun closeDatabase() = TestDatabase.close()

    /**
     * Reloads the regular collection from scratch and returns its ids in cursor order. This is how
     * every test observes the effect of settings and filters.
     */
    private fun loadIds(): List<String?> {
        // Drops the cached collection settings so the next getCollectionSettings call builds a new
        // object. Without this, a load could reuse state from the previous call.
        ItemDatabase.collectionSettings = null
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ListState.refreshCollections(false, ListState.CollectionKind.REGULAR_COLLECTION)
        val holder = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
        val cursor = holder.getMainCursor()!!
        // Moves to each row by position instead of iterating with moveToNext, so the cursor's
        // starting position does not matter. A null id would appear as a null entry in the list.
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("id_on_server")) }
    }

    @Test
    fun sortDirectionReordersTheCollection() {
        // Title and rating per id: m1 is Brazil with 8.5, m2 is Alien with 6.3, and m3 is
        // Casablanca with 7.9.
        for ((id, title, rating) in listOf(Triple("m1", "Brazil", 8.5), Triple("m2", "Alien", 6.3), Triple("m3", "Casablanca", 7.9))) {
            val movie = Movie(id)
            movie.title = title
            movie.sortTitle = title
            movie.price = rating
            // categories, a child table, in the order Casablanca, Alien, Brazil
            movie.crew.categories.add(mapOf("m1" to "Zany", "m2" to "Horror", "m3" to "Classics").getValue(id))
            assertNull(movie.saveToDatabase())
        }
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        // Ascending by title gives Alien, Brazil, Casablanca, which is m2, m1, m3.
        assertEquals(listOf("m2", "m1", "m3"), loadIds())

        AppSettings.setCollectionSortDirection(SortOrder.DESCENDING)
        // Descending by title gives Casablanca, Brazil, Alien.
        assertEquals(listOf("m3", "m1", "m2"), loadIds())

        AppSettings.setCollectionSortOrder(SortOption.RATING)
        // The direction is still descending, so by rating 8.5, 7.9, 6.3 gives m1, m3, m2.
        assertEquals(listOf("m1", "m3", "m2"), loadIds())

        AppSettings.setCollectionSortOrder(SortOption.CATEGORY)
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        // Ascending by category gives Classics (m3), Horror (m2), Zany (m1).
        assertEquals(listOf("m3", "m2", "m1"), loadIds())
    }

    @Test
    fun savedFilterLimitsTheCollection() {
        for ((id, year) in listOf("y1" to 1985, "y2" to 1995, "y3" to 2005)) {
            val movie = Movie(id)
            movie.title = "Title $year"
            movie.sortTitle = movie.title
            movie.productionYear = year
            assertNull(movie.saveToDatabase())
        }
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        val filter = CollectionFilter(FilterType2.USER_FILTER)
        filter.sortKey = "nineties"
        filter.year.min = 1990
        filter.year.max = 1999
        // The filter is saved before it is made current.
        FilterManager.saveFilter(filter)
        FilterManager.setCurrentFilter(filter)
        try {
            // Only 1995 lies within 1990 to 1999. The finally block resets the current filter even
            // if this assertion fails.
            assertEquals(listOf("y2"), loadIds())
        } finally {
            FilterManager.resetCurrentFilter()
        }
        // With no current filter, all three return in title order.
        assertEquals(listOf("y1", "y2", "y3"), loadIds())
    }

    @Test
    fun rangeCriteriaLimitTheCollection() {
        // r1 and r3 added in the afternoon and the morning of March 10, 2024, r2 on March 12; r3 with its own running time alone; a series with none of these
        val day = java.util.GregorianCalendar(2024, 2, 10).timeInMillis
        // Each row is a heterogeneous list, so its elements are List<Any> and are cast back on the
        // following lines.
        for ((id, rating, added, minutes) in listOf(listOf("r1", 8, day + 15 * 3600000L, 117), listOf("r2", 4, day + 50 * 3600000L, -1), listOf("r3", -1, day + 9 * 3600000L, -1))) {
            val movie = Movie(id as String)
            movie.title = id
            movie.sortTitle = id
            movie.crew.personalRating = rating as Int
            movie.crew.addedDate = added as Long
            movie.position = minutes as Int
            // Only r3 gets its own running time. r1 keeps 117 through position, and r2 and r3 have
            // -1 there.
            if (id == "r3") movie.crew.personalRunningTime = 102
            assertNull(movie.saveToDatabase())
        }
        val series = TvSeries("r4")
        series.title = "r4"
        series.sortTitle = "r4"
        assertNull(series.saveToDatabase())
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        val filter = CollectionFilter(FilterType2.QUICK_FILTER)
        FilterManager.setCurrentFilter(filter)
        // Sets one field's values on the shared quick filter, then reloads. Earlier criteria stay
        // on the filter until their own reset, so some checks combine two fields.
        val limited = { field: FilterField, values: List<Any>, notSpecified: Boolean -> filter.setValues(field, ArrayList(values), false, notSpecified); loadIds() }
        try {
            // Ratings 8, 4 and -1: only 8 lies within 6 to 10.
            assertEquals(listOf("r1"), limited(FilterField.PERSONAL_RATING, listOf(6, 10), false))
            // With no values and the not-specified flag, r3 (rating -1) and the series r4 are
            // kept.
            assertEquals(listOf("r3", "r4"), limited(FilterField.PERSONAL_RATING, listOf(), true))
            filter.personalRating.reset()
            // the day picked as both start and end date takes in the whole day
            assertEquals(listOf("r1", "r3"), limited(FilterField.ADDED_DATE, listOf(java.util.Date(day), java.util.Date(day)), false))
            // The added-date range is still set, which leaves r1 and r3. Of those, r1's 117
            // minutes falls outside 100 to 110, while r3's own 102 falls inside.
            assertEquals(listOf("r3"), limited(FilterField.RUNNING_TIME, listOf(100, 110), false))
            filter.addedDate.reset()
            // Here r2 has neither a position value nor its own running time, and r4 is a series.
            // r1 has 117 and r3 has its own 102, so both drop out.
            assertEquals(listOf("r2", "r4"), limited(FilterField.RUNNING_TIME, listOf(), true))
            filter.runningTime.reset()
            // a series has no purchase date: not even an unspecified one
            assertEquals(listOf("r1", "r2", "r3"), limited(FilterField.PURCHASE_DATE, listOf(), true))
        } finally {
            FilterManager.resetCurrentFilter()
        }
    }

    @Test
    fun discCriteriaLimitTheCollection() {
        // Region and disc type are added only for non-empty region strings, so d3 has neither.
        for ((id, title, format, region) in listOf(listOf("d1", "Alpha", "1080p", "B"), listOf("d2", "Beta", "480i", "2"), listOf("d3", "Gamma", "1080p", ""))) {
            val disc = Disc2(id)
            disc.title = title
            disc.sortTitle = title
            disc.videoStandard = VideoFormat.fromLabel(format)
            if (region.isNotEmpty()) disc.regionCodes.add(region)
            if (region.isNotEmpty()) disc.discTypes.add(DiscType.BLU_RAY)
            assertNull(disc.saveToDatabase())
        }
        val movie = Movie("m1")
        movie.title = "Delta"
        movie.sortTitle = movie.title
        assertNull(movie.saveToDatabase())
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        val filter = CollectionFilter(FilterType2.QUICK_FILTER)
        FilterManager.setCurrentFilter(filter)
        try {
            // a disc's own column; the movie, without a video format, is not kept
            filter.videoFormat.items.add(Resolution._1080p)
            // d1 and d3 are 1080p. d2 is 480i and drops out.
            assertEquals(listOf("d1", "d3"), loadIds())
            // and a child table's row, together
            filter.regionCode.items.add("B")
            // Region B together with 1080p leaves only d1.
            assertEquals(listOf("d1"), loadIds())
            // Not specified: no row there
            filter.videoFormat.reset()
            filter.regionCode.reset()
            filter.regionCode.setFlag(true)
            // Once both criteria are reset and the not-specified flag is set, d3 is the only one
            // without a region code. The movie m1 is not kept either.
            assertEquals(listOf("d3"), loadIds())
            // a type not specified: the disc without a format, the movie without its own type
            filter.regionCode.reset()
            filter.itemTypes.add("")
            // Delta sorts before Gamma in ascending title order, so m1 comes before d3.
            assertEquals(listOf("m1", "d3"), loadIds())
        } finally {
            FilterManager.resetCurrentFilter()
        }
    }

    @Test
    fun personalCriteriaLimitTheCollection() {
        Movie("m1").apply { title = "Alien"; crew.location = "Shelf A"; crew.condition = "Mint"; crew.personalTags = "scifi, classic"; crew.calroLia.add(CreditEntry(1L, "Ann")); assertNull(saveToDatabase()) }
        Movie("m2").apply { title = "Brazil"; crew.location = "Shelf B"; assertNull(saveToDatabase()) }
        Disc2("d1").apply { title = "Dune"; crew.location = "Shelf A"; crew.condition = "Mint"; movies.addAll(listOf("x1", "x2")); assertNull(saveToDatabase()) }
        TvSeries("s1").apply { title = "Fargo"; assertNull(saveToDatabase()) }
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        // Each call applies the criteria to a new saved user filter, loads, and always resets the
        // current filter. Ids are sorted so the result does not depend on title order.
        fun shown(criteria: CollectionFilter.() -> Unit): List<String?> {
            val filter = CollectionFilter(FilterType2.USER_FILTER).apply { sortKey = "personal" }.apply(criteria)
            FilterManager.saveFilter(filter)
            FilterManager.setCurrentFilter(filter)
            return try { loadIds().sortedBy { it } } finally { FilterManager.resetCurrentFilter() }
        }
        // Only m1 and d1 share Shelf A and Mint.
        assertEquals(listOf("d1", "m1"), shown { location.items.add("Shelf A"); condition.items.add("Mint") })
        // a TV series holds no condition, so "Not specified" keeps none
        assertEquals(listOf("m2"), shown { condition.setFlag(true) })
        // Only m1 has a credit entry for Ann.
        assertEquals(listOf("m1"), shown { watched.add("WatchedByAnn") })
        // The series s1 is not kept by NotWatched, though m1 is the only watched item.
        assertEquals(listOf("d1", "m2"), shown { watched.add("NotWatched") })
        // The tag text "SCI" matches m1's "scifi" despite the different case.
        assertEquals(listOf("m1"), shown { tags = "SCI" })
        // d1 has two connected movies, x1 and x2. The others have none.
        assertEquals(listOf("d1"), shown { hasConnectedMovie = ItemCount.MULTIPLE })
    }

    @Test
    fun childTableCriteriaLimitTheCollection() {
        val festen = Disc2("d1")
        festen.releaseCountry = Country.DENMARK
        festen.tags.genres.add("Drama")
        festen.studios.add(Studio(0, "Nimbus"))
        val alien = Disc2("d2")
        alien.releaseCountry = Country.UNITED_STATES
        alien.tags.genres.add("Horror")
        val brazil = Movie("m1")
        brazil.country = Country.UNITED_KINGDOM
        brazil.crew.personalAudioFormat = "DTS"
        val heat = Movie("m2")
        heat.country = Country.UNITED_STATES
        val peaks = TvSeries("s1")
        peaks.originalCountry = Country.UNITED_STATES
        peaks.tags.genres.add("Drama")
        for ((item, title) in listOf(festen to "Festen", alien to "Alien", brazil to "Brazil", heat to "Heat", peaks to "Twin Peaks")) {
            item.title = title
            item.sortTitle = title
            assertNull(item.saveToDatabase())
        }
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        // Each use builds a new quick filter, so criteria do not carry over between checks. The
        // countries check returns Alien, Heat, Twin Peaks in title order. The audio check returns
        // Alien, Festen, Heat, because Brazil has DTS as its own audio format.
        val filtered = { set: (CollectionFilter) -> Unit ->
            val filter = CollectionFilter(FilterType2.QUICK_FILTER)
            set(filter)
            FilterManager.setCurrentFilter(filter)
            try { loadIds() } finally { FilterManager.resetCurrentFilter() }
        }
        // two together: the series holds Drama but no studio, as no series does
        assertEquals(listOf("d1"), filtered { it.genre.items.add("Drama"); it.studio.items.add("Nimbus") })
        // a disc's release country, a movie's and a series' country
        assertEquals(listOf("d2", "m2", "s1"), filtered { it.countries.add(Country.UNITED_STATES.displayName) })
        // the discs without audio tracks and the movie without its own audio format
        assertEquals(listOf("d2", "d1", "m2"), filtered { it.audioFormat.setFlag(true) })
        // With no filter current, all five return in title order: Alien, Brazil, Festen, Heat,
        // Twin Peaks.
        assertEquals(listOf("d2", "m1", "d1", "m2", "s1"), loadIds())
    }
}
