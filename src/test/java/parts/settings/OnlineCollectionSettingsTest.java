/*
 * Round-trips the online collection page's settings. UploadCollectionSettingsTask sends a
 * CollectionSettings to the server, then LoadCollectionSettingsTask fetches the stored settings
 * into a new object. Both tasks report through listeners held by WeakReference, so each listener
 * is kept in a local variable that stays reachable until finish returns.
 */
package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import api.response.CollectionSettings;
import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.collection3.LoadCollectionSettingsTask;
import app.collection3.UploadCollectionSettingsTask;
import java.lang.ref.WeakReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import settings.AppSettings;
import settings.SettingKey;
import standin.WebServiceStandIn;

/** The online collection page's settings go to the web service and come back. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCollectionSettingsTest {

    private WebServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        AppSettings.init(RuntimeEnvironment.getApplication());
        server = new WebServiceStandIn();
        AppSettings.instance.getPreferences().edit().putString(SettingKey.ServerUrl.name(), server.start()).commit();
        ApiCall create = new ApiCall(ApiEndpoint.CreateUser);
        create.addParam("username", "anna").addParam("password", "secret");
        create.execute();
        assertTrue(create.getError(), create.isSuccessful());
        AppSettings.instance.saveCredentials("anna", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * get() waits for the background work to end; idling the main looper then runs the task's
     * completion on the main thread, where the listener is called, so the listener has run before
     * the assertions.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadedSettingsAreLoadedBack() throws Exception {
        CollectionSettings settings = new CollectionSettings();
        settings.setEnabled(true);
        settings.setPassword("page-pw");
        settings.setSortBy("nvcTitle");
        settings.setShowCategories(false);
        settings.setEpisodesDisplay("DisplayEpisodesInCollection");
        settings.setOnDiscDisplay("DisplayTVSeries");
        settings.setShowGroups(true);
        settings.getGroups().put("Owned", true);
        // Starts non-null so the assertion can tell a listener that reported null from one that
        // was never called.
        String[] uploadError = {"not finished"};
        // Held in a local so the WeakReference's target is still there when the task reports.
        UploadCollectionSettingsTask.UploadListener uploadListener = new UploadCollectionSettingsTask.UploadListener() {
            @Override public void onUploadStarted() { }
            @Override public void onUploadFinished(String errorMessage) { uploadError[0] = errorMessage; }
        };
        finish(new UploadCollectionSettingsTask(settings, new WeakReference<>(uploadListener)).execute());
        assertNull(uploadError[0]);

        CollectionSettings[] loaded = new CollectionSettings[1];
        LoadCollectionSettingsTask.LoadListener loadListener = new LoadCollectionSettingsTask.LoadListener() {
            @Override public void onLoadStarted() { }
            @Override public void onLoadFinished(CollectionSettings result, String errorMessage) {
                // An assertion failing here throws while the main looper is idled in finish, which
                // fails the test.
                assertNull(errorMessage);
                loaded[0] = result;
            }
        };
        finish(new LoadCollectionSettingsTask(new WeakReference<>(loadListener)).execute());
        assertEquals(Boolean.TRUE, loaded[0].getEnabled());
        assertEquals("page-pw", loaded[0].getPassword());
        assertEquals("nvcTitle", loaded[0].getSortBy());
        // The display values come back lower-cased, so they are compared with lower-case text.
        assertEquals("displayepisodesincollection", loaded[0].getEpisodesDisplay());
        assertEquals("displaytvseries", loaded[0].getOnDiscDisplay());
        assertEquals(Boolean.TRUE, loaded[0].getGroups().get("Owned"));
        // Wished was never uploaded yet loads as false, so the loaded groups hold entries beyond
        // those sent.
        assertEquals(Boolean.FALSE, loaded[0].getGroups().get("Wished"));
    }
}
