package app.ui;

import android.os.Bundle;

/**
 * What every screen shown by MainBaseActivity tells the activity and NavigationHelper: which
 * NavigationHelper.Screen it is, its toolbar title, and the bundles it hands back when it closes.
 */
public interface Screen {
    NavigationHelper.Screen getScreen();

    int getTitleResId();

    default boolean isNavigationBlocked() {
        return false;
    }

    default boolean isTopLevel() {
        return false;
    }

    default Bundle getArgumentsBundle() {
        return null;
    }

    default boolean isPersistent() {
        return false;
    }

    /** The result the previous screen takes with MainBaseActivity.takePendingBundle(). */
    default Bundle getResultBundle() {
        return null;
    }

    default Bundle getStateBundle() {
        return null;
    }

    default boolean isModal() {
        return false;
    }

    /** True when the screen handled the back key itself. */
    default boolean onBackPressed() {
        return false;
    }
}
