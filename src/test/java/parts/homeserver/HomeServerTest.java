/*
 * Drives MainActivity's home-server connection screen against a loopback server with a given
 * version and product name, then returns the address the app stored as the local host. connect
 * polls the main looper in 100 ms steps for up to 50 rounds. It stops early once the activity
 * finishes, the back stack empties or an address is stored, then idles once more after a 300 ms
 * pause.
 */
package parts.homeserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import app.ui.NavigationHelper.Screen;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import settings.AppSettings;
import standin.LanHostStandIn;

/** Connecting to the home server through its screen stores the address the server answered on. */
@RunWith(RobolectricTestRunner.class)
public class HomeServerTest {

    /**
     * Kept in a field so tearDown stops the last server even when an assertion fails.
     */
    private LanHostStandIn server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private String connect(String version, String product) throws Exception {
        server = new LanHostStandIn(version, product);
        String address = server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSettings.instance.saveCredentials("anna", "pw");
        activity.openFragment(Screen.WHS_CONNECTION);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.local_host_name)).setText(address);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        SharedPreferences preferences = AppSettings.instance.getPreferences();
        // the connection check, then the look for remote bridges, run on worker threads
        for (int i = 0; i < 50 && !activity.isFinishing() && activity.getSupportFragmentManager().getBackStackEntryCount() > 0
                && preferences.getString("whs_local_host", "").isEmpty(); i++) {
            // Sleeping lets the worker threads run, and idling then delivers what they posted to
            // the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pause gives any worker still running after the loop ends time to post to the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return preferences.getString("whs_local_host", "");
    }

    @Test
    public void serverThatAnswersOnTheLocalAddressIsStored() throws Exception {
        String address = connect("2.2.0.0", "My Movies for Windows");
        assertEquals(server.getAddress(), address);
    }

    @Test
    public void tooOldOrForeignServerIsNotStored() throws Exception {
        assertEquals("", connect("2.1.0.9", "My Movies for Windows"));
        // Called by hand so the first server stops before the second starts; @After then stops the
        // second.
        tearDown();
        // The right version under another product name must not be stored either.
        assertEquals("", connect("2.2.0.0", "Some other server"));
    }
}
