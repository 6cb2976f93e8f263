/*
 * Checks what the settings store really writes to disk. Most tests write through AppSettings and
 * read back with a separate SharedPreferences handle on the default preferences file, so a getter
 * that only answers from memory would not pass. One test drives the real UI through ScreenHost:
 * from the side menu, through Interface customization, to the theme list dialog, and then waits
 * for the activity to be rebuilt. AppSettings is reached through its INSTANCE (once through
 * session), so its state can outlive a single test; the favorites test clears its flag before
 * asserting.
 */
package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import parts.discover.ScreenHost;
import app.collection.CollectionFragment;
import app.collection2.MovieGroup;
import app.database.ListState;
import app.movies.Country;
import app.ui.ThemeUtils;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment;
import java.util.Arrays;
import java.util.Locale;
import settings.AppSettings;
import settings.BoxSetsPreferenceKey;
import settings.SettingKey;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set before every test to the Robolectric application; it is used only to open the
     * preferences file directly.
     */
    private Context context;

    @Before
    public void setUp() {
        // MyMoviesApp.onCreate has handed its context to AppSettings.
        context = RuntimeEnvironment.getApplication();
    }

    /** A reader of the app's default preferences file, independent of AppSettings. */
    private SharedPreferences newReader() {
        // Package name plus "_preferences" in private mode is the file Android's default shared
        // preferences use. Reading it here sees what AppSettings committed, not what it keeps in
        // memory.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void credentialsWrittenThroughAppSettingsAreReadBackByANewReader() {
        // Precondition: with a fresh preferences file no user is logged in, so the later true
        // result can only come from saveCredentials.
        assertFalse(AppSettings.INSTANCE.isUserLoggedIn());

        AppSettings.INSTANCE.saveCredentials("alice", "secret");

        SharedPreferences reader = newReader();
        // Reading by the SettingKey enum names checks the storage keys themselves, not only that
        // the getters agree with the setters.
        assertEquals("alice", reader.getString(SettingKey.username.name(), null));
        assertEquals("secret", reader.getString(SettingKey.password.name(), null));
        // Login state turns true after saveCredentials alone, with no other call in between.
        assertTrue(AppSettings.INSTANCE.isUserLoggedIn());
    }

    /** White picked in Interface customization by taps builds the app again in it, back on the collection. */
    @Test
    public void themePickedInSettingsColoursTheScreens() {
        // The host gets its database before start, and start runs the app for the given user name
        // before any screen is touched.
        ScreenHost host = new ScreenHost();
        host.dataFolderDatabase().start("anna");
        // The finally block stops the host even when an assertion fails, so the next test does not
        // inherit a running activity.
        try {
            // The first activity object and its text colour are kept, so the rebuilt activity can
            // be told apart both by identity and by colour.
            MainActivity black = host.getActivity();
            int blackText = themeColor(black, R.attr.text_1Color);
            // Each tap posts fragment transactions to the main looper. idle must run before
            // host.shown() returns the new screen.
            black.findViewById(R.id.drawer_item_settings).performClick();
            host.idle();
            ((SettingsFragment) host.shown()).findPreference("InterfaceCustomizationSetting").performClick();
            host.idle();
            ((PreferenceFragmentCompat) host.shown()).findPreference(SettingKey.ApplicationTheme.name()).performClick();
            host.idle();
            // the dialog's row that reads White
            Dialog dialog = ((DialogFragment) host.getActivity().getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).requireDialog();
            ListView list = host.views(dialog.getWindow().getDecorView(), ListView.class).get(0);
            // Robolectric does not lay out the dialog's ListView on its own. Measuring and laying
            // it out at 1000 by 1000 pixels makes the adapter create row views; without this there
            // is no TextView to find.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            TextView white = host.views(list, TextView.class).stream().filter(row -> row.getText().toString().equals("White")).findFirst().get();
            // performItemClick takes the row's adapter position, looked up from the row view, so
            // the dialog's listener gets the same item a real tap would.
            list.performItemClick(white, list.getPositionForView(white), 0);
            host.idle();

            // Picking a theme rebuilds the activity. The check holds only once a new activity
            // object (not the kept one) shows the collection screen, within a limit of 30.
            host.waitFor(30, () -> host.getActivity() != black && host.shown() instanceof CollectionFragment);
            assertEquals("Changing app theme", ShadowToast.getTextOfLatestToast());
            // Under the black theme, text_1Color resolves to opaque white, 0xFFFFFFFF; the white
            // theme's value must differ from it.
            assertEquals(0xFFFFFFFF, blackText);
            // the bars and rows (the activity's theme) and the icons made from now on (ThemeUtils) are in White
            int whiteText = themeColor(host.getActivity(), R.attr.text_1Color);
            assertTrue(whiteText != blackText);
            // ThemeUtils resolves the same attribute from the new activity, so equal values show
            // that both the theme lookup and ThemeUtils see the new theme.
            assertEquals(whiteText, ThemeUtils.getThemeColor(host.getActivity(), R.attr.text_1Color));
            // The theme is stored as the enum name, WHITE, under the ApplicationTheme key.
            assertEquals("WHITE", newReader().getString(SettingKey.ApplicationTheme.name(), null));
        } finally {
            host.stop();
        }
    }

    /**
     * resolveAttribute with resolveRefs true follows references to the final value, so data holds
     * the packed ARGB int of a colour attribute.
     */
    private static int themeColor(Context activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void freshInstallDefaultsLeadToStartup() {
        // AppSettings.session is read here rather than INSTANCE. With an empty preferences file,
        // every getter must answer with its built-in default.
        AppSettings settings = AppSettings.session;
        assertEquals("", settings.getUsername());
        assertFalse(settings.isUserLoggedIn());
        assertEquals(AppSettings.ThemeMode.BLACK, settings.getThemeMode());
        assertFalse(settings.isParentalControlEnabled());
        assertTrue(settings.isSyncEnabled());
    }

    @Test
    public void logoutKeepsTheWelcomeGuideDoneButAccountDeletionShowsItAgain() {
        AppSettings settings = AppSettings.INSTANCE;
        // Sets every value clearUserData should touch. ShowWelcome is set to false so the test can
        // see whether it survives.
        settings.saveCredentials("bob", "pw");
        settings.setSynchronizedDate("2024-01-01 10:00:00");
        settings.getPreferences().edit().putBoolean("ShowWelcome", false).putBoolean(SettingKey.IsParentalControlsEnabled.name(), true).commit();
        settings.setParentalControlsUnlocked(true);

        // After this, the username key is gone entirely (contains is false), the sync date reads
        // as empty and parental controls are locked again, yet ShowWelcome stays false.
        settings.clearUserData();

        SharedPreferences reader = newReader();
        assertFalse(reader.contains(SettingKey.username.name()));
        assertEquals("", settings.getSynchronizedDate());
        assertFalse(settings.isParentalControlsUnlocked());
        assertFalse(reader.getBoolean("ShowWelcome", true));

        // resetSession goes further: ShowWelcome reads true with a default of true, so the welcome
        // guide shows again.
        settings.resetSession();
        assertTrue(newReader().getBoolean("ShowWelcome", true));
    }

    @Test
    public void unknownStoredValuesFallBackToDefaults() {
        // Unknown enum names are written straight into the file, bypassing the setters. The
        // getters must map them to defaults instead of failing: PURPLE gives BLACK, HUGE gives
        // MEDIUM.
        newReader().edit().putString(SettingKey.ApplicationTheme.name(), "PURPLE").putString("CoverSize", "HUGE").commit();
        assertEquals(AppSettings.ThemeMode.BLACK, AppSettings.INSTANCE.getThemeMode());
        assertEquals("MEDIUM", AppSettings.INSTANCE.getCoverSize().name());
    }

    @Test
    public void favoritesChangeTriggersOneReloadOnly() {
        AppSettings settings = AppSettings.INSTANCE;
        settings.setFavoritesChanged(false); // a favorites change of an earlier test in this JVM may be pending
        // The flag is consumed on read. After setting it true, the first call returns true and the
        // next returns false, so a change causes a single reload.
        assertFalse(settings.shouldReloadOnFavoritesChange());
        settings.setFavoritesChanged(true);
        assertTrue(settings.shouldReloadOnFavoritesChange());
        assertFalse(settings.shouldReloadOnFavoritesChange());
    }

    @Test
    public void countryIsStoredByEnglishNameAndFallsBackToTheDeviceCountry() {
        Locale device = Locale.getDefault();
        // The default locale is JVM-wide, so it is put back in finally for the tests that run
        // later.
        Locale.setDefault(Locale.GERMANY);
        try {
            // With no country stored, the country follows the default locale: GERMANY here.
            assertEquals(Country.GERMANY, AppSettings.INSTANCE.getCountry());

            AppSettings.INSTANCE.setCountry(Country.DENMARK);
            // The country is stored by its English name, "Denmark", not by a code.
            assertEquals("Denmark", newReader().getString(BoxSetsPreferenceKey.Country.name(), null));
            assertEquals(Country.DENMARK, AppSettings.INSTANCE.getCountryCode());

            // "Atlantis" matches no Country, so the getter falls back to the locale's country
            // instead of failing.
            newReader().edit().putString(BoxSetsPreferenceKey.Country.name(), "Atlantis").commit();
            assertEquals(Country.GERMANY, AppSettings.INSTANCE.getCountry());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void groupsAndViewModeAreKeptPerCollectionKind() {
        AppSettings settings = AppSettings.INSTANCE;
        ListState.CollectionKind regular = ListState.CollectionKind.REGULAR_COLLECTION;
        ListState.CollectionKind lists = ListState.CollectionKind.LISTS;
        // Defaults: DUMMY_ALL as the only group, WALL for the regular collection and DETAILED_LIST
        // for lists.
        assertEquals(Arrays.asList(MovieGroup.DUMMY_ALL), settings.getSelectedGroups(regular));
        assertEquals(AppSettings.ListViewMode.WALL, settings.getViewMode(regular));

        settings.setSelectedGroups(regular, Arrays.asList(MovieGroup.OWNED_FOR_KEEPS, MovieGroup.WISHED));
        settings.setViewMode(regular, AppSettings.ListViewMode.LIST);

        assertEquals(Arrays.asList(MovieGroup.OWNED_FOR_KEEPS, MovieGroup.WISHED), settings.getSelectedGroups(regular));
        // Groups are kept per collection kind, so setting them for the regular collection leaves
        // lists at the default.
        assertEquals(Arrays.asList(MovieGroup.DUMMY_ALL), settings.getSelectedGroups(lists));
        // getListViewMode and getViewMode both return the mode set for the regular collection.
        assertEquals(AppSettings.ListViewMode.LIST, settings.getListViewMode(regular));
        assertEquals(AppSettings.ListViewMode.DETAILED_LIST, settings.getViewMode(lists));
    }
}
