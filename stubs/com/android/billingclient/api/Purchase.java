/* Stand-in for Google Play Billing's Purchase; see BillingClient. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private final String purchaseToken;

    /**
     * The library parses a Purchase from its JSON and signature instead.
     */
    public Purchase(String productId, int purchaseState, long purchaseTime, boolean autoRenewing, String purchaseToken) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always one product here; a real purchase may list several.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
