/*
 * Shows the subscription screen: it loads purchasable subscription offers, lists them for a first
 * purchase or offers a monthly/yearly switch, and reports the outcome of each purchase in a
 * dialog. onCreate reads the Mode argument before any view exists, so bindViews and the update
 * methods can branch on it. bindViews then defers loadProducts, which either uses the offers
 * SubscriptionManager already holds or starts billing and refreshes the title, description,
 * change-plan panel and list when the callback arrives. Purchases go through
 * SubscriptionManager.startPurchase, and their listeners switch back to the UI thread before
 * dismissing the wait dialog and showing the result.
 */
package app.subscription.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account2.ClientTypesTask
import app.api.SyncManager
import app.movies.ApplicationType
import app.subscription.SubscriptionManager
import app.subscription.SubscriptionManager.PlanType
import app.subscription.SubscriptionManager.PurchaseResult
import app.subscription.SubscriptionManager.StatusCode
import app.subscription.SubscriptionManager.StatusListener
import app.subscription.SubscriptionManager.SubscriptionStatus
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.util.HelpUrls
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings

/**
 * Acts as the offer adapter's selection listener, so a tap on an offer row reaches
 * onOfferSelected.
 */
class SubscriptionFragment : ScreenFragment(), SubscriptionOffersAdapter.OnOfferSelectedListener {
    /**
     * Keys are passed as the constant's name string, so the caller must put the Mode under "Mode"
     * for readModeArgument to find it.
     */
    enum class ArgumentKey {
        Mode
    }

    /**
     * Its name is the key that showPurchaseResult stores in resultBundle after a successful
     * purchase.
     */
    enum class ResultKey {
        GoToCollectionView
    }

    /**
     * INITIAL_PURCHASE shows the offer list; CHANGE_PLAN hides the list and shows the change-plan
     * panel instead.
     */
    enum class Mode {
        INITIAL_PURCHASE,
        CHANGE_PLAN
    }

    private var alreadyPurchasedButton : TextView? = null
    private var productList : RecyclerView? = null
    private var productsFailedPanel : LinearLayout? = null
    private var loadProductsAgainButton : LinearLayout? = null
    private var subscriptionTitle : TextView? = null
    private var subscriptionsDescription : TextView? = null

    private var changePlanPanel : LinearLayout? = null
    private var changePlanText : TextView? = null
    private var changePlanButton : LinearLayout? = null

    /**
     * Set once in onCreate from the arguments; every update method branches on it, so it must be
     * set before bindViews runs.
     */
    private var mode : Mode = Mode.INITIAL_PURCHASE

    private var loadingProgressBar : ProgressBar? = null

    /**
     * Stays null until a successful first purchase is confirmed in showPurchaseResult; the
     * plan-change path never sets it.
     */
    private var resultBundle: Bundle? = null

    override fun getScreen(): Screen {
        return Screen.SUBSCRIPTIONS;
    }

    override fun getTitleResId(): Int {
        return R.string.empty_string
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen has no options menu of its own.
        setHasOptionsMenu(false)
        // Must run before onCreateView, because bindViews calls the update methods, and they read
        // mode.
        readModeArgument()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.subscription_fragment, container, false)

        bindViews(rootView)

