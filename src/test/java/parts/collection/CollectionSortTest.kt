package parts.collection

import android.app.Application
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Country
import app.movies.Disc2
import app.movies.Movie
import app.movies.Studio
import app.movies.TvSeries
import app.filter.CollectionFilter
import app.filter.FilterManager
import app.filter.FilterType2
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
    fun childTableCriteriaLimitTheCollection() {
        ItemDatabase.instance.addGenres(listOf("Drama", "Horror"))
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
        assertEquals(listOf("d2", "m1", "d1", "m2", "s1"), loadIds())
    }
}
