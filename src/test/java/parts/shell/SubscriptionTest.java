/*
 * Tests SubscriptionManager.INSTANCE, whose status, tier and access are derived from the purchases
 * and products that BillingClient's test hooks return. Each test sets the hooks, re-reads them
 * through refreshFromStore and checks the results. The manager keeps state between refreshes, so
 * order matters: NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED only appears after an earlier refresh found a
 * subscription. resetStore clears both hooks after each test.
 */
package parts.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import app.movies.ApplicationType;
import app.subscription.SubscriptionManager;
import app.subscription.SubscriptionManager.PurchaseResult;
import app.subscription.SubscriptionManager.SubscriptionStatus;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's tier: the free edition, lifted by a Play subscription that only the store can grant. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @After
    public void resetStore() {
        // The hooks are static, so they are cleared to keep one test's purchases out of the next
        // test.
        BillingClient.setTestPurchases(null);
        BillingClient.setTestProducts(null);
    }

    private void refreshFromStore() {
        // initBilling reads the store's current test purchases again.
        SubscriptionManager.INSTANCE.initBilling(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void freshInstallIsTheLimitedFreeTier() {
        // Confirms the test application is the app's own class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyMoviesApp);
        refreshFromStore();
        assertTrue(SubscriptionManager.INSTANCE.isFreeVersion());
        assertEquals(SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED, SubscriptionManager.INSTANCE.getSubscriptionStatus());
        assertTrue(SubscriptionManager.INSTANCE.isFreeTier());
        assertFalse(SubscriptionManager.INSTANCE.hasPremiumAccess());
        assertEquals(ApplicationType.ANDROID_4_FREE, SubscriptionManager.INSTANCE.getUserTier());
    }

    @Test
    public void subscriptionLiftsTheTierAndItsEndIsRemembered() {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                SubscriptionManager.INSTANCE.getPurchaseProductId(), Purchase.PurchaseState.PURCHASED, 1000L, true, "token")));
        refreshFromStore();
        assertEquals(SubscriptionStatus.SUBSCRIBED, SubscriptionManager.INSTANCE.getSubscriptionStatus());
        assertTrue(SubscriptionManager.INSTANCE.isSubscribedAndPaid());
        assertEquals(ApplicationType.ANDROID_4_SUBSCRIPTION, SubscriptionManager.INSTANCE.getUserTier());

        // With the purchase removed, the manager still remembers the earlier subscription, so the
        // status says it was subscribed while the tier drops back to free.
        BillingClient.setTestPurchases(null);
        refreshFromStore();
        assertEquals(SubscriptionStatus.NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED, SubscriptionManager.INSTANCE.getSubscriptionStatus());
        assertTrue(SubscriptionManager.INSTANCE.isFreeTier());
        assertEquals(ApplicationType.ANDROID_4_FREE, SubscriptionManager.INSTANCE.getUserTier());
    }

    @Test
    public void pendingOrCancelledPurchasesDoNotPay() {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                SubscriptionManager.INSTANCE.getPurchaseProductId(), Purchase.PurchaseState.PENDING, 1000L, false, "token")));
        refreshFromStore();
        // A pending purchase of the right product is reported as PENDING_PURCHASE and does not
        // count as paid.
        assertEquals(SubscriptionStatus.PENDING_PURCHASE, SubscriptionManager.INSTANCE.getSubscriptionStatus());
        assertFalse(SubscriptionManager.INSTANCE.isSubscribedAndPaid());

        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "another_product", Purchase.PurchaseState.PURCHASED, 1000L, true, "token")));
        refreshFromStore();
        assertFalse(SubscriptionManager.INSTANCE.isSubscribedAndPaid());
    }

    @Test
    public void purchaseOfAnOfferTheStoreDoesNotHaveFails() {
        // No test products are set, so the store lists no products at all.
        refreshFromStore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<PurchaseResult> result = new AtomicReference<>();
        SubscriptionManager.INSTANCE.startPurchase(activity, "monthly", null, null, (status, reason) -> result.set(status));
        // The callback must run before startPurchase returns, because the value is read right
        // after the call; "monthly" is missing from the empty list.
        assertEquals(PurchaseResult.SELECTED_PRODUCT_MISSING_IN_PRODUCTS_LIST, result.get());
        assertFalse(SubscriptionManager.INSTANCE.isSubscribedAndPaid());
    }

    @Test
    public void triedWithoutAccountIsATemporaryAccount() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "tmp-1234").commit();
        assertTrue(SubscriptionManager.INSTANCE.hasTemporaryAccount());
    }
}
