package parts.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.database.ItemDatabase;
import app.subscription.SubscriptionManager;
import app.ui.NavigationHelper.Screen;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.login.LoginManager;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import settings.AppSettings;
import settings.SettingKey;
import standin.WebServiceStandIn;

import android.database.Cursor;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import parts.discover.ScreenHost;

/** The start path through MainActivity: start-up choice, account screens, welcome guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private WebServiceStandIn server;
    /**
     * Null until start() runs, which is why close() checks it; after a theme change it hands back
     * the recreated activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new WebServiceStandIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingKey.ServerUrl.name(), server.start()).commit();
    }

    @After
    public void close() {
        ScreenHost.settle();
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // SubscriptionManager.INSTANCE outlives the test, so the purchases are cleared and billing
        // is read again; this keeps a subscriber test from leaking into the next one.
        BillingClient.setTestPurchases(null);
        SubscriptionManager.INSTANCE.initBilling(RuntimeEnvironment.getApplication(), null);
    }

    private MainActivity start() {
        // setup() creates, starts, resumes and shows the activity; the idle() after it runs posted
        // work, so the first screen is in place before the test reads it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including results posted back from
        // other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the account tasks run on their pool thread and post back, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls, 10 ms apart, which is about 5 s; each sleep gives the pool thread time
        // and each idle delivers what it posted. On timeout, the assertTrue below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment shown(MainActivity activity) {
        // Returns null when the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Screen screen(MainActivity activity) {
        Fragment fragment = shown(activity);
        // Null when no fragment is shown or it does not implement app.ui.Screen, so comparisons
        // with an expected Screen fail instead of throwing.
        return fragment instanceof app.ui.Screen ? ((app.ui.Screen) fragment).getScreen() : null;
    }

    private static View view(MainActivity activity, int id) {
        // requireView throws if the fragment has no view, and the assertion fails when the id is
        // missing from the shown layout.
        View view = shown(activity).requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    private static void type(MainActivity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    /**
     * IME_ACTION_DONE submits the form the same way the keyboard's Done key does.
     */
    private static void done(MainActivity activity, int id) {
        ((TextView) view(activity, id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void createUser(String username, String password, String email) {
        ApiCall create = new ApiCall(ApiEndpoint.CreateUser);
        create.addParam("username", username).addParam("password", password).addParam("email", email);
        create.execute();
        assertTrue(create.getError(), create.isSuccessful());
    }

    /** The wait dialog (a ProgressDialog) shows while a task runs; waits for the answer's dialog. */
    private static void awaitMessageDialog() throws InterruptedException {
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so it is excluded; this makes the wait end at
            // the answer's dialog, not the wait dialog.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
    }

    private static String latestDialogMessage() {
        // String.valueOf turns a null message into "null" instead of throwing, so the assertEquals
        // reports the mismatch.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void freshInstallShowsTheStartupChoice() {
        MainActivity activity = start();
        assertEquals(Screen.STARTUP, screen(activity));
        // unpaid: trying without an account is not offered
        assertEquals(View.GONE, view(activity, R.id.try_without_user_account).getVisibility());
    }

    @Test
    public void registeredUserLogsInAndIsGuidedToTheCollection() throws Exception {
        createUser("anna", "secret", "anna@example.org");
        MainActivity activity = start();
        view(activity, R.id.log_in).performClick();
        idle();
        // The log in button replaces the start-up screen with the log in form.
        assertEquals(Screen.LOGIN, screen(activity));
        type(activity, R.id.username, "anna");
        type(activity, R.id.password, "secret");
        done(activity, R.id.password);
        // The log in runs on the pool thread, so the welcome screen only appears after await has
        // delivered its result.
        await(() -> screen(activity) == Screen.WELCOME);
        assertEquals("anna", AppSettings.instance.getUsername());

        view(activity, R.id.skip_guide_button).performClick();
        idle();
        // The default passed is true, so the check fails if skipping never stored ShowWelcome.
        assertFalse(AppSettings.instance.getPreferences().getBoolean("ShowWelcome", true));
        // FRAGMENTS maps a screen to a class name; a build without that class shows the
        // screen_not_available toast instead of the collection.
        if (isInTheBuild(MainBaseActivity.FRAGMENTS.get(Screen.COLLECTION_VIEW))) {
            assertEquals(Screen.COLLECTION_VIEW, screen(activity));
        } else {
            assertEquals(activity.getString(R.string.screen_not_available), ShadowToast.getTextOfLatestToast());
        }
    }

    private static boolean isInTheBuild(String className) {
        try {
            // Class.forName loads the class by name; ClassNotFoundException means this build lacks
            // it.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void aWrongPasswordIsReportedAndStoresNothing() throws Exception {
        createUser("anna", "secret", "anna@example.org");
        MainActivity activity = start();
        view(activity, R.id.log_in).performClick();
        idle();
        type(activity, R.id.username, "anna");
        type(activity, R.id.password, "guess");
        done(activity, R.id.password);
        awaitMessageDialog();
        assertEquals("Invalid user name or password.", latestDialogMessage());
        assertEquals(Screen.LOGIN, screen(activity));
        // The failed attempt stores no username, so it stays empty.
        assertEquals("", AppSettings.instance.getUsername());
    }

    @Test
    public void registeringCreatesTheAccountAndLogsIn() throws Exception {
        MainActivity activity = start();
        view(activity, R.id.register).performClick();
        idle();
        assertEquals(Screen.REGISTER, screen(activity));
        type(activity, R.id.username, "bob");
        type(activity, R.id.password, "pw1");
        type(activity, R.id.confirm_password, "pw1");
        type(activity, R.id.full_name, "Bob B");
        type(activity, R.id.email, "bob@example.org");
        type(activity, R.id.confirm_email, "bob@example.org");
        done(activity, R.id.confirm_email);
        await(() -> screen(activity) == Screen.WELCOME);
        assertEquals("bob", AppSettings.instance.getUsername());
        assertNotNull(server.getSynchronizedDate("bob"));
    }

    @Test
    public void lostAccountSendsTheRequestAndReturns() throws Exception {
        createUser("anna", "secret", "anna@example.org");
        MainActivity activity = start();
        view(activity, R.id.lost_account).performClick();
        idle();
        assertEquals(Screen.LOST_ACCOUNT, screen(activity));
        type(activity, R.id.email, "anna@example.org");
        done(activity, R.id.email);
        awaitMessageDialog();
        assertEquals(activity.getString(R.string.sent_password_success), latestDialogMessage());
        // Confirming the success dialog returns to the start-up screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Screen.STARTUP, screen(activity));
    }

    @Test
    public void subscriberTriesWithoutAccountOnATemporaryUser() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                SubscriptionManager.INSTANCE.getPurchaseProductId(), Purchase.PurchaseState.PURCHASED, 1000L, true, "token")));
        MainActivity activity = start();
        AlertDialog freeInfo = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog may already be showing when the activity starts; it is confirmed only if
        // present and showing, so the start-up screen beneath can be checked.
        if (freeInfo != null && freeInfo.isShowing()) freeInfo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // billing, asked at the start, tells a subscriber: the link shows
        assertEquals(View.VISIBLE, view(activity, R.id.try_without_user_account).getVisibility());
        view(activity, R.id.try_without_user_account).performClick();
        idle();
        // Confirms the dialog shown before a temporary user is created.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen(activity) == Screen.WELCOME);
        // The temporary user's name carries the "tmp-" prefix that hasTemporaryAccount also
        // checks.
        assertTrue(AppSettings.instance.getUsername().startsWith("tmp-"));
        assertTrue(SubscriptionManager.INSTANCE.hasTemporaryAccount());
    }

    @Test
    public void storedRowsWithoutNormalizedTitlesAreUpgradedFirstAndAskedOnce() throws Exception {
        AppSettings.instance.saveCredentials("anna", "secret");
        ItemDatabase.INSTANCE.close();
        // createTempFile reserves a unique path, and the delete leaves only that path, so
        // ensureOpen creates a new database there.
        File file = File.createTempFile("items", ".db");
        file.delete();
        ItemDatabase.INSTANCE.setDatabaseFile(file);
        try {
            ItemDatabase.INSTANCE.ensureOpen();
            // The row gets a title but no normalized title, which is what makes the start-up offer
            // the upgrade.
            ItemDatabase.INSTANCE.getDatabase().execSQL("INSERT INTO disc_items (id_on_server, title) VALUES (?, ?)", new Object[] {"d1", "Amélie"});
            MainActivity activity = start();
            assertEquals(Screen.UPGRADE_DATABASE, screen(activity));
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the upgrade runs; the app goes to the background and comes back before it ends: it is not asked again
            controller.pause().stop().restart().start().resume();
            assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
            // Waits until the upgrade screen is left or a toast has been shown.
            await(() -> screen(activity) != Screen.UPGRADE_DATABASE || ShadowToast.getTextOfLatestToast() != null);
            try (Cursor left = ItemDatabase.INSTANCE.getItemsWithoutNormalizedTitles();
                 Cursor row = ItemDatabase.INSTANCE.getDatabase().rawQuery("SELECT normalized_title FROM disc_items WHERE id_on_server = ?", new String[] {"d1"})) {
                assertEquals(0, left.getCount());
                assertTrue(row.moveToFirst());
                // The upgrade wrote the title without its accent: "Amélie" is stored as "Amelie".
                assertEquals("Amelie", row.getString(0));
            }
        } finally {
            // Runs even when an assertion fails: the default database file is restored and the
            // temporary one removed.
            ItemDatabase.INSTANCE.close();
            ItemDatabase.INSTANCE.setDatabaseFile(null);
            file.delete();
        }
    }

    @Test
    public void facebookLogInWithATokenSignsItsUserIn() throws Exception {
        server.addFacebookToken("fb-token", "42", "Fay", "fay@example.org");
        LoginManager.setTestAccessToken("fb-token");
        try {
            MainActivity activity = start();
            view(activity, R.id.facebook_log_in).performClick();
            await(() -> screen(activity) == Screen.WELCOME);
            // The account name is built from the Facebook id: 42 becomes "facebook-42".
            assertEquals("facebook-42", AppSettings.instance.getUsername());
            assertNotNull(server.getSynchronizedDate("facebook-42"));
        } finally {
            LoginManager.setTestAccessToken(null);
        }
    }

    @Test
    public void helpAndCallsCarryTheLocaleId() throws Exception {
        createUser("anna", "secret", "anna@example.org");
        MainActivity activity = start();
        view(activity, R.id.help_and_support).performClick();
        idle();
        assertEquals(Screen.SHOW_URL, screen(activity));
        // Locale id 1033 is carried in the help URL's query.
        assertTrue(shown(activity).requireArguments().getString("URL_TO_SHOW").contains("?locale=1033&"));
        activity.onBackPressed();
        idle();
        view(activity, R.id.log_in).performClick();
        idle();
        type(activity, R.id.username, "anna");
        type(activity, R.id.password, "secret");
        done(activity, R.id.password);
        await(() -> screen(activity) == Screen.WELCOME);
        view(activity, R.id.skip_guide_button).performClick();
        // The RegisterUserEvent report is sent asynchronously after the guide is skipped, and it
        // must carry the same locale id.
        await(() -> server.getReports("RegisterUserEvent").size() == 1);
        assertEquals("1033", server.getReports("RegisterUserEvent").get(0).get("locale"));
    }

    @Test
    public void themeChosenInTheWelcomeGuideAppliesAtOnceAndTheGuideGoesOn() throws Exception {
        createUser("anna", "secret", "anna@example.org");
        MainActivity activity = start();
        // Black is the theme used before any choice is made.
        assertEquals(Integer.valueOf(R.style.ThemeBlack), shadowOf(activity).callGetThemeResId());
        view(activity, R.id.log_in).performClick();
        idle();
        type(activity, R.id.username, "anna");
        type(activity, R.id.password, "secret");
        done(activity, R.id.password);
        await(() -> screen(activity) == Screen.WELCOME);
        ((ViewPager) view(activity, R.id.pager)).setCurrentItem(3, false);
        idle();
        view(activity, R.id.white).performClick();
        idle();

        // Choosing White recreates the activity, and controller.get() returns the new instance; it
        // must keep the welcome screen and page 3.
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(Integer.valueOf(R.style.ThemeWhite), shadowOf(recreated).callGetThemeResId());
        assertEquals(Screen.WELCOME, screen(recreated));
        assertEquals(3, ((ViewPager) view(recreated, R.id.pager)).getCurrentItem());
    }

    @Test
    public void facebookLogInFailureIsShown() throws Exception {
        MainActivity activity = start();
        // No test access token is set here, so the Facebook log in fails and the app stays on the
        // start-up screen.
        view(activity, R.id.facebook_log_in).performClick();
        awaitMessageDialog();
        assertEquals("Facebook log in is not available", latestDialogMessage());
        assertEquals(Screen.STARTUP, screen(activity));
    }
}
