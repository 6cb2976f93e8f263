/*
 * Decides when to ask the user to rate the app, and runs the prompt. showRateUsIfNeeded checks
 * gates kept in shared preferences (a cooldown timestamp, an open counter, the time the prompt was
 * last marked shown) plus the collection size. It then uses the Play in-app review flow when the
 * Play Store package is present, and its own dialog otherwise. Failed in-app review requests are
 * counted, and enough failures switch to the custom dialog. resetRateUsCounters and
 * markRateUsShown rewrite the keys those gates read, so each answer restarts the waits.
 */
package app.rateus

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.database.ItemDatabase
import app.movies.ApplicationType
import app.subscription.SubscriptionManager
import app.util.HelpUrls
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey

object RateUsManager {

    /**
     * Compared with the days since the timestamp under the crash key, which the not-now and rate
     * paths also overwrite with the current time.
     */
    private const val MIN_DAYS_SINCE_LAST_PROMPT = 7
    private const val MIN_OPEN_COUNT = 10
    private const val FREE_MIN_RATE_COUNT = 20
    private const val PRO_MIN_RATE_COUNT = 100
    val CRASH_COOLDOWN_DAYS = 7
    /**
     * A failed request first raises the counter; the fallback dialog comes only once the stored
     * count has reached this value.
     */
    private const val MAX_FAILED_IN_APP_ATTEMPTS = 3
    private const val RETRY_DAYS_AFTER_SHOWN = 90

    /**
     * Each gate returns false as soon as it fails, so the checks run in order: account type,
     * cooldown, open count, collection size, retry window.
     */
    private fun shouldShowRateUs(): Boolean {
        if (SubscriptionManager.hasTemporaryAccount()) {
            return false
        }

        // cooldown after crash
        val lastCrashTimeMillis = AppSettings.instance.preferences?.getLong(
            SettingKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name,
            java.lang.Long.MIN_VALUE
        ) ?: java.lang.Long.MIN_VALUE
        var daysSinceLastCrash =
            (java.util.Calendar.getInstance().timeInMillis - lastCrashTimeMillis) / 1000 / 60 / 60 / 24
        // The division truncates, so a timestamp 6.9 days old gives 6 and still blocks the prompt;
        // the MIN_VALUE default means nothing has been stored, and that case skips the check.
        if (lastCrashTimeMillis != java.lang.Long.MIN_VALUE && daysSinceLastCrash < MIN_DAYS_SINCE_LAST_PROMPT) {
            return false
        }

        // minimum open count
        val openCount = AppSettings.instance.preferences?.getInt(
            SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name,
            0
        ) ?: 0
        if (openCount < MIN_OPEN_COUNT) {
            return false
        }

        // minimum collection size, depending on edition and tier
        if (SubscriptionManager.isPaidVersion() || !SubscriptionManager.isFreeTier()) {
            val collSize =
                ItemDatabase.getCollectionSettings()?.loadRegularCollection()?.size
                    ?: 0
            if (collSize < PRO_MIN_RATE_COUNT) {
                return false
            }
        }
        if (SubscriptionManager.isFreeVersion() && SubscriptionManager.isFreeTier()) {
            val collSize =
                ItemDatabase.getCollectionSettings()?.loadRegularCollection()?.size
                    ?: 0
            if (collSize < FREE_MIN_RATE_COUNT) {
                return false
            }
        }

        // retry cooldown: Ensure 90 days have passed since the rate-us prompt was last shown.
        val lastDialogDismissedTime = AppSettings.instance.preferences?.getLong(
            SettingKey.RATE_US_LAST_TIME_RATE_US_DIALOG_WAS_SHOWN.name,
            java.lang.Long.MIN_VALUE
        ) ?: java.lang.Long.MIN_VALUE
        val calendar = java.util.Calendar.getInstance()
        // The prompt may return only once the last time it was marked shown lies at or before this
        // moment, 90 days back. If it was marked shown 30 days ago, that time is later than this
        // moment and the prompt stays hidden.
        calendar.add(java.util.Calendar.DATE, -RETRY_DAYS_AFTER_SHOWN)
        val canShowAgain = lastDialogDismissedTime == java.lang.Long.MIN_VALUE
                || calendar.timeInMillis >= lastDialogDismissedTime

        return canShowAgain
    }

    private fun isPlayStoreInstalled(activity: MainBaseActivity): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the only way a false result arises.
            activity.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Writing now into the crash key restarts the seven-day cooldown, and clearing the open count
     * means ten more openings are needed before the next prompt.
     */
    private fun resetRateUsCounters() {
        val sp = AppSettings.instance.preferences ?: return
        sp.edit()
            .putLong(
                SettingKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name,
                java.util.Calendar.getInstance().timeInMillis
            )
            .remove(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name)
            .remove(SettingKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name)
            .commit()
    }

    /**
     * Same as resetRateUsCounters, but it also stamps the last-shown time, which adds the 90-day
     * retry window on top of the other waits.
     */
    private fun markRateUsShown() {
        val sp = AppSettings.instance.preferences ?: return
        val nowMillis = java.util.Calendar.getInstance().timeInMillis
        sp.edit()
            .putLong(SettingKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name, nowMillis)
            .putLong(SettingKey.RATE_US_LAST_TIME_RATE_US_DIALOG_WAS_SHOWN.name, nowMillis)
            .remove(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name)
            .remove(SettingKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name)
            .commit()
    }

