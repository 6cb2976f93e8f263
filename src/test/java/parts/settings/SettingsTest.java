package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import app.collection2.MovieGroup;
import app.database.ListState;
import app.movies.Country;
import app.ui.ThemeUtils;
import dk.alvelor.mymovies4forandroidfree.R;
import java.util.Arrays;
import java.util.Locale;
import settings.AppSettings;
import settings.BoxSetsPreferenceKey;
import settings.SettingKey;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        // MyMoviesApp.onCreate has handed its context to AppSettings.
        context = RuntimeEnvironment.getApplication();
    }

    /** A reader of the app's default preferences file, independent of AppSettings. */
    private SharedPreferences newReader() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void credentialsWrittenThroughAppSettingsAreReadBackByANewReader() {
        assertFalse(AppSettings.INSTANCE.isUserLoggedIn());

        AppSettings.INSTANCE.saveCredentials("alice", "secret");

        SharedPreferences reader = newReader();
        assertEquals("alice", reader.getString(SettingKey.username.name(), null));
        assertEquals("secret", reader.getString(SettingKey.password.name(), null));
        assertTrue(AppSettings.INSTANCE.isUserLoggedIn());
    }

    @Test
    public void themePickedInSettingsColoursTheScreens() {
        int blackText = ThemeUtils.getThemeColor(context, R.attr.text_1Color);
        AppSettings.INSTANCE.setThemeMode(AppSettings.ThemeMode.WHITE);
        int whiteText = ThemeUtils.getThemeColor(context, R.attr.text_1Color);

        assertEquals(0xFFFFFFFF, blackText);
        assertTrue(whiteText != blackText);
        assertEquals("WHITE", newReader().getString(SettingKey.ApplicationTheme.name(), null));
    }

    @Test
    public void freshInstallDefaultsLeadToStartup() {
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
        settings.saveCredentials("bob", "pw");
        settings.setSynchronizedDate("2024-01-01 10:00:00");
        settings.getPreferences().edit().putBoolean("ShowWelcome", false).putBoolean(SettingKey.IsParentalControlsEnabled.name(), true).commit();
        settings.setParentalControlsUnlocked(true);

        settings.clearUserData();

        SharedPreferences reader = newReader();
        assertFalse(reader.contains(SettingKey.username.name()));
        assertEquals("", settings.getSynchronizedDate());
        assertFalse(settings.isParentalControlsUnlocked());
        assertFalse(reader.getBoolean("ShowWelcome", true));

        settings.resetSession();
        assertTrue(newReader().getBoolean("ShowWelcome", true));
    }

    @Test
    public void unknownStoredValuesFallBackToDefaults() {
        newReader().edit().putString(SettingKey.ApplicationTheme.name(), "PURPLE").putString("CoverSize", "HUGE").commit();
        assertEquals(AppSettings.ThemeMode.BLACK, AppSettings.INSTANCE.getThemeMode());
        assertEquals("MEDIUM", AppSettings.INSTANCE.getCoverSize().name());
    }

    @Test
    public void favoritesChangeTriggersOneReloadOnly() {
        AppSettings settings = AppSettings.INSTANCE;
        settings.setFavoritesChanged(false); // a favorites change of an earlier test in this JVM may be pending
        assertFalse(settings.shouldReloadOnFavoritesChange());
        settings.setFavoritesChanged(true);
        assertTrue(settings.shouldReloadOnFavoritesChange());
        assertFalse(settings.shouldReloadOnFavoritesChange());
    }

    @Test
    public void countryIsStoredByEnglishNameAndFallsBackToTheDeviceCountry() {
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(Country.GERMANY, AppSettings.INSTANCE.getCountry());

            AppSettings.INSTANCE.setCountry(Country.DENMARK);
            assertEquals("Denmark", newReader().getString(BoxSetsPreferenceKey.Country.name(), null));
            assertEquals(Country.DENMARK, AppSettings.INSTANCE.getCountryCode());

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
        assertEquals(Arrays.asList(MovieGroup.DUMMY_ALL), settings.getSelectedGroups(regular));
        assertEquals(AppSettings.ListViewMode.WALL, settings.getViewMode(regular));

        settings.setSelectedGroups(regular, Arrays.asList(MovieGroup.OWNED_FOR_KEEPS, MovieGroup.WISHED));
        settings.setViewMode(regular, AppSettings.ListViewMode.LIST);

        assertEquals(Arrays.asList(MovieGroup.OWNED_FOR_KEEPS, MovieGroup.WISHED), settings.getSelectedGroups(regular));
        assertEquals(Arrays.asList(MovieGroup.DUMMY_ALL), settings.getSelectedGroups(lists));
        assertEquals(AppSettings.ListViewMode.LIST, settings.getListViewMode(regular));
        assertEquals(AppSettings.ListViewMode.DETAILED_LIST, settings.getViewMode(lists));
    }
}
