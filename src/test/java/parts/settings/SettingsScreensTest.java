/*
 * Runs in Robolectric: it starts MainActivity, stores one social-network post policy directly in
 * shared preferences, then opens the social-network settings screen and reads the summaries of two
 * list preferences. The test checks that the stored value shows as its readable label. It also
 * checks that a policy with nothing stored shows the label "Ask me each time".
 */
package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.preference.PreferenceFragmentCompat;
import app.ui.NavigationHelper.Screen;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import settings.AppSettings;
import settings.SettingKey;

/** The social-network post policy screen, opened through the main activity, shows the stored policy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void socialNetworkPolicyScreenShowsTheStoredPolicy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drain the main looper so the work the activity posted during startup runs before the
        // preference is written.
        shadowOf(Looper.getMainLooper()).idle();
        // commit() writes synchronously, so the stored value is in place before the screen reads
        // it.
        AppSettings.instance.getPreferences().edit().putString(SettingKey.SocialPostTypeWatchedTitle.name(), "NEVER").commit();
        activity.openFragment(Screen.SOCIAL_NETWORKS_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Nothing is stored for the add-title policy in this test, so its summary comes from the
        // preference's unset state.
        assertEquals("Ask me each time", screen.findPreference(SettingKey.SocialPostTypeAddTitle.name()).getSummary().toString());
        assertEquals("Never", screen.findPreference(SettingKey.SocialPostTypeWatchedTitle.name()).getSummary().toString());
    }
}
