/*
 * Round-trips model objects through the item database. Each test saves an object, builds a fresh
 * object with the same id, loads it and compares fields. TestDatabase gives every test an empty
 * temporary database in openDatabase and removes it in closeDatabase, so ids such as "s1" or "m1"
 * can repeat across tests. saveToDatabase and loadFromDatabase return null on success, which is
 * why each call is wrapped in assertNull. The loops over several item kinds build the reader
 * through ItemDatabase.createItem from the saved item's id and type, so the matching subclass does
 * the load.
 */
package parts.model

import android.app.Application
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.CreditEntry
import app.movies.Disc2
import app.movies.MediaItem
import app.movies.Movie
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Values that the model writes to the item database come back under the names its readers use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelFaultsTest {

    @Before
    fun openDatabase() = TestDatabase.open("model")

    @After
    fun closeDatabase() = TestDatabase.close()

    @Test
    fun episodeKeepsItsTitleAndSortTitle() {
        // The series row is stored first, so the episode's seriesItemId points at a saved series.
        assertNull(TvSeries("s1").saveToDatabase())
        val episode = TvSeriesEpisode("e1")
        episode.seriesItemId = "s1"
        episode.seasonNumber = 1
        episode.episodeNumber = 1
        // Episodes keep their title in sortTitle and their sort title in originalTitle.
        episode.sortTitle = "The Pilot"
        episode.originalTitle = "Pilot, The"
        assertNull(episode.saveToDatabase())

        val loaded = TvSeriesEpisode("e1")
        assertNull(loaded.loadFromDatabase())
        assertEquals("The Pilot", loaded.sortTitle)
        assertEquals("Pilot, The", loaded.originalTitle)
    }

    @Test
    fun seriesDiscAndListKeepTheirTitleAndSortTitle() {
        for (item in listOf<MediaItem>(TvSeries("s1"), Disc2("d1"), TitleListItem("l1"))) {
            // Like episodes, these keep their title in sortTitle and their sort title in originalTitle.
            item.sortTitle = "The Wire"
            item.originalTitle = "Wire, The"
            assertNull(item.saveToDatabase())

            // createItem picks the subclass from itemType, and the non-null assertion expects a DB
            // item for each of the three kinds.
            val loaded = ItemDatabase.createItem(item.idOnServer, ConnectionType.DB, item.itemType)!!
            assertNull(loaded.loadFromDatabase())
            assertEquals("The Wire", loaded.sortTitle)
            assertEquals("Wire, The", loaded.originalTitle)
        }
    }

    @Test
    fun crewCountAndNoSubtitlesFlagAreStored() {
        val movie = Movie("m1")
        movie.title = "Heat"
        // Zero is the value under test, so a stored zero must load back as 0.
        movie.cast.crewCount = 0
        assertNull(movie.saveToDatabase())
        val disc = Disc2("d1")
        disc.noSubtitlesFlag = true
        assertNull(disc.saveToDatabase())

        val loadedMovie = Movie("m1")
        assertNull(loadedMovie.loadFromDatabase())
        assertEquals(0, loadedMovie.cast.crewCount)
        val loadedDisc = Disc2("d1")
        assertNull(loadedDisc.loadFromDatabase())
        assertTrue(loadedDisc.noSubtitlesFlag)
    }

    @Test
    fun watchedEventsKeepTheirBeforeFlag() {
        for (item in listOf<MediaItem>(Movie("m1"), Disc2("d1"))) {
            item.title = "Heat"
            // One event is added with before set to true.
            item.crew.calroLia.add(CreditEntry(dateTimestamp = 946684800000L, name = "Anna", before = true))
            assertNull(item.saveToDatabase())

            val loaded = ItemDatabase.createItem(item.idOnServer, ConnectionType.DB, item.itemType)!!
            assertNull(loaded.loadFromDatabase())
            // Mapping to the flags checks both that exactly one event came back and that its flag
            // is still true.
            assertEquals(listOf(true), loaded.crew.calroLia.map { it.before })
        }
    }
}
