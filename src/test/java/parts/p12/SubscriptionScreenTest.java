package parts.p12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.movies.ApplicationType;
import app.subscription.SubscriptionManager;
import app.ui.NavigationHelper.Screen;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import parts.discover.ScreenHost;

/** J135: the subscription screen, opened through the main activity, shows the unpaid state; a purchase the test hands the store lifts the tier. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenTest {

    @After
    public void resetStore() {
        BillingClient.setTestPurchases(null);
        BillingClient.setTestProducts(null);
    }

    @Test
    public void alreadyPurchasedTellsTheEditionsTheAccountBoughtBefore() {
        ScreenHost host = new ScreenHost().freshDatabase().start("ann");
        try {
            host.getActivity().findViewById(R.id.drawer_item_subscription_actions).performClick();
            host.idle();
            View already = host.shown().requireView().findViewById(R.id.already_purchased);
            already.performClick();
            host.waitFor(10, () -> dialogMessage(host).equals(host.getActivity().getString(R.string.dialog_no_purchased_client)));

            host.getServer().recordPriorPurchase("ann", ApplicationType.ANDROID_4_PRO.getInnerName());
            already.performClick();
            host.waitFor(10, () -> dialogMessage(host).equals(host.getActivity().getString(R.string.dialog_message_has_pro4)));
        } finally {
            host.stop();
        }
    }

    private static String dialogMessage(ScreenHost host) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    @Test
    public void unpaidScreenThenAPurchaseFromTheStoreChangesTheTier() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.openFragment(Screen.SUBSCRIPTIONS);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();

        assertEquals("Start a free trial", ((TextView) root.findViewById(R.id.subscription_title)).getText().toString());
        // the store stand-in offers nothing: the failed panel with its retry button shows
        assertEquals(View.VISIBLE, root.findViewById(R.id.loading_products_failed_panel).getVisibility());
        assertEquals(ApplicationType.ANDROID_4_FREE, SubscriptionManager.INSTANCE.getUserTier());

        BillingClient.setTestProducts(Collections.singletonList(new ProductDetails("subscription_unlimited", Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("unlimited-monthly", null, "monthly-token", new ProductDetails.PricingPhases(
                        Collections.singletonList(new ProductDetails.PricingPhase("$2.99", 2_990_000, "P1M"))))))));
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "subscription_unlimited", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true, "token")));
        root.findViewById(R.id.load_products_again_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, root.findViewById(R.id.product_list).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.loading_products_failed_panel).getVisibility());
        assertEquals(ApplicationType.ANDROID_4_SUBSCRIPTION, SubscriptionManager.INSTANCE.getUserTier());
    }
}
