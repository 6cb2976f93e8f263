/*
 * Tracks which tier the user is on and talks to Play Billing about its single subscription
 * product. initBilling must run first: it builds or reuses the client, then chains setup, the
 * product's offers (kept in purchasableProducts for startPurchase) and the owned purchases, which
 * applyPurchases turns into a status. storeStatus holds that status in memory for this run, writes
 * it to the preferences with a purchase's time and token, and then recomputes userTier. A purchase
 * flow started by startPurchase ends in onPurchasesUpdated, which applies the new purchases and
 * answers the one waiting listener. Tier checks such as isFreeTier and hasPremiumAccess combine
 * the package name with the in-memory status.
 */
package app.subscription

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import app.database.ItemDatabase
import app.movies.ApplicationType
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import settings.AppSettings

/**
 * The user's tier: the paid or free edition of the app, and in the free edition the Google Play
 * subscription that lifts its limits. Only Play Billing's answer in this run makes a user paid; the
 * preferences keep the last answer as the previous status, which the next answer is compared with.
 */
object SubscriptionManager {

    /**
     * Statuses are persisted by name, so renaming a constant makes old stored values read back as
     * UNDEFINED, as does a missing value.
     */
    enum class SubscriptionStatus {
        UNDEFINED, NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED, NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED, SUBSCRIBED,
        SUBSCRIBED_AND_ABOUT_TO_EXPIRE, PENDING_PURCHASE
    }

    enum class PlanType { MONTHLY, YEARLY }

    enum class PurchaseResult {
        USER_CANCEL, SUCCESS, CARD_FAILED, NETWORK_ISSUES, SUBSCRIPTION_IS_NOT_AVAILABLE_IN_COUNTRY, UNKNOWN_ERROR,
        PURCHASE_PENDING, SELECTED_PRODUCT_MISSING_IN_PRODUCTS_LIST
    }

    enum class StatusCode { OK, BILLING_UNAVAILABLE, ERROR }

    interface StatusListener {
        fun onResult(updateStatus: StatusCode, result: String?)
    }

    interface PurchaseListener {
        fun onResult(purchaseStatus: PurchaseResult, reason: String?)
    }

    /**
     * The only product that is queried, bought and matched in purchases; both getPurchaseProductId
     * and getPurchaseProductIdentifier return it.
     */
    private const val PRODUCT_ID = "subscription_unlimited"
    private const val KEY_STATUS = "SubscriptionStatus"
    private const val KEY_BASE_PLAN = "SubscriptionBasePlanId"
    private const val KEY_OFFER_TOKEN = "SubscriptionOfferToken"
    private const val KEY_PURCHASE_TIME = "SubscriptionPurchaseTime"
    private const val ORIGINAL_APP_PACKAGE = "dk.alvelor.mymovies4forandroidpro"

    /**
     * Stays the free tier until updateUserTier runs, which storeStatus does after a stored billing
     * answer.
     */
    private var userTier = ApplicationType.ANDROID_4_FREE
    /**
     * Kept in memory only, so every run starts as UNDEFINED, and therefore not subscribed, until
     * billing answers.
     */
    private var status: SubscriptionStatus? = null
    /**
     * Set by applyPurchases to the stored status just before that stored status is overwritten.
     */
    private var previousStatus: SubscriptionStatus? = null
    private var billingClient: BillingClient? = null
    private val purchasableProducts = ArrayList<SubscriptionOfferDetails>()
    private var purchaseListener: PurchaseListener? = null

    /**
     * Null when AppSettings throws IllegalStateException; callers then read null or UNDEFINED and
     * skip their writes.
     */
    private fun preferences() = try {
        AppSettings.getPreferences()
    } catch (e: IllegalStateException) {
        null
    }

    /** This build is the free edition when its package name says so. */
    fun isFreeVersion(): Boolean = MyMoviesApp.packageName.contains("free")

    fun isPaidVersion(): Boolean = !isFreeVersion()

