/*
 * Builds the web and store addresses the app opens for help, contribution guides, legal pages,
 * accounts and Play Store listings. Each method only joins fixed text with its arguments and with
 * values read at call time from AppSettings, SubscriptionManager or MyMoviesApp, so results follow
 * the current user name, tier and package without any state kept here. Values read from settings
 * are URL-encoded as UTF-8, while locale, color and sku arguments are appended as given.
 */
package app.util

import android.text.TextUtils
import app.movies.ApplicationType
import app.subscription.SubscriptionManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import settings.AppSettings
import java.net.URLEncoder

object HelpUrls {
    /** The object itself, for Java callers. */
    @JvmField
    val instance = this


    /**
     * Only the FREE type has its own listing. Every other type, including SUBSCRIPTION and any
     * type not named, returns the pro web page when web is true. Otherwise it falls out of the
     * when to the pro market-scheme address at the end. For example, (ANDROID_4_SUBSCRIPTION,
     * false) skips the if in its branch and returns the final line.
     */
    fun getStoreUrl(applicationType: ApplicationType, web: Boolean): String {
        when (applicationType) {
            ApplicationType.ANDROID_4_PRO -> if (web) {
                return "https://play.google.com/store/apps/details?id=com.example.app.pro"
            }
            ApplicationType.ANDROID_4_FREE -> return if (web) {
                "https://play.google.com/store/apps/details?id=com.example.app.free"
            } else {
                "market://details?id=com.example.app.free"
            }
            ApplicationType.ANDROID_4_SUBSCRIPTION -> if (web) {
                return "https://play.google.com/store/apps/details?id=com.example.app.pro"
            }
            else -> if (web) {
                return "https://play.google.com/store/apps/details?id=com.example.app.pro"
            }
        }
        return "market://details?id=com.example.app.pro"
    }

    fun getBeginnersGuideUrl(locale: String, color: String): String {
        return "https://www.vendor.example/products/android4/support/beginnersguide.aspx" +
                "?locale=" + locale + "&color=" + color
    }

    fun getLoginUrl(locale: String, color: String): String {
        // User name and password are read from AppSettings on each call and URL-encoded as UTF-8,
        // so characters such as & or spaces stay inside their own value. Locale and color are not
        // encoded and must already be query-safe.
        return "https://report.vendor.example/users/login" +
                "?username=" + URLEncoder.encode(AppSettings.userName(), "UTF-8") +
                "&password=" + URLEncoder.encode(AppSettings.password(), "UTF-8") +
                "&locale=" + locale +
                "&color=" + color
    }

    fun getContributionGuideUrl(locale: String, color: String): String {
        return "https://www.vendor.example/how-to/written-documentation.aspx?Page=Contribution%20Guide"
    }

    fun getDiscTitleSupportUrl(locale: String, color: String): String {
        // The user's tier flavor from SubscriptionManager becomes a path segment, so the same call
        // leads to a different page for each tier. getSupportUrl and getInheritedLanguageDataUrl
        // build their paths the same way.
        return "https://www.vendor.example/products/android4/support/" +
                SubscriptionManager.getUserTier().flavor + "/disc-title,-movie-and-tv-series.aspx" +
                "?locale=" + locale + "&color=" + color
    }

    fun getSupportUrl(locale: String, color: String): String {
        return "https://www.vendor.example/products/android4/support/" +
                SubscriptionManager.getUserTier().flavor + ".aspx" +
                "?locale=" + locale + "&color=" + color
    }

    fun getInheritedLanguageDataUrl(locale: String, color: String): String {
        return "https://help.vendor.example/products/android4/support/" +
                SubscriptionManager.getUserTier().flavor + "/inherited-language-data.aspx" +
                "?locale=" + locale + "&color=" + color
    }

    fun getMovieCollectionContributionGuideUrl(locale: String, color: String): String {
        return "https://www.vendor.example/how-to/written-documentation.aspx?Page=Movie%20Collection%20Contribution%20Guide"
    }

    fun getMovieContributionGuideUrl(locale: String, color: String): String {
        return "https://www.vendor.example/how-to/written-documentation.aspx?Page=Movie%20Contribution%20Guide"
    }

    fun getMacOsUrl(): String {
        return "https://www.vendor.example/products/mac-os-x.aspx"
    }

    fun getCollectionManagementUrl(): String {
        return "https://www.vendor.example/products/collection-management.aspx"
    }

    fun getPersonalCollectionUrl(): String {
        // The user name is URL-encoded before it becomes the path, so a / or ? in the name does
        // not start a new path segment or a query.
        return "https://c.vendor.example/" + URLEncoder.encode(AppSettings.userName(), "UTF-8")
    }

    fun getPrivacyPolicyUrl(): String {
        return "https://www.vendor.example/products/android4/support/pro/privacy-policy.aspx"
    }

    fun getCommunityServiceUrl(locale: String, color: String): String {
        return "https://www.vendor.example/products/android4/support/pro/community-service.aspx" +
            "?locale=" + locale + "&color=" + color
    }

    fun getTvSeriesContributionGuideUrl(locale: String, color: String): String {
        return "https://www.vendor.example/how-to/written-documentation.aspx?Page=TV%20Series%20Contribution%20Guide"
    }

    fun getEulaUrl(): String {
        return "https://www.vendor.example/products/android4/support/pro/end-user-license-agreement.aspx"
    }

    fun getSubscriptionsUrl(sku: String?): String {
        // TextUtils.isEmpty treats both null and an empty sku as missing and returns the general
        // subscriptions page. Otherwise the sku, unencoded, and the running app's package name are
        // added to the query.
        return if (TextUtils.isEmpty(sku)) {
            "https://play.google.com/store/account/subscriptions"
        } else {
            "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + MyMoviesApp.packageName
        }
    }

}
