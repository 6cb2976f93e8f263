package parts.collection

import android.content.Intent
import android.net.Uri
import app.movies.Movie
import app.movies.TitleListItem
import app.share.ShareHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parts.discover.ScreenHost

/** Sharing a movie collection renders its covers into a PNG and offers it to a share chooser. */
@RunWith(RobolectricTestRunner::class)
class CollectionShareTest {

    private lateinit var host: ScreenHost

    @Before
    fun setUp() {
        host = ScreenHost().start("ann")
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun sharingACollectionOffersItsCoverGridAsAnImage() {
        val list = TitleListItem("list-1")
        list.title = "Space films"
        for ((id, title) in listOf("s1" to "Alien", "s2" to "Gravity", "s3" to "Moon")) {
            list.childMovies.add(Movie(id).also { it.title = title })
        }
        ShareHelper.loadCollectionList(host.activity, list)

        var started: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns from its queue, so the
        // intent is captured inside the poll; calling it a second time would not give the same
        // intent back.
        host.waitFor { shadowOf(host.activity).nextStartedActivity?.also { started = it } != null }
        val chooser = started!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent as its EXTRA_INTENT extra, so the assertions
        // that follow look at that intent, not the chooser.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("dk.alvelor.mymovies4forandroidfree.fileprovider", image.authority)
        // Checks only the authority and the file extension, not the image's bytes.
        assertTrue(image.path!!.endsWith(".png"))
    }
}
