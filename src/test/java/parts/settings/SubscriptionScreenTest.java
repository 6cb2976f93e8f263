/*
 * Drives the subscription screen through ScreenHost with a fresh database. The first test taps
 * "already purchased" twice, before and after the server records an earlier purchase, and waits
 * for the dialog message to change. The second opens the trial plans from Settings and reads the
 * prices from the plan list. It then taps a plan and gets a purchase-failed dialog, goes back to
 * Settings, hands BillingClient a purchase and restarts the app to see the tier rise. Purchases
 * and products set on BillingClient are cleared after every test.
 */
package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.movies.ApplicationType;
import app.subscription.SubscriptionManager;
import app.subscription.ui.OfferViewHolder;
import app.ui.NavigationHelper.Screen;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import dk.alvelor.mymovies4forandroidfree.R;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import parts.discover.ScreenHost;

/** The subscription screen, opened from Settings, lists the store's plans and leaves the user unpaid; a purchase the test hands the store lifts the tier. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenTest {

    @After
    public void resetStore() {
        // Both lists are set through static calls, so they are reset to keep later tests from
        // seeing them.
        BillingClient.setTestPurchases(null);
        BillingClient.setTestProducts(null);
    }

    @Test
    public void alreadyPurchasedTellsTheEditionsTheAccountBoughtBefore() {
        ScreenHost host = new ScreenHost().freshDatabase().start("ann");
        try {
            host.getActivity().findViewById(R.id.drawer_item_subscription_actions).performClick();
            host.idle();
            // The same button view is kept so it can be tapped again after the server's records
            // change.
            View already = host.shown().requireView().findViewById(R.id.already_purchased);
            already.performClick();
            // The answer arrives later, so the dialog's message is polled until it equals the
            // no-purchase text, within a limit of 10.
            host.waitFor(10, () -> dialogMessage(host).equals(host.getActivity().getString(R.string.dialog_no_purchased_client)));

            // The server records an earlier purchase of the ANDROID_4_PRO edition for this user;
            // the same tap must then give the has-pro4 message.
            host.getServer().recordPriorPurchase("ann", ApplicationType.ANDROID_4_PRO.getInnerName());
            already.performClick();
            host.waitFor(10, () -> dialogMessage(host).equals(host.getActivity().getString(R.string.dialog_message_has_pro4)));
        } finally {
            host.stop();
        }
    }

    /**
     * Returns an empty string when no AlertDialog has been shown or the latest one is closed, so
     * waitFor checks can compare text without null checks.
     */
    private static String dialogMessage(ScreenHost host) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    @Test
    public void trialPlansFromSettingsListTheStoresPlansStayUnpaidAndBackRestoresSettings() {
        ScreenHost host = new ScreenHost().freshDatabase().start("ann");
        try {
            host.getActivity().findViewById(R.id.drawer_item_settings).performClick();
            host.idle();
            // The Settings row is found by its visible text in the preference list, then tapped.
            host.tap(host.row(((PreferenceFragmentCompat) host.shown()).getListView(), "View trial plans"));
            // findViewById gives null until the subscription screen is attached, so the check
            // tests for null before isShown.
            host.waitFor(10, () -> host.getActivity().findViewById(R.id.product_list) != null && host.getActivity().findViewById(R.id.product_list).isShown());
            RecyclerView plans = host.getActivity().findViewById(R.id.product_list);
            // Rows are found by their title text, and their holders are cast to OfferViewHolder to
            // read the price description.
            assertEquals("$1.00 per month", ((OfferViewHolder) plans.getChildViewHolder(host.row(plans, "Monthly"))).getDescriptionView().getText().toString());
            assertEquals("$12.00 per year", ((OfferViewHolder) plans.getChildViewHolder(host.row(plans, "Yearly"))).getDescriptionView().getText().toString());
            // A hidden failure panel shows that loading the products did not fail.
            assertFalse(host.getActivity().findViewById(R.id.loading_products_failed_panel).isShown());

            // the stand-in store takes no payment: the plan tapped leaves the user unpaid
            host.tap(host.row(plans, "Monthly"));
            // Compared with startsWith, so any text after the purchase-failed resource string is
            // allowed.
            host.waitFor(10, () -> dialogMessage(host).startsWith(host.getActivity().getString(R.string.dialog_purchase_failed)));
            assertEquals(ApplicationType.ANDROID_4_FREE, SubscriptionManager.INSTANCE.getUserTier());
            // The dialog is closed first, so the back press acts on the screen and not on the
            // dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            host.getActivity().onBackPressed();
            host.idle();
            // Back from the plans returns to Settings with its chrome restored: toolbar visible
            // and side menu unlocked.
            assertEquals(Screen.SETTINGS, ((app.ui.Screen) host.shown()).getScreen());
            assertEquals(View.VISIBLE, host.getActivity().findViewById(R.id.toolbar).getVisibility());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) host.getActivity().findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));

            // a purchase the test hands the store lifts the tier at the next start
            BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                    "subscription_unlimited", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true, "token")));
            // The purchased subscription_unlimited item is read at the next start, and it sets the
            // tier to ANDROID_4_SUBSCRIPTION.
            host.restart();
            assertEquals(ApplicationType.ANDROID_4_SUBSCRIPTION, SubscriptionManager.INSTANCE.getUserTier());
        } finally {
            host.stop();
        }
    }
}