    /**
     * True only for the two SUBSCRIBED states; PENDING_PURCHASE does not count.
     */
    val isSubscribedAndPaid: Boolean
        get() = getSubscriptionStatus() == SubscriptionStatus.SUBSCRIBED ||
                getSubscriptionStatus() == SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE

    /** The free tier's collection holds its 50 titles, so adding and creating stop; its callers also name it isPlusUser. */
    fun isLimitReached(): Boolean = isFreeTier() && ItemDatabase.countItems() >= 50

    /**
     * Returns the same value as isLimitReached.
     */
    fun isPlusUser(): Boolean = isLimitReached()

    /** The free edition without a subscription, held to the tier's title limit. */
    fun isFreeTier(): Boolean = isFreeVersion() && !isSubscribedAndPaid

    fun hasPremiumAccess(): Boolean = isPaidVersion() || isSubscribedAndPaid

    /** Accounts made by "try without account" are named tmp-<guid>. */
    fun hasTemporaryAccount(): Boolean = AppSettings.getUsername().startsWith("tmp-")

    fun getUserTier(): ApplicationType = userTier

    /**
     * The paid edition wins over any subscription; a subscription counts only through this run's
     * billing status.
     */
    fun updateUserTier() {
        userTier = when {
            isPaidVersion() -> ApplicationType.ANDROID_4_PRO
            isSubscribedAndPaid -> ApplicationType.ANDROID_4_SUBSCRIPTION
            else -> ApplicationType.ANDROID_4_FREE
        }
    }

    /** The status billing reported last in this run; UNDEFINED until billing answers. */
    fun getSubscriptionStatus(): SubscriptionStatus = status ?: SubscriptionStatus.UNDEFINED

    /** The status stored before billing's last answer, to compare that answer with. */
    fun readPreviousSubscriptionStatus(): SubscriptionStatus = previousStatus ?: readStoredStatus()

    private fun readStoredStatus(): SubscriptionStatus {
        // No preferences, no stored value and a name that matches no constant all give UNDEFINED.
        val stored = preferences()?.getString(KEY_STATUS, null) ?: return SubscriptionStatus.UNDEFINED
        return SubscriptionStatus.values().firstOrNull { it.name == stored } ?: SubscriptionStatus.UNDEFINED
    }

    private fun storeStatus(newStatus: SubscriptionStatus, purchase: Purchase?) {
        // Set before the preferences check, so the status for this run changes even when nothing
        // can be written.
        status = newStatus
        val editor = preferences()?.edit() ?: return
        editor.putString(KEY_STATUS, newStatus.name)
        // This is the first PURCHASED, else PENDING, purchase passed in by applyPurchases; with
        // none, the earlier time and token stay stored.
        if (purchase != null) {
            editor.putString(KEY_PURCHASE_TIME, purchase.purchaseTime.toString())
            editor.putString(KEY_OFFER_TOKEN, purchase.purchaseToken)
        }
        editor.apply()
        // Runs only when preferences were available, since the method returns early otherwise.
        updateUserTier()
    }

    fun getDaysUntilExpiry(): Int {
        // This is the stored purchase time; without one, or with text that is not a number, the
        // result is -1.
        val purchased = getPurchaseToken()?.toLongOrNull() ?: return -1
        val periodDays = if (parsePlanType(getBasePlanId()) == PlanType.YEARLY) 365 else 30
        val elapsedDays = ((System.currentTimeMillis() - purchased) / 86_400_000L).toInt()
        // Days left in the current period, counting whole periods from the purchase. A monthly
        // plan bought 40 days ago gives 40 % 30 = 10 and 30 - 10 = 20. On an exact multiple, such
        // as day 30, the result is 30, never 0. Any plan not parsed as yearly uses 30 days.
        return periodDays - elapsedDays % periodDays
    }

    fun getPurchaseProductId(): String = PRODUCT_ID

    fun getPurchaseProductIdentifier(): String = PRODUCT_ID

    fun getBasePlanId(): String? = preferences()?.getString(KEY_BASE_PLAN, null)

    fun getOfferToken(): String? = preferences()?.getString(KEY_OFFER_TOKEN, null)

