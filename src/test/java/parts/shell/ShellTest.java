/*
 * Tests MainActivity as the host of screens, built directly with Robolectric's ActivityController
 * rather than through ScreenHost. The first test checks the FRAGMENTS map of screens to class
 * names with a plain FragmentFactory, without starting anything. The other tests start the
 * activity and drain the main looper after each step, so posted fragment transactions and dialogs
 * take effect before checks. The controller is torn down after a test only when that test started
 * it.
 */
package parts.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import app.crashreport.CrashReportState;
import app.crashreport.CrashReporter;
import app.ui.NavigationHelper.Screen;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main activity as host: its screen factory, the back stack with results, crash capture. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Stays null until start() runs, which is why close checks it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Pause, stop and destroy run in lifecycle order, so the activity ends as it would on a
        // device.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        // setup() takes the activity through creation to resumed. Idling the main looper then
        // attaches the first screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Screen shownScreen(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Returns null when the container is empty or holds a fragment that is not a Screen.
        return fragment instanceof app.ui.Screen ? ((app.ui.Screen) fragment).getScreen() : null;
    }

    @Test
    public void everyScreenFragmentInTheBuildIsTheScreenItIsOpenedFor() {
        FragmentFactory factory = new FragmentFactory();
        int built = 0;
        for (Map.Entry<Screen, String> entry : MainBaseActivity.FRAGMENTS.entrySet()) {
            Fragment fragment;
            try {
                // Class names that this build cannot instantiate throw InstantiationException and
                // are skipped rather than failing the test.
                fragment = factory.instantiate(getClass().getClassLoader(), entry.getValue());
            } catch (Fragment.InstantiationException notInTheBuild) {
                continue;
            }
            built++;
            // The class name is the failure message, so a mismatch names the fragment whose
            // getScreen disagrees with its map key.
            assertEquals(entry.getValue(), entry.getKey(), ((app.ui.Screen) fragment).getScreen());
        }
        // Requiring more than one built fragment keeps the loop from passing when nearly every
        // entry is skipped.
        assertTrue(built > 1);
    }

    @Test
    public void aClosedScreenHandsItsResultToTheScreenBelow() {
        MainActivity activity = start();
        Screen first = shownScreen(activity);
        assertNotNull(first);

        Bundle args = new Bundle();
        // about:blank gives the URL screen a page that needs no network.
        args.putString("URL_TO_SHOW", "about:blank");
        activity.openFragmentWithArgs(Screen.SHOW_URL, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Screen.SHOW_URL, shownScreen(activity));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, shownScreen(activity));
        // The closed URL screen leaves a pending result for the screen below. takePendingBundle
        // consumes it, after which none is pending.
        assertTrue(activity.hasPendingFragment(Screen.SHOW_URL));
        activity.takePendingBundle();
        assertFalse(activity.hasPendingFragment(Screen.SHOW_URL));
    }

    @Test
    public void aCrashIsKeptAndOfferedOnTheNextStart() {
        MainActivity activity = start();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Starting the activity installs a CrashReporter as the default handler.
        assertTrue(handler instanceof CrashReporter);
        // The default handler is cleared while a new CrashReporter is built and handed the
        // exception; the app's handler is restored right after.
        Thread.setDefaultUncaughtExceptionHandler(null);
        new CrashReporter().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertTrue(CrashReportState.INSTANCE.hasCrashFile());

        activity.showCrashDetectedDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CrashReportState.INSTANCE.hasCrashFile());
    }
}
