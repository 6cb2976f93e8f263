package parts.discover

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Looper
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.Language
import app.movies.MediaItem
import app.movies.Movie
import app.movies.SearchFilter
import app.movies.TitleListItem
import app.person.PersonLoadTask
import app.search.SearchTask
import app.sync3.ListUploadTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/** Person details, list search and list upload, against the stand-in web service. */
@RunWith(RobolectricTestRunner::class)
class DiscoverServerTest {

    private lateinit var server: WebServiceStandIn
    /**
     * Runs each task's background work on the calling thread, so executeOnExecutor has finished
     * that work when it returns. Results posted to the main looper still wait for idle().
     */
    private val direct = Executor { it.run() }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppSettings.init(app)
        server = WebServiceStandIn()
        AppSettings.getPreferences().edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        val create = ApiCall(ApiEndpoint.CreateUser)
        create.addParam("username", "anna").addParam("password", "secret")
        create.execute()
        AppSettings.saveCredentials("anna", "secret")
        // Any database left open by an earlier test is closed first. The temporary file is deleted
        // straight away, so only its unique name is used and the database opens at a path where no
        // file exists yet.
        ItemDatabase.close()
        ItemDatabase.databaseFile = File.createTempFile("discover", ".db").also { it.delete() }
        ItemDatabase.ensureOpen()
    }

    @After
    fun tearDown() {
        server.stop()
        ItemDatabase.close()
        // databaseFile may be null, so the delete is skipped in that case.
        ItemDatabase.databaseFile?.delete()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the search's error message and the found titles, with a null title turned into "".
     * found!! throws if the callback did not fire by the time the looper is idle.
     */
    private fun searchLists(query: String): Pair<String?, List<String>> {
        var found: Pair<String?, List<String>>? = null
        val callback = object : SearchTask.Callback {
            override fun onSearchFinished(errorMessage: String?, result: ArrayList<TitleListItem>) {
                found = Pair(errorMessage, result.map { it.title ?: "" })
            }
        }
        // The callback stays strongly reachable through the local variable until this method
        // returns, so the weak reference does not lose it before idle() delivers the result.
        SearchTask(WeakReference(callback), query).executeOnExecutor(direct)
        idle()
        return found!!
    }

    @Test
    fun listSearchFindsPublicListsByTitle() {
        // Only the first title contains "western", so the expected result is no error and exactly
        // one title.
        server.addCatalogueItem(WebServiceStandIn.LIST, "l1", mapOf("Title" to "Best westerns"), "")
        server.addCatalogueItem(WebServiceStandIn.LIST, "l2", mapOf("Title" to "Space operas"), "")

        assertEquals(Pair(null, listOf("Best westerns")), searchLists("western"))
    }

    @Test
    fun uploadedListIsContributedToTheCatalogue() {
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        val list = TitleListItem("c0ffee00-0000-0000-0000-000000000001")
        list.sortTitle = "Rainy sunday films"
        list.status = Language.ENGLISH
        list.childMovies.add(Movie("m1"))
        // A non-null start value lets assertNull tell a reported success (null error) apart from a
        // callback that never ran.
        var uploaded: String? = "not reported"
        val listener = object : ListUploadTask.UploadListener {
            override fun onListSynchronized(error: String?, list: TitleListItem) {
                uploaded = error
            }
        }
        ListUploadTask(WeakReference(listener), list).executeOnExecutor(direct)
        idle()

        assertNull(uploaded)
        // The lower-case query is expected to find the capitalised title, so the search should
        // ignore case.
        assertEquals(listOf("Rainy sunday films"), searchLists("rainy").second)
    }

    @Test
    fun personDetailsBringThePersonAndTheCatalogueMovies() {
        server.addCatalogueItem(WebServiceStandIn.PERSON, "p1", mapOf("FullName" to "Ann Lee"), "")
        // Only m1 carries a Person element pointing at p1. The loaded movies should therefore hold
        // m1's title and not m2's.
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Harbour lights"), "<Person ID=\"p1\" FullName=\"Ann Lee\"/>")
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Other film"), "")
        var loaded: Triple<String?, List<String?>, String?>? = null
        val listener = object : PersonLoadTask.PersonLoadListener {
            override fun onPersonLoaded(person: SearchFilter?, photo: Bitmap?, credits: ArrayList<Any>, movies: ArrayList<Any>, errorMessage: String?) {
                // The cast throws ClassCastException if any returned movie is not a MediaItem.
                loaded = Triple(person?.fullName, movies.map { (it as MediaItem).title }, errorMessage)
            }
        }
        PersonLoadTask("p1", "Ann Lee", listener).executeOnExecutor(direct)
        idle()

        assertEquals(Triple("Ann Lee", listOf<String?>("Harbour lights"), null), loaded)
    }
}
