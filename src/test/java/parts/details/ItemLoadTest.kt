package parts.details

import android.app.Application
import android.os.Looper
import app.database.ItemDatabase
import app.itemdetails2.MovieLoadTask
import app.movies.Country
import app.movies.Language
import app.movies.Movie
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.io.File
import java.lang.ref.WeakReference

/** An item stored in ItemDatabase is loaded for editing; its cast is refreshed from the server first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemLoadTest {

    private lateinit var server: WebServiceStandIn

    @Before
    fun setUp() {
        // AppSettings must be initialised before AppSettings.instance is read on the next lines.
        AppSettings.init(RuntimeEnvironment.getApplication())
        server = WebServiceStandIn()
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        // The database is closed before its file is swapped, so ensureOpen opens the new path
        // rather than keeping the old handle.
        ItemDatabase.close()
        // The temp file is deleted at once, leaving only an unused unique path for the database to
        // be created at.
        ItemDatabase.databaseFile = File.createTempFile("items", ".db").also { it.delete() }
        // ensureOpen returns null when it succeeds.
        assertNull(ItemDatabase.ensureOpen())
    }

    @After
    fun tearDown() {
        server.stop()
        ItemDatabase.close()
        ItemDatabase.databaseFile?.delete()
    }

    @Test
    fun storedMovieWhoseCastRefreshIsRefusedReportsTheServersErrorAndNoMovie() {
        val movie = Movie("m1")
        movie.title = "The Matrix"
        movie.sortTitle = "The Matrix"
        // saveToDatabase returns null on success.
        assertNull(movie.saveToDatabase())

        var error: String? = null
        // Starts as a non-null placeholder so that the null asserted at the end proves the
        // listener really delivered null.
        var loaded: Movie? = Movie("not delivered")
        val listener = object : MovieLoadTask.MovieLoadListener {
            override fun onMovieLoaded(errorMessage: String?, movie: Movie?) {
                error = errorMessage
                loaded = movie
            }
        }
        // Runnable::run as the executor runs the task's work on the test thread straight away.
        MovieLoadTask("m1", Country.AUSTRALIA, Language.ENGLISH, WeakReference(listener)).executeOnExecutor(Runnable::run)
        // Draining the main looper runs whatever the task posted there, so the listener has been
        // called before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        // No account is logged in, so the stand-in refuses LoadMoviePersons.
        assertEquals("Invalid user name or password.", error)
        assertNull(loaded)
    }
}
