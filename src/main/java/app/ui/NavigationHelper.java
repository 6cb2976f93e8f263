/*
 * Defines the app's screen identifiers and the setup that runs each time a screen is shown.
 * showScreen finds the hosting activity from the fragment kind. If that is the main activity, it
 * sets the action bar title, marks the drawer item, and chooses the allowed orientation and the
 * drawer toggle icon for the screen. Last, it checks for a pending parental-control passcode
 * result, and a successful one tagged for settings unlocks parental control and opens the settings
 * screen.
 */
package app.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.database.ItemDatabase;
import app.passcode.PasscodeFragment;
import app.settings.SettingsBaseFragment;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer;
import settings.AppSettings;

/**
 * Abstract, with only static members and a nested enum, so it is used without creating instances.
 */
public abstract class NavigationHelper {
    /**
     * Constants are identified by ordinal in fromOrdinal and by name in getFragmentTag. Inserting,
     * reordering or renaming them therefore changes what stored ordinals and tags map to.
     */
    public enum Screen {
        UNDEFINED,
        COLLECTION_VIEW,
        PERSONS,
        RELEASES,
        TRAILERS,
        GET_IMDB_ID,
        REMOTE,
        WHS,
        SETTINGS,
        PERSON_DETAILS,
        ONLINE_COLLECTION_SETTINGS,
        INTERFACE_CUSTOMIZATION_SETTINGS,
        COLLECTION_SEARCH_SETTINGS,
        LIST_CUSTOMIZATION_SETTINGS,
        BOX_SETS_SETTINGS,
        PROMPT_FOR_PERSONALIZATION_SETTINGS,
        CLEAR_COLLECTION_SETTINGS,
        DELETE_USER_ACCOUNT_SETTINGS,
        PARENTAL_CONTROL_SETTINGS,
        PARENTAL_CONTROL_PASSCODE,
        NEWS_SELLER_SETTINGS,
        REMOTE_SETTINGS,
        TRAKT_TV_INTEGRATION_SETTINGS,
        CREATE_PASSWORD,
        SOCIAL_NETWORKS_SETTINGS,
        ADD_WMC_PLAYER_SETTINGS,
        ADD_DUNE_PLAYER_SETTINGS,
        ADD_XBMC_PLAYER_SETTINGS,
        ADD_DUNE_BRIDGE_PLAYER_SETTINGS,
        COLLECTION_ITEM_DETAILS,
        DOWNLOADS,
        COMMENTS,
        REVIEWS,
        MOVIE_DISC_COPIER,
        MUSIC_DISC_COPIER,
        MONITORING,
        VIDEO_CONVERTER,
        SERVER_ITEM_PROPERTIES,
        LOAN_INFO_EDITOR,
        SEARCH_ITEM,
        CONTRIBUTE_DISC_TITLE,
        CONTRIBUTE_MOVIE_TITLE,
        CONTRIBUTE_MOVIECOLLECTION_TITLE,
        CONTRIBUTE_TVSERIES_TITLE,
        CREATE_DISC_TITLE,
        CREATE_MOVIE,
        CREATE_TVSERIES,
        CREATE_MOVIE_COLLECTION,
        CREATE_LIST,
        SEARCH_LIST,
        CREATE_EPISODE,
        REPORT_MISSING_DISC_TITLE,
        REPORT_MISSING_MOVIE,
        REPORT_MISSING_TV_SERIES,
        ADD_MISSING_DATA_LIST,
        WATCHED_EVENTS_EDITOR,
        CATEGORIES_EDITOR,
        ADD_CATEGORY,
        MOVIE_AND_SERIES_TYPE_EDITOR,
        EDIT_TEXT,
        REMOTE_MOUSE_AND_KEYBOARD,
        REMOTE_MOUSE_AND_KEYBOARD_SETTINGS,
        COVER_SIZE_SETTINGS,
        CONNECTED_ITEMS,
        CONNECTED_LISTS,
        BARCODE_SCANNER,
        BATCH_SCAN_RESULTS,
        COLLECTION_FILTER_LIST,
        EDIT_COLLECTION_FILTER,
        COLLECTION_FILTER_PROPERTY,
        SHOW_URL,
        ADD_WATCHED_EVENT,
        BOX_SETS_IMPORT,
        FRIENDS,
        STATISTICS,
        USER_PROFILE,
        EDIT_PROFILE,
        SEARCH_FRIENDS,
        FRIENDS_BLACK_LIST,
        FRIEND_COLLECTION,
        IN_FRIENDS_COLLECTIONS,
        ADD_MISSING_DATA_FIELD,
        SELECT_POSTER,
        SELECT_BACKDROP,
        PERSONAL_DATA_EDITOR,
        ADDING_QUEUE,
        PICK_TWO_IMAGES,
        COPY_COLLECTION,
        LOGIN,
        LOST_ACCOUNT,
        TRAKT_TV_INTEGRATION_WEB_VIEW,
        TRAILERS_SEARCH_IN_SERVICE,
        SEASONS_AND_EPISODES_LIST,
        COVER_VIEWER,
        STARTUP,
        SPLASH,
        WELCOME,
        REGISTER,
        PURCHASE_DETAILS_EDITOR,
        GROUPS,
        WHS_CONNECTION,
        SHAKE_EVENT_ADJUSTING,
        SEARCH_MOVIE,
        DISCOVER_MOVIE_COLLECTIONS,
        EDIT_PHYSICAL_DISC_FRAGMENT,
        EDIT_TAGS,
        SUBSCRIPTIONS,
        UPGRADE_DATABASE;

