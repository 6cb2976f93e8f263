package parts.collection

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.movies.Movie
import app.movies.TitleListItem
import app.share.ShareHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn

/** J48: sharing a movie collection renders its covers into a PNG and offers it to a share chooser. */
@RunWith(RobolectricTestRunner::class)
class CollectionShareTest {

    private lateinit var server: WebServiceStandIn
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        server = WebServiceStandIn()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.stop()
    }

    @Test
    fun sharingACollectionOffersItsCoverGridAsAnImage() {
        val list = TitleListItem("list-1")
        list.title = "Space films"
        for ((id, title) in listOf("s1" to "Alien", "s2" to "Gravity", "s3" to "Moon")) {
            list.childMovies.add(Movie(id).also { it.title = title })
        }
        val activity = controller.get()
        ShareHelper.loadCollectionList(activity, list)

        var started: Intent? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
            if (started != null) break
            Thread.sleep(50)
        }
        assertNotNull(started)
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("dk.alvelor.mymovies4forandroidfree.fileprovider", image.authority)
        assertTrue(image.path!!.endsWith(".png"))
    }
}
