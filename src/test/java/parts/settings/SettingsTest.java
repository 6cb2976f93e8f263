package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import settings.AppSettings;
import settings.SettingKey;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
    }

    /** A reader of the app's default preferences file, independent of AppSettings. */
    private SharedPreferences newReader() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void credentialsWrittenThroughAppSettingsAreReadBackByANewReader() {
        assertFalse(AppSettings.INSTANCE.hasAccount(context));

        AppSettings.INSTANCE.saveCredentials("alice", "secret");
        AppSettings.INSTANCE.setThemeMode(AppSettings.ThemeMode.WHITE);

        SharedPreferences reader = newReader();
        assertEquals("alice", reader.getString(SettingKey.username.name(), null));
        assertEquals("secret", reader.getString(SettingKey.password.name(), null));
        assertEquals("WHITE", reader.getString(SettingKey.ApplicationTheme.name(), null));
        assertTrue(AppSettings.INSTANCE.isUserLoggedIn());
        assertEquals(AppSettings.ThemeMode.WHITE, AppSettings.instance.getTheme());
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
        settings.getPreferences().edit().putBoolean("ShowWelcome", false).commit();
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
        assertFalse(settings.shouldReloadOnFavoritesChange());
        settings.setFavoritesChanged(true);
        assertTrue(settings.shouldReloadOnFavoritesChange());
        assertFalse(settings.shouldReloadOnFavoritesChange());
    }
}