        /**
         * Scans all values for a matching ordinal. Anything outside 0 to values().length - 1, such
         * as -1, falls through to UNDEFINED, which is itself ordinal 0.
         */
        public static Screen fromOrdinal(int ordinal) {
            for (Screen item : Screen.values()) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }

            return Screen.UNDEFINED;
        }

        /**
         * For example, SHOW_URL gives "fragment_SHOW_URL", so each constant has its own tag.
         */
        public String getFragmentTag() {
            return "fragment_" + this.name();
        }
    }

    public static void showScreen(app.ui.Screen screen) {
        // A blocked screen changes nothing: no title, drawer, orientation or passcode handling.
        if (screen.isNavigationBlocked())
            return;

        // Only these three fragment kinds yield an activity. Any other Screen implementation
        // leaves it null, the instanceof test below then fails, and the call does nothing further.
        FragmentActivity activity = null;
        if (screen instanceof ScreenFragment) activity = ((ScreenFragment)screen).getActivity();
        else if (screen instanceof BasePlainFragment)
            activity = ((BasePlainFragment) screen).getActivity();
        else if (screen instanceof SettingsBaseFragment)
            activity = ((SettingsBaseFragment) screen).getActivity();

        if (activity instanceof MainBaseActivity) {
            final MainBaseActivity mainActivity = (MainBaseActivity) activity;

            // Item details keep whatever title is already shown, and other screens whose title
            // resource is 0 get an empty title.
            if (screen.getScreen() != Screen.COLLECTION_ITEM_DETAILS)
                mainActivity.getActionBarController().setTitle(screen.getTitleResId() != 0 ? mainActivity.getString(screen.getTitleResId()) : "");

            mainActivity.getDrawer().setSelectedItem(screen, true);

            // Every branch sets both the orientation and the toggle icon, so a screen shown after
            // REMOTE does not stay locked to portrait. Each branch uses the back arrow except
            // COLLECTION_VIEW, which may show the hamburger.
            switch (screen.getScreen()) {
                case REMOTE:
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait mode
                    mainActivity.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
                    break;

                // On tablets, as told by R.bool.isTablet, these screens may rotate freely, while
                // on phones they are held in portrait. SUBSCRIPTIONS and the barcode screens below
                // follow the same rule.
                case STARTUP:
                case LOGIN:
                case LOST_ACCOUNT:
                case REGISTER:
                    if (mainActivity.getResources().getBoolean(R.bool.isTablet))
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait mode
                    mainActivity.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
                    break;

                case COLLECTION_VIEW:
                    if (mainActivity.getResources().getBoolean(R.bool.isTablet)) {
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    else {
                        // On phones the collection may rotate only when the landscape setting is
                        // on.
                        if (AppSettings.instance.isLandscapeEnabled())
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        else
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    // Missing collection settings count as 0. The hamburger shows when there are
                    // no collection settings, and the back arrow when the count is 1 or more.
                    if ((ItemDatabase.instance.getCollectionSettings() != null ? ItemDatabase.instance.getCollectionSettings().getCount() : 0) > 0)
                        mainActivity.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
                    else
                        mainActivity.setToggleIndicator(Drawer.NavigationIcon.HAMBURGER);
                    break;

                case SUBSCRIPTIONS:
                    if (mainActivity.getResources().getBoolean(R.bool.isTablet))
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait mode
                    mainActivity.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
                    break;

                case BARCODE_SCANNER:
                case BATCH_SCAN_RESULTS:
                    if (mainActivity.getResources().getBoolean(R.bool.isTablet))
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait mode
                    mainActivity.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
                    break;

                // Unlisted screens may rotate freely on any device and show the back arrow.
                default:
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    mainActivity.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW);
                    break;
            }

            // Runs last, after the UI is set for the screen being shown, and on every unblocked
            // call that reaches the main activity.
            handleParentalPasscodeResult(mainActivity);
        }
    }

    /**
     * Acts only on a result from the parental passcode screen. getPendingBundle must return
     * non-null whenever that screen is pending, since the bundle is read without a null check.
     */
    private static void handleParentalPasscodeResult(final MainBaseActivity activity) {
        if (activity.hasPendingFragment(Screen.PARENTAL_CONTROL_PASSCODE)) {
            final Bundle bundle = activity.getPendingBundle();
            // A missing Success key reads as false and a missing Tag as null, so an incomplete
            // result is ignored.
            final boolean success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name(), false);
            final String tag = bundle.getString(PasscodeFragment.ResultKey.Tag.name(), null);
            if (success && !TextUtils.isEmpty(tag)) {
                // A result with any other tag is not taken here and stays pending.
                if (tag.equals("TAG_PARENTAL_CONTROL_PASSCODE_FOR_SETTINGS")) {
                    // The bundle is taken first, removing the result before SETTINGS is opened.
                    activity.takePendingBundle();

                    // The flag is set before openFragment, so settings opens with parental control
                    // already unlocked.
                    AppSettings.instance.setParentalControlUnlocked(true);

                    activity.openFragment(Screen.SETTINGS);
                }
            }
        }
    }
}
