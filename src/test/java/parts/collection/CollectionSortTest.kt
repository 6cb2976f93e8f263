package parts.collection

import android.app.Application
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Movie
import app.filter.CollectionFilter
import app.filter.FilterManager
import app.filter.FilterType2
import app.filter.ItemCount
import app.movies.CreditEntry
import app.movies.Disc2
import app.movies.TvSeries
import app.movies.SortOrder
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

/** J40 and J41: the stored sort direction and the current saved filter shape the regular collection. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectionSortTest {

    @Before
    fun openDatabase() = TestDatabase.open("collection")

    @After
    fun closeDatabase() = TestDatabase.close()

    private fun loadIds(): List<String?> {
        ItemDatabase.collectionSettings = null
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ListState.refreshCollections(false, ListState.CollectionKind.REGULAR_COLLECTION)
        val holder = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
        val cursor = holder.getMainCursor()!!
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("id_on_server")) }
    }

    @Test
    fun sortDirectionReordersTheCollection() {
        for ((id, title) in listOf("m1" to "Brazil", "m2" to "Alien", "m3" to "Casablanca")) {
            val movie = Movie(id)
            movie.title = title
            movie.sortTitle = title
            assertNull(movie.saveToDatabase())
        }
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        assertEquals(listOf("m2", "m1", "m3"), loadIds())

        AppSettings.setCollectionSortDirection(SortOrder.DESCENDING)
        assertEquals(listOf("m3", "m1", "m2"), loadIds())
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
        FilterManager.saveFilter(filter)
        FilterManager.setCurrentFilter(filter)
        try {
            assertEquals(listOf("y2"), loadIds())
        } finally {
            FilterManager.resetCurrentFilter()
        }
        assertEquals(listOf("y1", "y2", "y3"), loadIds())
    }

    @Test
    fun personalCriteriaLimitTheCollection() {
        Movie("m1").apply { title = "Alien"; crew.location = "Shelf A"; crew.condition = "Mint"; crew.personalTags = "scifi, classic"; crew.calroLia.add(CreditEntry(1L, "Ann")); assertNull(saveToDatabase()) }
        Movie("m2").apply { title = "Brazil"; crew.location = "Shelf B"; assertNull(saveToDatabase()) }
        Disc2("d1").apply { title = "Dune"; crew.location = "Shelf A"; crew.condition = "Mint"; movies.addAll(listOf("x1", "x2")); assertNull(saveToDatabase()) }
        TvSeries("s1").apply { title = "Fargo"; assertNull(saveToDatabase()) }
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
        fun shown(criteria: CollectionFilter.() -> Unit): List<String?> {
            val filter = CollectionFilter(FilterType2.USER_FILTER).apply { sortKey = "personal" }.apply(criteria)
            FilterManager.saveFilter(filter)
            FilterManager.setCurrentFilter(filter)
            return try { loadIds().sortedBy { it } } finally { FilterManager.resetCurrentFilter() }
        }
        assertEquals(listOf("d1", "m1"), shown { location.items.add("Shelf A"); condition.items.add("Mint") })
        // a TV series holds no condition, so "Not specified" keeps none
        assertEquals(listOf("m2"), shown { condition.setFlag(true) })
        assertEquals(listOf("m1"), shown { watched.add("WatchedByAnn") })
        assertEquals(listOf("d1", "m2"), shown { watched.add("NotWatched") })
        assertEquals(listOf("m1"), shown { tags = "SCI" })
        assertEquals(listOf("d1"), shown { hasConnectedMovie = ItemCount.MULTIPLE })
    }
}
