/*
 * Shows how subscription offers handed to the billing client become rows of
 * SubscriptionOffersAdapter. Products are set on BillingClient, SubscriptionManager.initBilling
 * loads them, and getPurchasableProducts feeds the adapter. Each row is then created and bound by
 * hand, just as a RecyclerView would, so its texts can be read. Tapping a row only reports the
 * base plan id and offer id to the adapter's callback; no purchase follows, so the user stays on
 * the free version. The products are set through a static call and cleared after each test.
 */
package parts.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import app.subscription.SubscriptionManager;
import app.subscription.ui.OfferViewHolder;
import app.subscription.ui.SubscriptionOffersAdapter;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's subscription offers are listed with their price and trial; the user stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionOffersTest {

    @After
    public void resetStore() {
        // Clears the products, so billing in a later test starts with none.
        BillingClient.setTestProducts(null);
    }

    /**
     * The purchase token is the plan id plus "-token". Phases keep the order given; a free first
     * phase is what shows as a trial.
     */
    private static ProductDetails.SubscriptionOfferDetails offer(String plan, String offerId, ProductDetails.PricingPhase... phases) {
        return new ProductDetails.SubscriptionOfferDetails(plan, offerId, plan + "-token",
                new ProductDetails.PricingPhases(Arrays.asList(phases)));
    }

    /**
     * Creates a holder in a bare FrameLayout parent with view type 0 and binds it at the position,
     * as RecyclerView does.
     */
    private static OfferViewHolder bind(SubscriptionOffersAdapter adapter, int position) {
        OfferViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void offersFromTheStoreAreListedAndChoosingOneReportsIt() {
        // Three offers, with amounts in micros (19_990_000 is 19.99). The first is a yearly plan
        // with a free P7D phase, then $19.99 per P1Y. The second is a monthly plan with one phase
        // and a null offer id. The third has plan id "lifetime" and one P1Y phase.
        BillingClient.setTestProducts(Collections.singletonList(new ProductDetails("subscription_unlimited", Arrays.asList(
                offer("unlimited-yearly", "trial", new ProductDetails.PricingPhase("Free", 0, "P7D"),
                        new ProductDetails.PricingPhase("$19.99", 19_990_000, "P1Y")),
                offer("unlimited-monthly", null, new ProductDetails.PricingPhase("$2.99", 2_990_000, "P1M")),
                offer("lifetime", null, new ProductDetails.PricingPhase("$50", 50_000_000, "P1Y"))))));
        SubscriptionManager.INSTANCE.initBilling(RuntimeEnvironment.getApplication(), null);

        // A two-slot array lets the lambda record the base plan id and offer id it is given.
        String[] chosen = new String[2];
        SubscriptionOffersAdapter adapter = new SubscriptionOffersAdapter(SubscriptionManager.INSTANCE.getPurchasableProducts(),
                (basePlanId, offerId) -> { chosen[0] = basePlanId; chosen[1] = offerId; });
        // One row per offer; the unknown plan still gets a row.
        assertEquals(3, adapter.getItemCount());

        OfferViewHolder yearly = bind(adapter, 0);
        assertEquals("Yearly", yearly.getTitleView().getText().toString());
        // The free P7D phase becomes "7 days free trial" in the details. The description joins it
        // with the next phase: P1Y at $19.99 reads "then $19.99 per year".
        assertEquals("7 days free trial", yearly.getDetailsView().getText().toString());
        assertEquals("7 days free, then $19.99 per year", yearly.getDescriptionView().getText().toString());

        OfferViewHolder monthly = bind(adapter, 1);
        assertEquals("Monthly", monthly.getTitleView().getText().toString());
        // With a single paid phase there is no trial text, only price and period.
        assertEquals("$2.99 per month", monthly.getDescriptionView().getText().toString());

        // a plan that is neither yearly nor monthly is shown as an error
        OfferViewHolder unknown = bind(adapter, 2);
        // The lifetime plan's phase is P1Y, yet its title is the unknown-error text, so the period
        // alone does not make a row Yearly.
        assertEquals(RuntimeEnvironment.getApplication().getString(dk.alvelor.mymovies4forandroidfree.R.string.unknown_error),
                unknown.getTitleView().getText().toString());

        // Clicks go to the row's parent view. The monthly offer's null offer id reaches the
        // callback as null.
        monthly.getParentView().performClick();
        assertEquals("unlimited-monthly", chosen[0]);
        assertNull(chosen[1]);
        yearly.getParentView().performClick();
        // The yearly row reports its "trial" offer id.
        assertEquals("trial", chosen[1]);
        // Choosing an offer buys nothing, so the free version is still in effect.
        assertTrue(SubscriptionManager.INSTANCE.isFreeVersion());
    }
}