    private fun showRateDialog(activity: MainBaseActivity) {
        val view = View.inflate(activity, R.layout.dialog_rate_us_on_google_play, null)
        val tvNotNow = view.findViewById<TextView>(R.id.not_now)
        val tvRateStore = view.findViewById<TextView>(R.id.rate_on_google_play)

        val alertBuilder =
            AlertDialog.Builder(activity).setTitle(R.string.rate_my_movies).setView(view)
                .setCancelable(true)
        val alertDialog = alertBuilder.create()
        alertDialog.show()

        tvNotNow.setOnClickListener { v -> onNotNowClicked(alertDialog, v) }
        tvRateStore.setOnClickListener { v -> onRateClicked(alertDialog, activity, v) }
    }

    private fun onNotNowClicked(dialog: AlertDialog, v: View) {
        dialog.dismiss()
        resetRateUsCounters()
    }

    private fun onRateClicked(dialog: AlertDialog, activity: MainBaseActivity, v: View) {
        dialog.dismiss()
        markRateUsShown()

        // Each edition opens its own store entry. The first URL uses false, and the URL built with
        // true is used only when no activity can handle the first.
        if (SubscriptionManager.isPaidVersion()) {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(HelpUrls.getStoreUrl(ApplicationType.ANDROID_4_PRO, false))
                    )
                )
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(HelpUrls.getStoreUrl(ApplicationType.ANDROID_4_PRO, true))
                    )
                )
            }
        } else {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(HelpUrls.getStoreUrl(ApplicationType.ANDROID_4_FREE, false))
                    )
                )
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(HelpUrls.getStoreUrl(ApplicationType.ANDROID_4_FREE, true))
                    )
                )
            }
        }
    }

    /**
     * Positive button of the one-time prompt in askProUserToRateFree, which opens the free
     * edition's store entry with the same fallback.
     */
    private fun onRateFreeClicked(activity: MainBaseActivity, dialog: DialogInterface, which: Int) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(HelpUrls.getStoreUrl(ApplicationType.ANDROID_4_FREE, false))
                )
            )
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(HelpUrls.getStoreUrl(ApplicationType.ANDROID_4_FREE, true))
                )
            )
        }
    }

    private fun requestInAppReview(activity: MainBaseActivity) {
        val manager = ReviewManagerFactory.create(activity)
        // The request is asynchronous; its result is handled in onReviewRequestComplete.
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            onReviewRequestComplete(manager, activity, task)
        }
    }

    private fun onReviewRequestComplete(
        manager: ReviewManager,
        activity: MainBaseActivity,
        task: Task<ReviewInfo>
    ) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            val flow = manager.launchReviewFlow(activity, reviewInfo)

            // The flow's completion is treated as shown whatever the user did, since the task
            // result is not inspected.
            flow.addOnCompleteListener { task_ ->
                onReviewLaunched(task_)
            }
        } else {
            val numTimesFailedToShowInAppRatingDialog = AppSettings.instance.preferences?.getInt(
                SettingKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name,
                0
            ) ?: 0

            // The counter goes 0 to 1, 1 to 2 and 2 to 3 on the first three failures; the fourth
            // failure reads 3, shows the custom dialog and clears the count.
            if (numTimesFailedToShowInAppRatingDialog >= MAX_FAILED_IN_APP_ATTEMPTS) {
                showRateDialog(activity)
                // reset
                AppSettings.instance.preferences?.edit()
                    ?.remove(SettingKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name)
                    ?.commit()
            } else {
                AppSettings.instance.preferences?.let {
                    it.edit()
                        ?.putInt(
                            SettingKey.RATE_US_TIMES_GOOGLE_INAPP_RATING_DIALOG_FAILED_TO_SHOW.name,
                            numTimesFailedToShowInAppRatingDialog + 1
                        )?.commit()
                }
            }
        }
    }

    private fun onReviewLaunched(task: Task<Void>) {
        markRateUsShown()
    }

    fun askProUserToRateFree(activity: MainBaseActivity) {
        // Runs only in the paid edition, and only while the one-time flag is true or unset.
        if (!SubscriptionManager.isPaidVersion()
            || !(AppSettings.instance.preferences?.getBoolean(
                OneTimeFlag.CAN_ASK_PRO_USER_TO_RATE_FREE_APP.name,
                true
            ) ?: true)
        ) {
            return
        }

        // The flag is cleared before the installed-app check, so a user without the original app
        // installed is never asked later either.
        AppSettings.instance.preferences?.edit()
            ?.putBoolean(OneTimeFlag.CAN_ASK_PRO_USER_TO_RATE_FREE_APP.name, false)
            ?.commit()

        if (SubscriptionManager.isOriginalAppInstalled(activity)) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_message_rate_free)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes)) {
                        dialog, which -> onRateFreeClicked(activity, dialog, which)
                }
                .setNegativeButton(activity.getString(R.string.no), null)
                .create()
                .show()
        }
    }

    /**
     * Entry point that returns early when any gate in shouldShowRateUs fails.
     */
    fun showRateUsIfNeeded(activity: MainBaseActivity) {
        if (!shouldShowRateUs()) {
            return
        }

        if (isPlayStoreInstalled(activity)) {
            requestInAppReview(activity)
        } else {
            showRateDialog(activity)
        }
    }
}
