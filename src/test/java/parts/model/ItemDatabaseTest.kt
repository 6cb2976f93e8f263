/*
 * Robolectric tests against a local "items" database that TestDatabase opens before each test and
 * closes after it. Save, load and most ItemDatabase calls return null on success and an error
 * object otherwise, which is why so many asserts are assertNull. The movie() helper builds a Movie
 * with sortTitle "<title>, sorted", year 1999 and persons whose keyword is "p-" plus their name.
 * The tests cover round trips of each item type, the adding queue, sectioning of the regular
 * collection, person search, deleting a series together with its episodes and updating personal
 * data.
 */
package parts.model

import android.app.Application
import app.collection2.MovieGroup
import app.database.ItemDatabase
import app.database.ListState
import app.movies.ChapterEntry
import app.movies.Disc
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.PersonalData
import app.movies.SearchFilter
import app.movies.MovieCollectionItem
import app.movies.SortOrder
import app.movies.TitleEntry
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The local item database as the sync, collection and person screens use it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemDatabaseTest {

    @Before
    fun openDatabase() = TestDatabase.open("items")

    @After
    fun closeDatabase() = TestDatabase.close()

    private fun movie(id: String, title: String, vararg persons: Pair<String, SearchFilter.PersonRole>): Movie {
        val movie = Movie(id)
        movie.title = title
        movie.sortTitle = "$title, sorted"
        movie.productionYear = 1999
        // Each person's position goes into sortDirection; the first test reads the persons back in
        // that order.
        persons.forEachIndexed { i, (name, role) ->
            movie.cast.persons.add(SearchFilter().apply { keyword = "p-$name"; fullName = name; this.role = role; sortDirection = i })
        }
        return movie
    }

    @Test
    fun movieIsStoredAndReadBackWithPersonsAndPersonalData() {
        val movie = movie("m1", "The Matrix", "Keanu Reeves" to SearchFilter.PersonRole.ACTOR, "Lana Wachowski" to SearchFilter.PersonRole.DIRECTOR)
        movie.crew.collectionNumber = 7
        movie.crew.group = MovieGroup.OWNED_FOR_KEEPS
        movie.crew.location = "Shelf 2"
        movie.crew.categories.add("Sci-fi")
        // null means the movie was stored.
        assertNull(movie.saveToDatabase())

        val loaded = Movie("m1")
        assertNull(loaded.loadFromDatabase())
        assertEquals("The Matrix", loaded.title)
        assertEquals("The Matrix, sorted", loaded.sortTitle)
        assertEquals(1999, loaded.productionYear)
        assertEquals(7, loaded.crew.collectionNumber)
        assertEquals(MovieGroup.OWNED_FOR_KEEPS, loaded.crew.group)
        assertEquals("Shelf 2", loaded.crew.location)
        assertEquals(listOf("Sci-fi"), loaded.crew.categories)
        assertEquals(listOf("Keanu Reeves", "Lana Wachowski"), loaded.cast.persons.map { it.fullName })
        assertEquals(SearchFilter.PersonRole.DIRECTOR, loaded.cast.persons[1].role)
        // These lookups wrap their answer in an object whose value holds the result.
        assertEquals(true, ItemDatabase.checkMovieExists("m1").value)
        assertEquals(ItemType.MOVIE, ItemDatabase.getItemType("m1").value)
    }

    /** A movie's personal path is read back as its personal path, so storing the movie read keeps it. */
    @Test
    fun moviesPersonalPathIsReadBackAndKeptWhenStoredAgain() {
        val movie = movie("m1", "The Matrix")
        movie.crew.personalPath = "/movies/matrix.mkv"
        assertNull(movie.saveToDatabase())
        // Reads the movie back with getMovie and stores it again; the path must survive that
        // second save.
        assertNull(ItemDatabase.getMovie("m1")!!.saveToDatabase())
        assertEquals("/movies/matrix.mkv", ItemDatabase.getMovie("m1")!!.crew.personalPath)
    }

    @Test
    fun savingWithoutServerIdIsRefused() {
        // An empty server id is refused with an error, and nothing is stored under it.
        assertNotNull(Movie("").saveToDatabase())
        assertEquals(false, ItemDatabase.checkMovieExists("").value)
    }

    @Test
    fun addingQueueKeepsItemsInOrderUntilRemoved() {
        val first = movie("q1", "Heat")
        // Int.MIN_VALUE is kept as it stands through the queue, as checked below.
        first.crew.collectionNumber = Int.MIN_VALUE
        first.crew.notes = "gift"
        val second = TvSeries("q2")
        assertNull(ItemDatabase.enqueueItems(listOf(first, second), null, app.movies.Country.UNITED_STATES, app.movies.Language.ENGLISH))

        assertTrue(ItemDatabase.hasItemsToAdd())
        assertEquals(2, ItemDatabase.countItemsToAdd())
        // Ids come back in the order they were queued.
        assertEquals(listOf("q1", "q2"), ItemDatabase.getAddingItemIds())
        assertTrue(ItemDatabase.isItemAddPending("q2"))

        val next = ItemDatabase.getNextAddingItem() as Movie
        assertEquals("q1", next.idOnServer)
        assertEquals("gift", next.crew.notes)
        assertEquals(Int.MIN_VALUE, next.crew.collectionNumber)

        // Removing the head leaves the series as the next item.
        assertNull(ItemDatabase.removeFromAddingQueue("q1"))
        assertEquals(ItemType.TV_SERIES, ItemDatabase.getNextAddingItem()?.itemType)
        // After clearing, the queue reports nothing to add and getNextAddingItem returns null.
        ItemDatabase.clearAddingItems()
        assertFalse(ItemDatabase.hasItemsToAdd())
        assertNull(ItemDatabase.getNextAddingItem())
    }

    @Test
    fun regularCollectionIsSectionedByTitleAndSkipsDiscOnlyMovies() {
        assertNull(movie("c1", "Brazil").saveToDatabase())
        assertNull(movie("c2", "Alien").saveToDatabase())
        assertNull(movie("c3", "9").saveToDatabase())
        val discOnly = movie("c4", "Avatar")
        // A movie marked onlyDiscConnected is left out of the regular collection.
        discOnly.crew.onlyDiscConnected = true
        assertNull(discOnly.saveToDatabase())
        val disc = Disc2("d1")
        disc.sortTitle = "Aliens Box"
        assertNull(disc.saveToDatabase())

        // The kind is added and then refreshed before the collection is loaded; after the load it
        // is no longer in collectionKinds.
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ListState.refreshCollections(false, ListState.CollectionKind.REGULAR_COLLECTION)
        val holder = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!

        // Four rows: the three movies and the disc, with "Avatar" left out.
        assertEquals(4, holder.getMainCursor()!!.count)
        // Positions count the section headers: # 9, A Alien, Aliens Box, B Brazil.
        assertEquals(mapOf(0 to "#", 2 to "A", 5 to "B"), holder.getSectionMap())
        // Position 2 is the "A" header.
        assertTrue(holder.hasSection(2))
        // Position 3 lies in the "A" section, which holds two rows, "Alien" and "Aliens Box".
        assertEquals(2, holder.getSectionCount(3))
        assertEquals("A", holder.getTitleAt(4))
        assertEquals("Alien", holder.getIdAt(1))
        // getItem indexes rows without headers: 0 is "9", 1 "Alien", 2 the disc.
        val disc1 = holder.getItem(2)!!
        assertEquals(ItemType.DISC, disc1.itemType)
        assertEquals("d1", disc1.idOnServer)
        assertFalse(ItemDatabase.collectionKinds.contains(ListState.CollectionKind.REGULAR_COLLECTION))
    }

    @Test
    fun personsSearchFindsEachPersonOnceByRoleAndName() {
        assertNull(movie("s1", "Heat", "Al Pacino" to SearchFilter.PersonRole.ACTOR, "Michael Mann" to SearchFilter.PersonRole.DIRECTOR).saveToDatabase())
        assertNull(movie("s2", "Scarface", "Al Pacino" to SearchFilter.PersonRole.ACTOR, "Brian De Palma" to SearchFilter.PersonRole.DIRECTOR).saveToDatabase())

        // An empty query with ANY role and kind returns each person once, even the actor stored in
        // both movies, sorted by name ascending.
        val all = ItemDatabase.searchPersons("", SearchFilter.PersonRole.ANY, SearchFilter.MediaKind.ANY, SortOrder.ASCENDING)
        assertEquals("", all.second)
        assertEquals(listOf("Al Pacino", "Brian De Palma", "Michael Mann"), all.first.map { it.fullName })

        // Only directors whose names contain "a" are returned, in descending name order, so the
        // actor is left out.
        val directors = ItemDatabase.searchPersons("a", SearchFilter.PersonRole.DIRECTOR, SearchFilter.MediaKind.MOVIE, SortOrder.DESCENDING)
        assertEquals(listOf("Michael Mann", "Brian De Palma"), directors.first.map { it.fullName })
        // The keyword set by the helper is returned with the person.
        assertEquals("p-Michael Mann", directors.first[0].keyword)

        // Only movies are stored, so a search limited to discs finds no one.
        assertTrue(ItemDatabase.searchPersons("Pacino", SearchFilter.PersonRole.ANY, SearchFilter.MediaKind.DISC, SortOrder.ASCENDING).first.isEmpty())
    }

    @Test
    fun deletingASeriesTakesItsEpisodesPersonsAlong() {
        assertNull(TvSeries("s1").saveToDatabase())
        val episode = TvSeriesEpisode("e1").apply { seriesItemId = "s1"; seasonNumber = 1; episodeNumber = 1 }
        episode.cast.persons.add(SearchFilter().apply { keyword = "p-Bryan Cranston"; fullName = "Bryan Cranston"; role = SearchFilter.PersonRole.ACTOR })
        assertNull(episode.saveToDatabase())
        assertEquals(listOf("Bryan Cranston"), ItemDatabase.searchPersons("", SearchFilter.PersonRole.ANY, SearchFilter.MediaKind.ANY, SortOrder.ASCENDING).first.map { it.fullName })

        // Deleting the series also removes its episode and that episode's persons, so the search
        // becomes empty.
        assertNull(ItemDatabase.deleteTvSeries("s1"))
        assertTrue(ItemDatabase.searchPersons("", SearchFilter.PersonRole.ANY, SearchFilter.MediaKind.ANY, SortOrder.ASCENDING).first.isEmpty())
    }

    @Test
    fun personalDataUpdateIsWrittenToTheStoredItem() {
        assertNull(movie("u1", "Ronin").saveToDatabase())
        val fromServer = PersonalData()
        fromServer.personalRating = 8
        fromServer.location = "Box 3"
        fromServer.loan.lentTo = "Sam"
        assertNull(ItemDatabase.updatePersonalData("u1", fromServer))

        val loaded = Movie("u1")
        // Only the personal fields are loaded, which is enough to see the update.
        assertNull(loaded.loadFieldValues(ItemField.personalFields))
        assertEquals(8, loaded.crew.personalRating)
        assertEquals("Box 3", loaded.crew.location)
        assertEquals("Sam", loaded.crew.loan.lentTo)

        // An id with no stored item gives an error rather than adding one.
        assertNotNull(ItemDatabase.updatePersonalData("missing", fromServer))
    }

    @Test
    fun everyItemTypeIsStoredUpdatedAndReadBack() {
        val disc = Disc2("d1")
        disc.barcode = "0012345"
        disc.discTypes.add(DiscType.BLU_RAY)
        disc.regionCodes.add("2")
        disc.physicalDiscs.add(Disc().apply { name = "Disc 1"; discIdSideA.value = "A1"; tracks.add(TitleEntry().apply { title = 1; chapters.add(ChapterEntry(chapter = 1)) }) })
        val series = TvSeries("s1")
        val episode = TvSeriesEpisode("e1").apply { seriesItemId = "s1"; seasonNumber = 1; episodeNumber = 2 }
        val list = TitleListItem("l1").apply { childMovies.add(Movie("m9")) }
        val collection = MovieCollectionItem("c1").apply { title = "Trilogy"; childMovies.add(Movie("m1")) }
        val movie = movie("m1", "Heat").apply { tags.genres.add("Crime") }
        for (item in listOf(disc, series, episode, list, collection, movie)) {
            // The type name is the assert message, so a failure shows which item type failed to
            // save.
            assertNull(item.itemType.name, item.saveToDatabase())
            // The second save takes the update path of the stored row.
            assertNull(item.itemType.name, item.saveToDatabase())
        }

        // Each item is loaded into a fresh object with the same id, so only stored values can show
        // up.
        val disc2 = Disc2("d1").also { assertNull(it.loadFromDatabase()) }
        assertEquals("0012345", disc2.barcode)
        assertEquals(listOf(DiscType.BLU_RAY), disc2.discTypes)
        assertEquals(listOf("2"), disc2.regionCodes)
        assertEquals("A1", disc2.physicalDiscs.single().discIdSideA.value)
        assertEquals(2, TvSeriesEpisode("e1").also { assertNull(it.loadFromDatabase()) }.episodeNumber)
        assertNull(TvSeries("s1").loadFromDatabase())
        assertEquals(listOf("m9"), TitleListItem("l1").also { assertNull(it.loadFromDatabase()) }.childMovies.map { it.idOnServer })
        assertEquals(listOf("m1"), MovieCollectionItem("c1").also { assertNull(it.loadFromDatabase()) }.childMovies.map { it.idOnServer })
        assertEquals(listOf("Crime"), Movie("m1").also { assertNull(it.loadFromDatabase()) }.tags.genres)
        // Looks up the collection that holds movie m1 as a child.
        assertEquals("m1", ItemDatabase.findMovieCollectionItem("m1")?.childMovies?.single()?.idOnServer)
    }
}