    /** The time of the first purchase in epoch milliseconds, as text. */
    fun getPurchaseToken(): String? = preferences()?.getString(KEY_PURCHASE_TIME, null)

    /**
     * Returns a copy, so callers cannot change the list that startPurchase matches against.
     */
    fun getPurchasableProducts(): ArrayList<SubscriptionOfferDetails> = ArrayList(purchasableProducts)

    /**
     * Matching is by substring with monthly tested first: an id containing both words is MONTHLY,
     * and one containing neither gives null.
     */
    fun parsePlanType(basePlanId: String?): PlanType? = when {
        basePlanId == null -> null
        basePlanId.contains("monthly") -> PlanType.MONTHLY
        basePlanId.contains("yearly") -> PlanType.YEARLY
        else -> null
    }

    /**
     * Connects to billing, reads the subscription offers and the user's purchases, stores the
     * resulting status and reports to the listener.
     */
    fun initBilling(context: Context, listener: StatusListener?) {
        // The client is reused across calls, so the purchase listener is attached only when it is
        // first built.
        val client = billingClient ?: BillingClient.newBuilder(context)
            .setListener { result, purchases -> onPurchasesUpdated(result.responseCode, purchases, result.debugMessage) }
            .enablePendingPurchases()
            .build()
        billingClient = client
        client.startConnection(object : BillingClient.BillingClientStateListener {
            override fun onBillingSetupFinished(result: com.android.billingclient.api.BillingResult) {
                // Offers and purchases are queried only after a successful setup.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    listener?.onResult(StatusCode.BILLING_UNAVAILABLE, result.debugMessage)
                    return
                }
                // Whatever the query's result, the offers are rebuilt from the details list; an
                // empty list leaves none, and startPurchase then answers
                // SELECTED_PRODUCT_MISSING_IN_PRODUCTS_LIST.
                client.queryProductDetailsAsync(listOf(PRODUCT_ID)) { _, details ->
                    purchasableProducts.clear()
                    details.forEach { product -> product.subscriptionOfferDetails?.let { purchasableProducts.addAll(it) } }
                    // Purchases are read only after the offers are stored, so an OK to the
                    // listener means both are current.
                    client.queryPurchasesAsync { queryResult, purchases ->
                        if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            applyPurchases(purchases)
                            listener?.onResult(StatusCode.OK, null)
                        } else {
                            listener?.onResult(StatusCode.ERROR, queryResult.debugMessage)
                        }
                    }
                }
            }

            // Reports again through the same listener if the connection drops after setup.
            override fun onBillingServiceDisconnected() {
                listener?.onResult(StatusCode.BILLING_UNAVAILABLE, null)
            }
        })
    }

    private fun applyPurchases(purchases: List<Purchase>) {
        // Purchases of other products are ignored.
        val own = purchases.filter { it.products.contains(PRODUCT_ID) }
        val purchased = own.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val pending = own.firstOrNull { it.purchaseState == Purchase.PurchaseState.PENDING }
        // Read before storeStatus overwrites it, so previousStatus keeps the prior answer for
        // readPreviousSubscriptionStatus.
        val previous = readStoredStatus()
        previousStatus = previous
        // Any stored status other than UNDEFINED or never-subscribed counts, PENDING_PURCHASE
        // included. A stored SUBSCRIBED with no purchase now gives
        // NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED; nothing stored gives
        // NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED.
        val wasSubscribed = previous != SubscriptionStatus.UNDEFINED &&
                previous != SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED
        val newStatus = when {
            // A purchased subscription that does not renew still counts as active, marked as about
            // to expire.
            purchased != null && purchased.isAutoRenewing -> SubscriptionStatus.SUBSCRIBED
            purchased != null -> SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE
            pending != null -> SubscriptionStatus.PENDING_PURCHASE
            wasSubscribed -> SubscriptionStatus.NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED
            else -> SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED
        }
        storeStatus(newStatus, purchased ?: pending)
    }

    private fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?, message: String?) {
        // Updates that arrive with no purchase flow waiting are dropped without being applied.
        val listener = purchaseListener ?: return
        // Cleared before answering, so each startPurchase call gets one result.
        purchaseListener = null
        val result = when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                applyPurchases(purchases ?: emptyList())
                // The status just stored decides the outcome: a pending-only purchase gives
                // PURCHASE_PENDING.
                if (getSubscriptionStatus() == SubscriptionStatus.PENDING_PURCHASE) PurchaseResult.PURCHASE_PENDING else PurchaseResult.SUCCESS
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseResult.USER_CANCEL
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> PurchaseResult.NETWORK_ISSUES
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> PurchaseResult.SUBSCRIPTION_IS_NOT_AVAILABLE_IN_COUNTRY
            else -> PurchaseResult.UNKNOWN_ERROR
        }
        listener.onResult(result, message)
    }

    /** Starts the store's purchase flow for the offer of the given base plan. */
    fun startPurchase(activity: Activity, basePlanId: String?, offerId: String?, oldPurchaseToken: String?, listener: PurchaseListener) {
        // A null offerId matches the first offer of that base plan, in the order billing listed
        // them.
        val offer = purchasableProducts.firstOrNull { it.basePlanId == basePlanId && (offerId == null || it.offerId == offerId) }
        val client = billingClient
        // This is also the answer when initBilling has not yet built a client.
        if (offer == null || client == null) {
            listener.onResult(PurchaseResult.SELECTED_PRODUCT_MISSING_IN_PRODUCTS_LIST, null)
            return
        }
        // Stored before the flow launches, so that parsePlanType and getDaysUntilExpiry use the
        // chosen plan.
        preferences()?.edit()?.putString(KEY_BASE_PLAN, basePlanId)?.apply()
        purchaseListener = listener
        client.launchBillingFlow(activity, offer.offerToken)
    }

    /**
     * Reads an ISO 8601 billing period: P7D gives 7 days and P2W gives 14 days; months, years or a
     * missing period fall back to periodName.
     */
    private fun periodText(context: Context, isoPeriod: String?, periodName: String): String = when {
        isoPeriod == null -> periodName
        isoPeriod.endsWith("D") -> context.getString(R.string.trial_days, isoPeriod.filter { it.isDigit() })
        isoPeriod.endsWith("W") -> context.getString(R.string.trial_days, ((isoPeriod.filter { it.isDigit() }.toIntOrNull() ?: 0) * 7).toString())
        else -> periodName
    }

    /** "x days free trial" for an offer that begins with a free phase, else an empty text. */
    fun describeTrialOffer(context: Context, offer: SubscriptionOfferDetails?, periodName: String): String {
        // The first zero-priced phase is taken as the trial; an offer without one gives an empty
        // text.
        val trial = offer?.pricingPhases?.pricingPhaseList?.firstOrNull { it.priceAmountMicros == 0L } ?: return ""
        return context.getString(R.string.free_trial, periodText(context, trial.billingPeriod, periodName))
    }

    /** An offer's recurring price, and the length of its free trial when it begins with one. */
    class OfferDetails(val trial: Boolean, val duration: String, val price: String)

    fun buildOfferDetails(context: Context, offer: SubscriptionOfferDetails, periodName: String): OfferDetails {
        val phases = offer.pricingPhases?.pricingPhaseList.orEmpty()
        val trial = phases.firstOrNull { it.priceAmountMicros == 0L }
        /**
         * The last phase that has a price is shown as the recurring price; with none, the price
         * text is empty.
         */
        val recurring = phases.lastOrNull { it.priceAmountMicros > 0L }
        return OfferDetails(trial != null, if (trial != null) periodText(context, trial.billingPeriod, periodName) else "",
            recurring?.formattedPrice ?: "")
    }

    /** The paid edition of the app is installed beside this one. */
    fun isOriginalAppInstalled(activity: Activity?): Boolean {
        // Without an activity there is no package manager to ask, so the answer is false.
        if (activity == null) return false
        return try {
            // Throws NameNotFoundException when the package is absent, which the catch turns into
            // false.
            activity.packageManager.getPackageInfo(ORIGINAL_APP_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