        return rootView
    }

    private fun bindViews(rootView: View) {
        loadingProgressBar = rootView.findViewById(R.id.loading_progress_bar)
        // The spinner starts visible and stays that way until a product-list update hides it.
        loadingProgressBar?.visibility = View.VISIBLE

        //
        // Subscription title
        //

        subscriptionTitle = rootView.findViewById(R.id.subscription_title)
        // Runs before billing has loaded, so the title reflects whatever status
        // SubscriptionManager already holds; loadProducts calls it again after initBilling
        // returns.
        updateSubscriptionTitle()

        //
        // Subscriptions description text
        //

        subscriptionsDescription = rootView.findViewById(R.id.subscriptions_description)
        updateSubscriptionDescription()

        //
        // Check already purchased button
        //

        alreadyPurchasedButton = rootView.findViewById(R.id.already_purchased)
        // Starts a server check of earlier purchases; see checkAlreadyPurchased.
        alreadyPurchasedButton?.setOnClickListener {
            checkAlreadyPurchased()
        }

        //
        // Open privacy policy
        //

        val privacyPolicy : TextView? = rootView.findViewById(R.id.privacy_policy)
        // The privacy policy opens inside the app as a SHOW_URL screen, whereas the EULA below
        // opens in an external browser.
        privacyPolicy?.setOnClickListener {
            val args = Bundle()
            args.putString("URL_TO_SHOW", HelpUrls.getPrivacyPolicyUrl())
            args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.SHOW_URL, args)
        }

        //
        // Open EULA in browser
        //

        val eula : TextView? = rootView.findViewById(R.id.terms_of_use)
        eula?.setOnClickListener {
            val url = HelpUrls.getEulaUrl()
            // An implicit VIEW intent for the URL; the system picks the app that handles it.
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse(url))
            startActivity(i)
        }

        //
        // Failed panel, visible if products could not be loaded
        //

        productsFailedPanel = rootView.findViewById(R.id.loading_products_failed_panel)

        loadProductsAgainButton = rootView.findViewById(R.id.load_products_again_button)
        // Only reachable after a failed load, since the failed panel is the only place this button
        // appears.
        loadProductsAgainButton?.setOnClickListener {
            reloadProducts()
        }

        //
        // Change plan
        //

        changePlanPanel = rootView.findViewById(R.id.change_plan_panel)
        changePlanText = rootView.findViewById(R.id.change_plan_text)
        changePlanButton = rootView.findViewById(R.id.change_plan_button)
        changePlanButton?.setOnClickListener {
            startPlanChangePurchase()
        }

        // In INITIAL_PURCHASE this just hides the panel; in CHANGE_PLAN it fills the panel from
        // the plan data loaded so far.
        updateChangePlanPanel()

        //
        // Subscriptions list
        //

        productList = rootView.findViewById(R.id.product_list)
        // A vertical list that is not reversed.
        productList?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        productList?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        // Hidden until a non-empty offer list arrives.
        productList?.visibility = View.GONE

        //
        // Start loading products.
        //

        productList?.post {
            // Posting queues the load on the UI thread so that it runs after bindViews has
            // returned and the view is attached, which means every field it touches is already
            // bound.
            loadProducts()
        }
    }

    /**
     * Uses the offers that are already cached when there are any. Only an empty cache triggers
     * initBilling, and the result then goes through the same updateProductListVisibility path.
     */
    private fun loadProducts() {
        val subManager = SubscriptionManager
        val list = subManager.getPurchasableProducts();

        // A non-empty cache means billing already ran, so the title and panel set in bindViews are
        // already current and are not refreshed here.
        if (!list.isEmpty()) {
            updateProductListVisibility(list)
        }
        else {
            subManager.initBilling(requireContext(), object : StatusListener {
                override fun onResult(updateStatus: StatusCode, result: String?) {
                    // Returns early when isUnavailable() reports true, so a late billing callback
                    // does not touch views.
                    if (isUnavailable()) {
                        return;
                    }
                    // The billing callback may not arrive on the main thread, so all view changes
                    // are moved onto it. Title, description and panel are refreshed because the
                    // subscription status and plan may only be known now.
                    activity?.runOnUiThread {
                        updateSubscriptionTitle()
                        updateSubscriptionDescription()
                        updateChangePlanPanel()
                        updateProductListVisibility(subManager.getPurchasableProducts())
                    }
                }
            })
        }
    }

    /**
     * Asks the server which client types the account has bought and picks one explanatory dialog;
     * a wait dialog covers the request until the callback dismisses it.
     */
    private fun checkAlreadyPurchased() {
        (activity as? MainBaseActivity)?.showWaitDialog()

        val checkTask = ClientTypesTask(object : ClientTypesTask.ClientTypesCallback {
            override fun onResult(errorMessage: String?, purchasedClients: ArrayList<ApplicationType>) {
                if (isUnavailable()) {
                    return;
                }

                (activity as? MainBaseActivity)?.dismissProgressDialog()

                // Handle result...

                if (TextUtils.isEmpty(errorMessage)) {
                    // The first matching branch wins, so the newest version takes priority. For
                    // example, a list holding both ANDROID_2_PRO and ANDROID_PRO shows the Android
                    // 2 dialog. A non-empty list with none of the listed types falls through to
                    // the other-platform dialog.
                    when {
                        purchasedClients.contains(ApplicationType.ANDROID_4_PRO) -> showAndroid4ProDialog()
                        purchasedClients.contains(ApplicationType.ANDROID_3_PRO) || purchasedClients.contains(ApplicationType.ANDROID_3_UNLIMITED) -> showAndroid3ProDialog()
                        purchasedClients.contains(ApplicationType.ANDROID_2_PRO) || purchasedClients.contains(ApplicationType.ANDROID_2_UNLIMITED) -> showAndroid2ProDialog()
                        purchasedClients.contains(ApplicationType.ANDROID_PRO) -> showAndroidProDialog()
                        purchasedClients.size > 0 -> showOtherPlatformDialog()
                        else -> showNoPurchasedClientDialog()
                    }
                } else {
                    (activity as? MainBaseActivity)?.showMessageWithTitle(
                        getString(R.string.already_purchased),
                        errorMessage
                    )
                }
            }
        })

        // The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * With no arguments or no "Mode" entry, the screen defaults to INITIAL_PURCHASE.
     */
    private fun readModeArgument() {
        val arg = arguments?.getSerializable(ArgumentKey.Mode.name) ?: Mode.INITIAL_PURCHASE
        // The cast requires the stored Serializable to be a Mode; any other type would throw here.
        mode = arg as Mode
    }

    /**
     * Resets the screen to its loading state and always re-runs initBilling, even if offers are
     * cached.
     */
    private fun reloadProducts() {
        productsFailedPanel?.visibility = View.GONE
        loadingProgressBar?.visibility = View.VISIBLE
        productList?.visibility = View.GONE

        SubscriptionManager.initBilling(requireContext(), object : StatusListener {
            override fun onResult(updateStatus: StatusCode, result: String?) {
                if (isUnavailable()) {
                    return;
                }

                activity?.runOnUiThread {
                    val productsList =  SubscriptionManager.getPurchasableProducts()

                    // Mode is not consulted here: a non-empty result sets the adapter and shows
                    // the list in both modes, and an empty one shows the failed panel again.
                    if (!productsList.isEmpty()) {
                        productList?.adapter = SubscriptionOffersAdapter(productsList, this@SubscriptionFragment)
                        productList?.visibility = View.VISIBLE
                        productsFailedPanel?.visibility = View.GONE
                        loadingProgressBar?.visibility = View.GONE
                    } else {
                        productsFailedPanel?.visibility = View.VISIBLE
                        loadingProgressBar?.visibility = View.GONE
                        productList?.visibility = View.GONE
                    }
                }
            }
        })
    }

    private fun showOtherPlatformDialog() {
        // Cancelable, so back or an outside tap also dismisses it; a null button listener only
        // closes the dialog.
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.already_purchased)
                .setMessage(R.string.dialog_has_other_platform)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)

        val dialog = builder.create()

        dialog.show()
    }

    private fun showAndroid4ProDialog() {
        val builder = AlertDialog.Builder(context)

        // Not cancelable, so only OK closes it; the Android 3, 2, Pro and no-client dialogs below
        // follow the same pattern.
        builder.setTitle(R.string.already_purchased)
                .setMessage(R.string.dialog_message_has_pro4)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)

        val dialog = builder.create()

        dialog.show()
    }

    private fun showAndroidProDialog() {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.already_purchased)
                .setMessage(R.string.dialog_has_pro1)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)

        val dialog = builder.create()

        dialog.show()
    }

    private fun showAndroid2ProDialog() {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.already_purchased)
                .setMessage(R.string.dialog_has_pro2_or_unlimited)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)

        val dialog = builder.create()

        dialog.show()
    }

    private fun showAndroid3ProDialog() {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.already_purchased)
                .setMessage(R.string.dialog_has_pro3_or_unlimited)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)

        val dialog = builder.create()
        dialog.show()
    }

    private fun showNoPurchasedClientDialog() {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.already_purchased)
                .setMessage(R.string.dialog_no_purchased_client)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, null)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Called by the adapter with the chosen base plan and optional offer; the null old-purchase
     * argument marks this as a fresh purchase rather than a replacement.
     */
    override fun onOfferSelected(basePlanId: String, offerId: String?) {
        (activity as? MainBaseActivity)?.showWaitDialog()

        val purchaseListener = object : SubscriptionManager.PurchaseListener {
            override fun onResult(purchaseStatus: PurchaseResult, reason: String?) {
                // The purchase result is moved onto the UI thread before the wait dialog is
                // dismissed.
                activity?.runOnUiThread {
                    try {
                        (activity as? MainBaseActivity)?.dismissProgressDialog()
                        // A user cancel only closes the wait dialog; every other result is shown.
                        if (purchaseStatus != PurchaseResult.USER_CANCEL) {
                            showPurchaseResult(purchaseStatus, reason)
                        }
                    }
                    catch (e: Exception) {
                        // If showing the result throws, the result is shown again with the
                        // exception text; that text appears only for UNKNOWN_ERROR, since the
                        // other results ignore the message.
                        showPurchaseResult(purchaseStatus, "Error: ${e.message}")
                    }
                }
            }
        }

        SubscriptionManager.startPurchase(requireActivity(), basePlanId, offerId, null, purchaseListener)
    }

    //
    // Purchase of the other plan, replacing the current subscription.
    //
    private fun startPlanChangePurchase() {
        (activity as? MainBaseActivity)?.showWaitDialog()

        val purchaseListener = object : SubscriptionManager.PurchaseListener {
            override fun onResult(purchaseStatus: PurchaseResult, reason: String?) {
                // Unlike onOfferSelected, this listener returns early when isUnavailable() reports
                // true.
                if (isUnavailable()) {
                    return
                }
                activity?.runOnUiThread {
                    try {
                        (activity as? MainBaseActivity)?.dismissProgressDialog()
                        // Every result is shown here, including a user cancel.
                        showPlanChangeResult(purchaseStatus, reason)
                    }
                    catch (e: Exception) {
                        showPlanChangeResult(purchaseStatus, "Error: ${e.message}")
                    }
                }
            }
        }

        val subscriptionManager = SubscriptionManager
        // The current subscription's token is passed as oldPurchaseToken, so the billing flow
        // replaces that subscription instead of adding one.
        val oldOfferToken = subscriptionManager.getOfferToken()
        val oldPlanType = subscriptionManager.parsePlanType(subscriptionManager.getBasePlanId());
        val productList = subscriptionManager.getPurchasableProducts()
        var newOffer : SubscriptionOfferDetails? = null

        // The new offer is the first offer whose base plan ID contains the opposite period. For
        // example, a MONTHLY plan looks for a base plan ID containing "yearly". A base plan ID
        // that is null is matched as an empty string, so it never matches.
        when (oldPlanType) {
            PlanType.MONTHLY -> newOffer = productList.firstOrNull { (it.basePlanId ?: "").contains("yearly") }
            PlanType.YEARLY -> newOffer = productList.firstOrNull { (it.basePlanId ?: "").contains("monthly") }
            else -> { }
        }

        // With an unknown plan type or no matching offer, no purchase is started.
        if (newOffer != null) {
            subscriptionManager.startPurchase(
                    activity = requireActivity(),
                    basePlanId = newOffer.basePlanId,
                    offerId = newOffer.offerToken,
                    oldPurchaseToken = oldOfferToken!!,
                    listener = purchaseListener
            )
        }
    }

    override fun getResultBundle(): Bundle? {
        return resultBundle
    }

    private fun showPurchaseResult(purchaseStatus: PurchaseResult, statusMessage: String?) {
        val dialogTitle : String
        val dialogText : String

        // Any result other than SUCCESS, including a cancel or a pending purchase, gets the
        // failure title.
        dialogTitle = if (purchaseStatus == PurchaseResult.SUCCESS) getString(R.string.upgrade_successful) else getString(R.string.upgrade_failed)

        // A when expression over the enum must cover every PurchaseResult constant, so adding a
        // constant breaks the build until it is handled here and in showPlanChangeResult.
        dialogText = when (purchaseStatus) {
            PurchaseResult.SUCCESS -> getString(R.string.dialog_purchase_successful)
            PurchaseResult.CARD_FAILED -> "${getString(R.string.dialog_purchase_failed)}\n\n${getString(R.string.purchase_error_likely_card_was_declined)}"
            PurchaseResult.NETWORK_ISSUES -> "${getString(R.string.dialog_purchase_failed)}\n\n${getString(R.string.purchase_error_likely_internet_connection_issues)}"
            PurchaseResult.USER_CANCEL -> getString(R.string.cancelled_by_user)
            PurchaseResult.SUBSCRIPTION_IS_NOT_AVAILABLE_IN_COUNTRY -> "${getString(R.string.dialog_purchase_failed)}\n\n${getString(R.string.purchase_error_subscriptions_are_not_supported)}"
            // statusMessage is used only in this branch.
            PurchaseResult.UNKNOWN_ERROR -> "${getString(R.string.dialog_purchase_failed)}\n\n${statusMessage}"
            PurchaseResult.PURCHASE_PENDING -> "Purchase is pending"
            PurchaseResult.SELECTED_PRODUCT_MISSING_IN_PRODUCTS_LIST -> "Internal error: missing product in product list."
        }

        AlertDialog.Builder(requireContext())
                .setTitle(dialogTitle)
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (purchaseStatus == PurchaseResult.SUCCESS) {
                        // Post result and open inventory list view...
                        resultBundle = Bundle()
                        // The bundle is filled before onFragmentShown is called, so
                        // getResultBundle already returns the GoToCollectionView flag during that
                        // call.
                        resultBundle?.putBoolean(ResultKey.GoToCollectionView.name, true)

                        (activity as? MainBaseActivity)?.onFragmentShown(this)
                    }
                }
                .create()
                .show()
    }

    //
    // The normal result dialog shown with plan change purchases.
    //
    private fun showPlanChangeResult(purchaseStatus: PurchaseResult, statusMessage: String?) {
        var dialogTitle : String
        var dialogText : String

        // Uses the same titles and texts as showPurchaseResult; only the action after a successful
        // OK differs.
        dialogTitle = if (purchaseStatus == PurchaseResult.SUCCESS) getString(R.string.upgrade_successful) else getString(R.string.upgrade_failed)

        dialogText = when (purchaseStatus) {
            PurchaseResult.SUCCESS -> getString(R.string.dialog_purchase_successful)
            PurchaseResult.CARD_FAILED -> "${getString(R.string.dialog_purchase_failed)}\n\n${getString(R.string.purchase_error_likely_card_was_declined)}"
            PurchaseResult.NETWORK_ISSUES -> "${getString(R.string.dialog_purchase_failed)}\n\n${getString(R.string.purchase_error_likely_internet_connection_issues)}"
            PurchaseResult.USER_CANCEL -> getString(R.string.cancelled_by_user)
            PurchaseResult.SUBSCRIPTION_IS_NOT_AVAILABLE_IN_COUNTRY -> "${getString(R.string.dialog_purchase_failed)}\n\n${getString(R.string.purchase_error_subscriptions_are_not_supported)}"
            PurchaseResult.UNKNOWN_ERROR -> "${getString(R.string.dialog_purchase_failed)}\n\n${statusMessage}"
            PurchaseResult.PURCHASE_PENDING -> "Purchase is pending"
            PurchaseResult.SELECTED_PRODUCT_MISSING_IN_PRODUCTS_LIST -> "Internal error: missing product in product list."
        }

        AlertDialog.Builder(requireContext())
                .setTitle(dialogTitle)
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (purchaseStatus == PurchaseResult.SUCCESS) {
                        // On success the pending state is cleared and a sync marked as
                        // user-triggered is started, so local data picks up the changed plan; no
                        // result bundle is set.
                        AppSettings.clearPendingState("")

                        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED)
                        SyncManager.startSync(request)

                        (activity as? MainBaseActivity)?.onFragmentShown(this)
                    }
                }
                .create()
                .show()
    }

    override fun onResume() {
        super.onResume()

        (activity as? MainBaseActivity)?.let {
            it.hideToolbar()
            it.lockDrawerClosed()
        }
    }

    override fun onPause() {
        super.onPause()

        (activity as? MainBaseActivity)?.let {
            // Restores the toolbar and closes the drawer, mirroring onResume.
            it.showToolbarWithLayout()
            it.closeDrawer()
        }
    }

    private fun updateSubscriptionTitle() {
        // Both when expressions cover every constant, so a new Mode or SubscriptionStatus value
        // must be added here.
        subscriptionTitle?.text = when (mode) {
            Mode.INITIAL_PURCHASE -> {
                when (SubscriptionManager.getSubscriptionStatus()) {
                    // An undefined status gets the same free-trial title as a user who was never
                    // subscribed.
                    SubscriptionStatus.UNDEFINED -> getString(R.string.start_a_free_trial)
                    SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED -> getString(R.string.start_a_free_trial)
                    SubscriptionStatus.NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED -> getString(R.string.renew_subscription_for_unlimited_titles)
                    SubscriptionStatus.SUBSCRIBED -> ""
                    // A subscription about to expire gets the same renew title as one that has
                    // lapsed.
                    SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE -> getString(R.string.renew_subscription_for_unlimited_titles)
                    SubscriptionStatus.PENDING_PURCHASE -> ""
                }
            }
            // In CHANGE_PLAN the title ignores the subscription status.
            Mode.CHANGE_PLAN -> getString(R.string.change_subscription_plan)
        }
    }

    private fun updateSubscriptionDescription() {
        subscriptionsDescription?.text = when (mode) {
            Mode.INITIAL_PURCHASE -> getString(R.string.subscription_description)
            Mode.CHANGE_PLAN -> ""
        }
    }

    /**
     * In INITIAL_PURCHASE the list shows when there are offers, and the failed panel shows when
     * there are none. The spinner is hidden in every branch.
     */
    private fun updateProductListVisibility(list: ArrayList<SubscriptionOfferDetails>) {
        when (mode) {
            Mode.INITIAL_PURCHASE -> {
                if (!list.isEmpty()) {
                    productList?.adapter = SubscriptionOffersAdapter(list, this@SubscriptionFragment)
                    productList?.visibility = View.VISIBLE
                    productsFailedPanel?.visibility = View.GONE
                    loadingProgressBar?.visibility = View.GONE
                } else {
                    productList?.adapter = null;
                    productList?.visibility = View.GONE
                    productsFailedPanel?.visibility = View.VISIBLE
                    loadingProgressBar?.visibility = View.GONE
                }
            }
            // In CHANGE_PLAN the list is always cleared and hidden, because the switch happens
            // through the change-plan button; offers still decide whether the failed panel shows.
            Mode.CHANGE_PLAN -> {
                productList?.adapter = null
                productList?.visibility = View.GONE

                if (!list.isEmpty()) {
                    productsFailedPanel?.visibility = View.GONE
                } else {
                    productsFailedPanel?.visibility = View.VISIBLE
                }

                loadingProgressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * Fills the change-plan panel from SubscriptionManager's current plan; it is called from
     * bindViews and again after billing loads, so it must cope with incomplete data.
     */
    private fun updateChangePlanPanel() {
        when (mode) {
            Mode.INITIAL_PURCHASE -> {
                changePlanPanel?.visibility = View.GONE
            }
            Mode.CHANGE_PLAN -> {
                changePlanPanel?.visibility = View.VISIBLE

                // Gets date of current purchase.

                val subManager = SubscriptionManager
                // The value is read as milliseconds since the epoch. If it is empty or not a
                // number, the day count is -1.
                val firstPurchaseTime = subManager.getPurchaseToken()
                // Integer division truncates to whole days. For example, a value 10 days and 5
                // hours before now gives 10.
                val daysSinceFirstPurchased =
                        if (!TextUtils.isEmpty(firstPurchaseTime))
                            (firstPurchaseTime?.toLongOrNull() ?: -1L
                            ).let { if (it != -1L) (System.currentTimeMillis() - it) / 1000 / 60 / 60 / 24 else -1L }
                        else -1L

                val oldPlanType = subManager.parsePlanType(subManager.getBasePlanId())
                val purchasableProducts = subManager.getPurchasableProducts()

                when (oldPlanType) {
                    PlanType.MONTHLY -> {
                        // The format string receives the current period, the day count and the new
                        // period, in that order.
                        changePlanText?.text = String.format(
                                getString(R.string.change_plan_description),
                                getString(R.string.monthly),
                                daysSinceFirstPurchased,
                                getString(R.string.yearly)
                        )

                        val productTitleTextView = changePlanButton?.findViewById<TextView>(R.id.product_title)
                        // The button title names the period being switched to.
                        productTitleTextView?.text = String.format(getString(R.string.change_plan_to_X), getString(R.string.yearly))

                        // Displayed for "new" offer
                        val offer = purchasableProducts.firstOrNull { (it.basePlanId ?: "").contains("yearly") }

                        // Display info text for the new offer

                        val productDetailsTextView = changePlanButton?.findViewById<TextView>(R.id.product_details)
                                ?: return
                        // The `?: return` above leaves the whole method when the button has no
                        // details view; nothing follows this branch, so nothing is skipped.
                        productDetailsTextView.text = subManager.describeTrialOffer(requireContext(), offer, getString(R.string.year))
                    }
                    PlanType.YEARLY -> {
                        changePlanText?.text = String.format(
                                getString(R.string.change_plan_description),
                                getString(R.string.yearly),
                                daysSinceFirstPurchased,
                                getString(R.string.monthly)
                        )

                        val productTitleTextView = changePlanButton?.findViewById<TextView>(R.id.product_title)
                        productTitleTextView?.text = String.format(getString(R.string.change_plan_to_X), getString(R.string.monthly))

                        // Displayed for "new" offer
                        val offer = purchasableProducts.firstOrNull { (it.basePlanId ?: "").contains("monthly") }

                        // Display info text for the new offer

                        val productDetailsTextView = changePlanButton?.findViewById<TextView>(R.id.product_details)
                                ?: return
                        // Same as the MONTHLY branch with the periods swapped: the offer searched
                        // for is the monthly one, and its text is described per month.
                        productDetailsTextView.text = subManager.describeTrialOffer(requireContext(), offer, getString(R.string.month))
                    }
                    else -> {
                        // Unknown plan type

                        changePlanText?.text = getString(R.string.unknown_error)

                        changePlanButton?.findViewById<TextView>(R.id.product_title)?.text = getString(R.string.unknown_error)

                        changePlanButton?.findViewById<TextView>(R.id.product_details)
                                ?.text = getString(R.string.unknown_error)
                    }
                }
            }
        }
    }
}
