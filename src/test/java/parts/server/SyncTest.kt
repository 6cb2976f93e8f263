/*
 * Runs the sync engine's jobs through SyncManager against a fresh WebServiceStandIn and a local
 * database in a temporary file. Each job runs asynchronously. await therefore registers a one-shot
 * listener that stores the callback's result and counts down a latch, then starts the job and
 * waits up to 30 seconds before removing the listener. Server state is seeded by calls made as
 * another device of the user would make them. The checks compare the server's stored personal data
 * and SynchronizedDate with the database rows and AppSettings.
 */
package parts.server

import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.favorites.FavoritesSync
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.PersonalData
import app.movies.SourceRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The sync engine's jobs through SyncManager against the stand-in web service and the local database. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private lateinit var server: WebServiceStandIn
    /**
     * Kept so tearDown can remove a listener that is still registered when await fails before its
     * own removeListener.
     */
    private var listener: SyncManager.SyncListener? = null

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        DataFolders.initialize(app)
        // The database is closed first so databaseFile can point at a new file.
        ItemDatabase.close()
        // The temp file is deleted right after creation, so only its unique name is used and
        // ensureOpen creates the database there.
        ItemDatabase.databaseFile = File.createTempFile("items", ".db").also { it.delete() }
        // The test expects null from ensureOpen when the database opens.
        assertNull(ItemDatabase.ensureOpen())
        server = WebServiceStandIn()
        AppSettings.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        // All three catalogue movies share one production year, which the full-sync test expects
        // in the stored row.
        for ((id, title) in listOf("m1" to "Alien", "m2" to "Heat", "m3" to "Ran")) {
            server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title, "ProductionYear" to "1979"), "")
        }
        val create = ApiCall(ApiEndpoint.CreateUser)
        create.addParam("username", "anna").addParam("password", "secret")
        create.execute()
        assertTrue(create.error, create.isSuccessful())
        // Later jobs and calls in each test authenticate with these saved credentials.
        AppSettings.saveCredentials("anna", "secret")
    }

    @After
    fun tearDown() {
        ScreenHost.settle()
        listener?.let { SyncManager.removeListener(it) }
        server.stop()
        ItemDatabase.close()
        // Removes the temp database file made in setUp.
        ItemDatabase.databaseFile?.delete()
    }

    /** Another device of the user adds a movie with the given rating to the online collection. */
    private fun addOnServer(id: String, rating: Int) {
        val personalData = PersonalData()
        personalData.personalRating = rating
        val add = ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended)
        add.addParam("movieid", id)
        // movieid goes as a parameter, and the rating travels in the body as the personal data's
        // XML for that id.
        add.executeWithBody(personalData.toXml(id, ItemType.MOVIE))
        assertTrue(add.error, add.isSuccessful())
    }

    /** Starts a job and waits for the listener's answer to it. */
    private fun <T> await(start: () -> Unit, make: (CountDownLatch, Array<Any?>) -> SyncManager.SyncListener): T {
        val latch = CountDownLatch(1)
        val result = arrayOfNulls<Any>(1)
        listener = make(latch, result).also { SyncManager.addListener(it) }
        start()
        // A missing answer fails the test after 30 seconds rather than hanging it.
        assertTrue("no answer from the sync engine", latch.await(30, TimeUnit.SECONDS))
        // Removed here so listeners do not pile up across several jobs in one test.
        SyncManager.removeListener(listener)
        @Suppress("UNCHECKED_CAST")
        return result[0] as T
    }

    /**
     * Only onSyncFinished is overridden; SyncListener's other callbacks keep their defaults, so
     * answers to other jobs do not release the latch.
     */
    private fun fullSync(): SyncManager.SyncResult = await({ SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED)) }) { latch, out ->
        object : SyncManager.SyncListener {
            override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
                out[0] = result
                latch.countDown()
            }
        }
    }

    /**
     * Uploads what is enqueued in ItemDatabase; the result's reason tells why the job stopped.
     */
    private fun addQueued(): SyncManager.ErrorResult = await({ SyncManager.startAddItems(SyncManager.AddItemsRequest(null)) }) { latch, out ->
        object : SyncManager.SyncListener {
            override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
                out[0] = result
                latch.countDown()
            }
        }
    }

    /**
     * The deleted-title test expects null here once no row holds the id.
     */
    private fun storedMovie(id: String): Movie? = ItemDatabase.getMovieByRowId(ItemDatabase.findItemRowId(ItemType.MOVIE, id))

    @Test
    fun fullSyncBringsTheOnlineCollectionIntoTheDatabase() {
        addOnServer("m1", 7)
        val result = fullSync()
        // The result's message doubles as the failure text.
        assertTrue(result.message, result.isComplete)
        // The rating comes from the user's personal data and the year from the catalogue item, so
        // both must end up merged into the stored movie.
        val movie = storedMovie("m1")!!
        assertEquals(1979, movie.productionYear)
        assertEquals(7, movie.crew.personalRating)
        assertEquals(server.getSynchronizedDate("anna"), AppSettings.getSynchronizedDate())
    }

    @Test
    fun addingQueueIsUploadedUnlessTheCollectionChangedElsewhere() {
        // The local date equals the server's, so the device's copy counts as current and the queue
        // may be uploaded.
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
        val queued = Movie("m2")
        queued.title = "Heat"
        queued.crew.collectionNumber = 2
        // enqueueItems is expected to return null when queuing succeeds.
        assertNull(ItemDatabase.enqueueItems(listOf(queued), null, null, null))
        // The job uploads until the queue is empty, and the server then holds the queued
        // collection number.
        assertEquals(SyncManager.StopReason.QUEUE_IS_EMPTY, addQueued().reason)
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m2")!!.contains("<CollectionNumber>2</CollectionNumber>"))
        assertEquals(2, storedMovie("m2")!!.crew.collectionNumber)

        // another device changes the collection: the stored SynchronizedDate is stale now
        addOnServer("m3", 5)
        assertNull(ItemDatabase.enqueueItems(listOf(Movie("m1")), null, null, null))
        // With the stored date now stale, the queued m1 is not uploaded; the job stops and asks
        // for a full sync first.
        assertEquals(SyncManager.StopReason.SYNCHRONIZATION_REQUIRED, addQueued().reason)
        assertNull(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"))
    }

    @Test
    fun personalDataEditIsPushedToTheServer() {
        addOnServer("m1", 7)
        // The full sync stores m1 locally so the edit has a row to change.
        fullSync()
        val edit = PersonalData()
        edit.personalRating = 9
        val result: SyncManager.PersonalDataResult = await({
            // The field list names which of edit's values apply to the listed title ids; here only
            // the personal rating.
            SyncManager.startPersonalDataSync(SyncManager.PersonalDataRequest(arrayListOf("m1"), edit, arrayListOf(ItemField.PERSONAL_RATING)))
        }) { latch, out ->
            object : SyncManager.SyncListener {
                override fun onPersonalDataResult(result: SyncManager.PersonalDataResult, params: SyncManager.PersonalDataRequest) {
                    out[0] = result
                    latch.countDown()
                }
            }
        }
        assertNull(result.message)
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1")!!.contains("<Rating>9</Rating>"))
        assertEquals(9, storedMovie("m1")!!.crew.personalRating)
    }

    @Test
    fun deletedTitleLeavesServerAndDatabase() {
        addOnServer("m1", 7)
        fullSync()
        // The job is given the title's id; success is expected to remove the title from both the
        // server and the database.
        val request = SyncManager.DownloadRequest()
        request.itemIds.add("m1")
        val result: SyncManager.MessageResult = await({ SyncManager.startDownloadTask(request) }) { latch, out ->
            object : SyncManager.SyncListener {
                override fun onMessage(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {
                    out[0] = result
                    latch.countDown()
                }
            }
        }
        // The text is also the failure message, so a failing job shows its own text.
        assertNull(result.text, result.text)
        assertNull(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"))
        assertNull(storedMovie("m1"))
    }

    /** Mobile data allowed: an LTE connection counts as usable, as a UMTS one does. */
    @Test
    fun allowedMobileDataOnLteIsUsable() {
        val app = RuntimeEnvironment.getApplication()
        // The shadowed active network is a connected mobile one of subtype LTE.
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true, android.net.NetworkInfo.State.CONNECTED))
        // The second argument passes mobile data as allowed.
        assertTrue(SyncManager.isWifiOrAllowedMobile(app, true))
    }

    @Test
    fun favoritesSavedByAnotherClientReplaceTheLocalLists() {
        val post = ApiCall(ApiEndpoint.PostSetPreference)
        // The favourites are posted as the preference of kind CrossPlatformFavoritesV1, the way
        // another client saves them.
        post.addParam("type", SourceRecord.SyncKind.CrossPlatformFavoritesV1.name)
        post.executeWithBody("<Data><Favorites><FavoriteListing><Name>Best</Name><DataChanged/><FavoriteItems>" +
            "<Favorite>m1</Favorite><Favorite>m3</Favorite></FavoriteItems></FavoriteListing></Favorites></Data>")
        assertTrue(post.error, post.isSuccessful())
        // Pulls the favourites; afterwards the database holds exactly the one posted list.
        FavoritesSync.syncFavorites(false)
        val lists = ItemDatabase.getFavoriteLists()
        assertEquals("Best", lists.single().name)
        // The favourites keep the order of the posted XML.
        assertEquals(listOf("m1", "m3"), lists.single().favorites.map { it.text })
    }
}
