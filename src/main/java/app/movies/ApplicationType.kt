/*
 * Maps the program names found in stored or received data to a known build variant, each carrying
 * a display name, a flavor, a version string resource and a numeric limit. Names that match no
 * entry fall back to UNDEFINED, so callers always get a non-null value.
 */
package app.movies

import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

/**
 * limit is 500 for ANDROID_4_PRO, ANDROID_4_SUBSCRIPTION, ANDROID_3_PRO, ANDROID_2_PRO and
 * ANDROID_PRO, and 10 for every other entry.
 */
enum class ApplicationType(val innerName: String, val displayName: String, val flavor: String, @StringRes val versionStringRes: Int, val limit: Int) {
    UNDEFINED("UNDEFINED", "UNDEFINED", "pro", R.string.app_version_light, 10),
    IOSPRO("iOSPro", "UNDEFINED", "pro", R.string.app_version_light, 10),
    IOS3PRO("iOS3Pro", "UNDEFINED", "pro", R.string.app_version_light, 10),
    IOS_UNLIMITED("iOSUnlimited", "UNDEFINED", "pro", R.string.app_version_light, 10),
    ANDROID_4_PRO("AndroidPro4", "My Movies for Android Pro", "pro", R.string.app_version, 500),
    ANDROID_4_FREE("AndroidFree4", "My Movies for Android Free", "free", R.string.app_version_light, 10),
    ANDROID_4_SUBSCRIPTION("AndroidSubscription4", "My Movies for Android Subscription", "pro", R.string.app_version_unlimited, 500),
    ANDROID_3_PRO("AndroidPro3", "My Movies for Android Pro", "pro", R.string.app_version, 500),
    ANDROID_3_UNLIMITED("AndroidUnlimited3", "My Movies for Android Unlimited", "pro", R.string.app_version_light, 10),
    ANDROID_2_PRO("AndroidPro2", "My Movies for Android Pro", "pro", R.string.app_version, 500),
    ANDROID_2_UNLIMITED("AndroidUnlimited2", "My Movies for Android Unlimited", "pro", R.string.app_version_light, 10),
    ANDROID_PRO("AndroidPro", "My Movies for Android Free", "pro", R.string.app_version, 500),
    IPAD_PRO("iPadPro", "UNDEFINED", "pro", R.string.app_version_light, 10),
    IPHONE_PRO("iPhonePro", "UNDEFINED", "pro", R.string.app_version_light, 10),
    WINDOWS_PHONE_FULL("WindowsPhoneFull", "UNDEFINED", "pro", R.string.app_version_light, 10),
    WINDOWS_STORE_FULL("WindowsStoreFull", "UNDEFINED", "pro", R.string.app_version_light, 10),
    MAC_OSX_PRO("MacOSXPro", "UNDEFINED", "pro", R.string.app_version_light, 10),
    MAC_OSX_FREE("MacOSXFree", "UNDEFINED", "pro", R.string.app_version_light, 10);

    companion object {
        /**
         * Linear scan with exact, case-sensitive equality on innerName: "AndroidPro4" gives
         * ANDROID_4_PRO, while "androidpro4" or an unknown name gives UNDEFINED.
         */
        fun fromInnerName(innerName: String)  : ApplicationType {
            for (item in values()) {
                if (item.innerName == innerName) {
                    return item
                }
            }
            return UNDEFINED
        }
    }
}
