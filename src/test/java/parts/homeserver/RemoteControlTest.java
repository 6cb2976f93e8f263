/*
 * One Robolectric test that builds MainActivity directly, stores credentials, turns the remote on
 * and registers a manual WMC record pointing at the loopback player. It then opens the remote
 * screen and polls until the connection is live, taps the Home key and polls until the player has
 * recorded a key. Each poll sleeps and then idles the main looper, so results posted from other
 * threads are run; each loop gives up after about 5 seconds (100 × 50 ms and 50 × 100 ms). The
 * finally block resets ServerTracker and stops the player even when an assert fails.
 */
package parts.homeserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.discovery.ServerTracker;
import app.movies.Record;
import app.ui.NavigationHelper.Screen;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import settings.AppSettings;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteConnection.ConnectionState;
import standin.LanHostStandIn;

/** A key pressed on the remote screen reaches the Media Center PC it controls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    @Test
    public void pressedKeyIsSentToThePlayer() throws Exception {
        LanHostStandIn player = new LanHostStandIn("4.0.5.107", "My Movies for Windows");
        player.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppSettings.instance.saveCredentials("anna", "pw");
            AppSettings.instance.getPreferences().edit().putBoolean("key_remote_enable", true).commit();
            Record pc = new Record();
            pc.setName("Living room");
            pc.setHost(LanHostStandIn.HOST);
            pc.setPort(player.getPort());
            pc.setEnabled(true);
            // The tracker is started before the record is added to it through getInstance().
            activity.startServerTracker();
            ServerTracker.getInstance().addManualWmcServer(pc);

            activity.openFragment(Screen.REMOTE);
            // Runs the work posted while opening the remote so its views exist.
            shadowOf(Looper.getMainLooper()).idle();
            // a key pressed before the remote has reached the player is not sent
            for (int i = 0; i < 100 && ServerTracker.getInstance().getRemote(pc).getState() != ConnectionState.CONNECTED_AND_ENABLED; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View home = activity.findViewById(android.R.id.content).findViewWithTag("Home");
            long now = SystemClock.uptimeMillis();
            home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // The UP shares the DOWN's down time and comes 50 ms later, so the pair reads as one
            // tap.
            home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            for (int i = 0; i < 50 && player.getKeysReceived().isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Exactly one key, "Home", must have arrived.
            assertEquals(Collections.singletonList("Home"), player.getKeysReceived());
        } finally {
            ServerTracker.getInstance().reset();
            player.stop();
        }
    }
}
