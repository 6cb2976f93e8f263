/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play
 * Store on a device. It has no store behind it: it answers "unpaid" (no purchases, and a
 * purchase flow that ends as unavailable) unless a test itself hands it purchases through
 * setTestPurchases. It offers each product the app asks for as a monthly and a yearly plan,
 * or the products a test hands it through setTestProducts. Only the members the app calls are here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BillingClient {

    public interface BillingClientStateListener {
        void onBillingSetupFinished(BillingResult result);

        void onBillingServiceDisconnected();
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, List<ProductDetails> details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<ProductDetails> testProducts = new ArrayList<>();

    /** For tests only: the purchases the "store" reports from now on. */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases.clear();
        if (purchases != null) testPurchases.addAll(purchases);
    }

    /** For tests only: the products the "store" offers from now on. */
    public static void setTestProducts(List<ProductDetails> products) {
        testProducts.clear();
        if (products != null) testProducts.addAll(products);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : testProducts) {
            if (productIds.contains(details.getProductId())) found.add(details);
        }
        if (testProducts.isEmpty()) {
            // each product asked for, as a monthly and a yearly plan at 1.00 a month
            for (String productId : productIds) {
                found.add(new ProductDetails(productId, Arrays.asList(plan(productId, "monthly", 1, "P1M"), plan(productId, "yearly", 12, "P1Y"))));
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    private static ProductDetails.SubscriptionOfferDetails plan(String productId, String period, int months, String isoPeriod) {
        ProductDetails.PricingPhase price = new ProductDetails.PricingPhase(String.format(Locale.US, "$%d.00", months), months * 1_000_000L, isoPeriod);
        return new ProductDetails.SubscriptionOfferDetails(productId + "-" + period, null, productId + "-" + period + "-token",
                new ProductDetails.PricingPhases(Collections.singletonList(price)));
    }

    public void queryPurchasesAsync(PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(testPurchases));
    }

    /** No store to pay in: the flow ends at once as unavailable. */
    public BillingResult launchBillingFlow(Activity activity, String offerToken) {
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available");
        if (listener != null) listener.onPurchasesUpdated(result, null);
        return result;
    }
}
