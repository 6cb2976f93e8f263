/*
 * Robolectric tests that open settings sub-screens through MainActivity.openFragment and check
 * what each screen stores, shows or does. Shared helpers build the activity, drain the main looper
 * and fetch the fragment placed in fragment_container. The sync tests point ServerUrl at a local
 * web service started for the test. While a test holds that service object's monitor, the
 * service's answers wait, which lets a sync be caught mid-way while the activity is paused and
 * resumed. The last test drives the copy-collection login through the API and checks the copied
 * data on the service.
 */
package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.ui.NavigationHelper.Screen;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import settings.AppSettings;
import settings.NameOrder;
import settings.SettingKey;
import standin.WebServiceStandIn;

/** Settings sub-screens opened through the main activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubScreensTest {

    /**
     * Drains the looper once after setup so startup work has run, and again after openFragment so
     * the fragment transaction has committed before callers look up the shown screen.
     */
    private static MainActivity open(Screen screen) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.openFragment(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns whatever fragment currently sits in the container, so after a screen opens another
     * one, calling again gives the new one.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * A dialog with no message gives the string "null" from String.valueOf, not a null reference;
     * only a missing dialog gives null.
     */
    private static String message(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** What the list preference's dialog does when the user picks an entry. */
    private static void choose(ListPreference preference, String value) {
        // The value is set only when the change listener accepts it, so a listener that returns
        // false leaves the stored value unchanged.
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    @Test
    public void interfaceChoicesAreStoredAndReadByTheApp() {
        MainActivity activity = open(Screen.INTERFACE_CUSTOMIZATION_SETTINGS);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) shown(activity);
        // The list preference stores its values as strings, so "3" and "false" are given as the
        // entry values.
        choose(screen.findPreference(SettingKey.CoverFlowRowCount.name()), "3");
        choose(screen.findPreference(SettingKey.PersonsDisplayFirstLastName.name()), "false");
        // The stored string "3" is read back by AppSettings as the integer 3, and "false" for
        // first-then-last name order reads as LAST_FIRST.
        assertEquals(3, AppSettings.instance.getFlowRowCount());
        assertEquals(NameOrder.LAST_FIRST, AppSettings.instance.getNameOrder());
    }

    @Test
    public void listRowChoicesShowInTheExampleRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both values are committed before the screen opens, so the example rows are built from
        // them on first display.
        AppSettings.instance.getPreferences().edit().putString("DiscItemUpperRow1", "runningTimeString")
                .putString("DiscItemUpperRowSeparator", "-").commit();
        activity.openFragment(Screen.LIST_CUSTOMIZATION_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        View disc = activity.findViewById(R.id.disc_example);
        assertNotNull(disc);
        // The disc example's first upper slot shows the running time followed by the stored "-"
        // separator, giving "1:20 - ".
        assertEquals("1:20 - ", ((TextView) disc.findViewById(R.id.upper_row_1)).getText().toString());
        // The second upper slot was not changed here, so it keeps the value the disc type already
        // shows there.
        assertEquals("Owned", ((TextView) disc.findViewById(R.id.upper_row_2)).getText().toString());
        // a type with nothing in its second upper slot shows no separator
        View serie = activity.findViewById(R.id.serie_example);
        assertEquals("Owned", ((TextView) serie.findViewById(R.id.upper_row_1)).getText().toString());
    }

    @Test
    public void listRowChosenOnTheScreenShowsInItsSummaryAndTheExampleRows() {
        // Unlike the test above, the row is picked on the open screen, so the change listener must
        // update the summary and the example rows itself.
        MainActivity activity = open(Screen.LIST_CUSTOMIZATION_SETTINGS);
        ListPreference row = ((PreferenceFragmentCompat) shown(activity)).findPreference("DiscItemUpperRow1");
        choose(row, "runningTimeString");
        // Lets the work posted by the change listener run before the summary and example row are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The summary must match the label of the chosen entry, not its stored value.
        assertEquals(String.valueOf(row.getEntry()), String.valueOf(row.getSummary()));
        // No separator is stored in this test, so the row holds only the running time and a
        // trailing space.
        assertEquals("1:20 ", ((TextView) activity.findViewById(R.id.disc_example).findViewById(R.id.upper_row_1)).getText().toString());
    }

    /** A settings sync, begun by a tap on a box set setting, that ends while the user is out of the app on the list rows screen leaves its rows shown and usable on return. */
    @Test
    public void listRowsHiddenDuringASettingsSyncAreBackWhenTheSyncEndedWhileTheAppWasLeft() throws Exception {
        WebServiceStandIn server = new WebServiceStandIn();
        // Collects the AsyncTask runnables instead of running them, so the test decides when the
        // sync starts and on which thread.
        java.util.ArrayDeque<Runnable> syncs = new java.util.ArrayDeque<>();
        try {
            org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // start() returns the local service's address, which becomes the server URL the app
            // syncs against.
            AppSettings.instance.getPreferences().edit().putString(SettingKey.ServerUrl.name(), server.start()).commit();
            // the sync the tap starts waits here until the list rows screen shows
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(syncs::add);
            activity.openFragment(Screen.BOX_SETS_SETTINGS);
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceFragmentCompat boxSets = (PreferenceFragmentCompat) shown(activity);
            androidx.recyclerview.widget.RecyclerView list = boxSets.getListView();
            // Finds the adapter position of the NestDiscTitleIxraBex preference so its row view
            // can be clicked.
            int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("NestDiscTitleIxraBex");
            // A fixed 1080×4000 measure and layout make the RecyclerView bind its rows; without a
            // layout, findViewHolderForAdapterPosition finds no holder.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The tap queued exactly one sync, and it has not run yet.
            assertEquals(1, syncs.size());

            // The list rows screen opens while the sync is still queued, as the test's scenario
            // requires.
            activity.openFragment(Screen.LIST_CUSTOMIZATION_SETTINGS);
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceFragmentCompat rows = (PreferenceFragmentCompat) shown(activity);
            Thread sync;
            synchronized (server) {
                // the sync begins, and the service answers only once the user has left the app
                sync = new Thread(syncs.poll());
                sync.start();
                // Polls up to 300 times at 10 ms, about 3 s, and drains the looper each time until
                // the sync has disabled the rows screen.
                for (int i = 0; i < 300 && rows.getPreferenceScreen().isEnabled(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertTrue(!rows.getPreferenceScreen().isEnabled());
                // The pause happens while the monitor is still held, so the service cannot answer
                // and the sync cannot end before the activity is paused.
                controller.pause();
            }
            // Leaving the synchronized block lets the service answer; the sync thread is then
            // given up to 30 s to finish.
            sync.join(30000);
            // Delivers the sync's posted results while the activity is still paused, before
            // resume.
            shadowOf(Looper.getMainLooper()).idle();
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();

            ListPreference row = rows.findPreference("DiscItemUpperRow1");
            // After resume, the screen and the DiscItemUpperRow1 row must all be enabled, and the
            // row must be visible.
            assertEquals(java.util.Arrays.asList(true, true, true), java.util.Arrays.asList(rows.getPreferenceScreen().isEnabled(), row.isVisible(), row.isEnabled()));
        } finally {
            // Restores the default AsyncTask executor so later tests run tasks normally, even when
            // an assertion failed.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
            server.stop();
        }
    }

    /** The search-the-full-collection box, tapped, waits for the settings sync; ended while the user was out of the app, the box is usable on return. */
    @Test
    public void fullCollectionSearchWaitingForASyncThatEndedWhileTheAppWasLeftIsUsableOnReturn() throws Exception {
        WebServiceStandIn server = new WebServiceStandIn();
        try {
            org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            AppSettings.instance.getPreferences().edit().putString(SettingKey.ServerUrl.name(), server.start()).commit();
            activity.openFragment(Screen.COLLECTION_SEARCH_SETTINGS);
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceFragmentCompat search = (PreferenceFragmentCompat) shown(activity);
            // Keeps a reference to the box preference so its enabled state can be checked after
            // the pause and resume.
            androidx.preference.Preference box = search.findPreference("SearchFullCollection");
            androidx.recyclerview.widget.RecyclerView list = search.getListView();
            int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("SearchFullCollection");
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            synchronized (server) {
                // the sync begins, and the service answers only once the user has left the app
                list.findViewHolderForAdapterPosition(position).itemView.performClick();
                // Polls up to about 3 s, draining the looper, until the sync the click started has
                // disabled the box.
                for (int i = 0; i < 300 && box.isEnabled(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertTrue(!box.isEnabled());
                controller.pause();
            }
            // Outside the lock the service can answer; this waits up to about 3 s for SyncManager
            // to report no running server task.
            for (int i = 0; i < 300 && app.api.SyncManager.INSTANCE.getServerTask() != null; i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The sync ended while the activity was paused, yet the box must be enabled again
            // after resume.
            assertTrue(box.isEnabled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void collectionOfAnotherAccountIsCopiedAfterLogInToIt() throws Exception {
        WebServiceStandIn server = new WebServiceStandIn();
        try {
            // No activity exists yet, so AppSettings is set up from the application directly so
            // that the API calls below can read the server URL.
            AppSettings.init(org.robolectric.RuntimeEnvironment.getApplication());
            AppSettings.instance.getPreferences().edit().putString(SettingKey.ServerUrl.name(), server.start())
                    .putBoolean("ShowWelcome", false).commit();
            // One catalogue movie, m1, that the source account will own.
            server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", Collections.singletonMap("Title", "Alien"), "");
            for (String user : new String[] {"bob", "anna"}) {
                // Both accounts are created through the API, and each call's error text is the
                // message if it fails.
                ApiCall create = new ApiCall(ApiEndpoint.CreateUser);
                create.addParam("username", user).addParam("password", "pw-" + user);
                create.execute();
                assertTrue(create.getError(), create.isSuccessful());
            }
            // The add call below runs as bob, so m1 goes into bob's collection.
            AppSettings.instance.saveCredentials("bob", "pw-bob");
            ApiCall add = new ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended);
            add.addParam("movieid", "m1");
            add.execute();
            assertTrue(add.getError(), add.isSuccessful());
            // Anna becomes the logged-in account, so she is the one the collection is copied into.
            AppSettings.instance.saveCredentials("anna", "pw-anna");

            MainActivity activity = open(Screen.COPY_COLLECTION);
            // The log_in button replaces the shown fragment with a login form, which is fetched
            // again below.
            shown(activity).getView().findViewById(R.id.log_in).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View login = shown(activity).getView();
            ((EditText) login.findViewById(R.id.username)).setText("bob");
            EditText password = login.findViewById(R.id.password);
            password.setText("pw-bob");
            // The Done action on the password field submits the login, which starts the copy.
            password.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // the copy ends when the user is told it was copied
            String copied = activity.getString(R.string.dialog_collection_copied_successfully);
            // Polls up to 300 times at 100 ms, about 30 s, draining the looper until the newest
            // dialog carries the success message.
            for (int i = 0; i < 300 && !copied.equals(message(ShadowAlertDialog.getLatestAlertDialog())); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(copied, message(ShadowAlertDialog.getLatestAlertDialog()));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // The copied movie now has personal data under anna on the service.
            assertNotNull(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"));
            // the source account keeps its collection unless the box was ticked
            assertNotNull(server.getPersonalData("bob", WebServiceStandIn.MOVIE, "m1"));
        } finally {
            server.stop();
        }
    }
}
