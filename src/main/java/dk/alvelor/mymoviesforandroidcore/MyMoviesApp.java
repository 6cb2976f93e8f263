/*
 * Application subclass whose onCreate fills static fields read elsewhere: the lowercased package
 * name, version name and first signature's hash, then, after settings and the subscription tier
 * are initialised, the screen size class, density flags, the screen's longer and shorter sides and
 * cover dimensions. configureScreen is private and called only from onCreate, so the screen values
 * reflect the configuration at process start.
 */
package dk.alvelor.mymoviesforandroidcore;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import app.subscription.SubscriptionManager;
import dk.alvelor.mymovies4forandroidfree.R;
import settings.AppSettings;

public class MyMoviesApp extends Application {
    public static boolean isHdpi = false;
    public static boolean isXhdpi = false;
    public static boolean isXxhdpi = false;
    public static boolean isXxxhdpi = false;
    public static int itemHeaderCoverHeight = 0;
    public static int itemHeaderCoverWidth = 0;
    public static int densityDpi = 0;
    public static int screenSize = 0;
    public static int referenceWidth = (int) Math.round(1505.9055118110236);
    public static int referenceHeight = (int) Math.round(2173.2283464566926);

    public static int shorterSide = 0;
    public static int longerSide = 0;

    public static final String placeholder = null;
    public static String packageName = "<not set>";
    public static int layoutVersion = 0;
    public static String versionName = "";
    public static int signatureHash = -1;

    private void configureScreen() {
        layoutVersion = 0;
        // Masking with 15 keeps Configuration.SCREENLAYOUT_SIZE_MASK bits, giving the size class
        // (small, normal, large or xlarge).
        screenSize = getApplicationContext().getResources().getConfiguration().screenLayout & 15;
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        float density = metrics.density;
        // Only exact bucket values set a flag; a density such as 400 or 560 leaves all four false,
        // and no shown code clears a flag once set.
        if (densityDpi == 240) {
            isHdpi = true;
        } else if (densityDpi == 320) {
            isXhdpi = true;
        } else if (densityDpi == 480) {
            isXxhdpi = true;
        } else if (densityDpi == 640) {
            isXxxhdpi = true;
        }
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        // Sorting by length makes the values independent of orientation; 1080x1920 and 1920x1080
        // both give longerSide 1920 and shorterSide 1080.
        if (w > h) {
            longerSide = w;
            shorterSide = h;
        } else {
            longerSide = h;
            shorterSide = w;
        }
        if (getApplicationContext().getResources().getBoolean(R.bool.isTablet)) {
            // On tablets one side grows by 48dp, depending on the orientation
            if (getApplicationContext().getResources().getConfiguration().orientation == 1) {
                // Orientation 1 is ORIENTATION_PORTRAIT, so in portrait the longer side grows; at
                // density 2.0 that adds 96 pixels.
                longerSide += (int) (48.0f * density);
            } else {
                shorterSide += (int) (48.0f * density);
            }
            // getDimension returns pixels as a float; the cast truncates any fraction.
            itemHeaderCoverHeight = (int) getApplicationContext().getResources().getDimension(R.dimen.item_details_header_cover_height);
        } else {
            itemHeaderCoverHeight = (int) getApplicationContext().getResources().getDimension(R.dimen.item_details_header_rotatable_cover_height);
        }
        itemHeaderCoverWidth = (int) getApplicationContext().getResources().getDimension(R.dimen.item_details_header_cover_width);
    }

    public void loadPackageInfo() {
        packageName = getApplicationContext().getPackageName().toLowerCase();
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A readable marker replaces the version name when the package lookup fails.
            versionName = "<Failed to get app version name>";
        }
        try {
            // Hashes only the first signature; on lookup failure -1 is kept, the same value the
            // field starts with.
            signatureHash = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode();
        } catch (PackageManager.NameNotFoundException e2) {
            signatureHash = -1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadPackageInfo();
        AppSettings.init(this);
        SubscriptionManager.INSTANCE.updateUserTier();
        configureScreen();
    }
}
