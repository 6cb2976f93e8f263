package parts.collection

import android.app.Application
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Movie
import app.filter.CollectionFilter
import app.filter.FilterManager
import app.filter.FilterType2
import app.movies.SortOption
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
        assertEquals(listOf("m2", "m1", "m3"), loadIds())

        AppSettings.setCollectionSortDirection(SortOrder.DESCENDING)
        assertEquals(listOf("m3", "m1", "m2"), loadIds())

        AppSettings.setCollectionSortOrder(SortOption.RATING)
        assertEquals(listOf("m1", "m3", "m2"), loadIds())

        AppSettings.setCollectionSortOrder(SortOption.CATEGORY)
        AppSettings.setCollectionSortDirection(SortOrder.ASCENDING)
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
        FilterManager.saveFilter(filter)
        FilterManager.setCurrentFilter(filter)
        try {
            assertEquals(listOf("y2"), loadIds())
        } finally {
            FilterManager.resetCurrentFilter()
        }
        assertEquals(listOf("y1", "y2", "y3"), loadIds())
    }
}
