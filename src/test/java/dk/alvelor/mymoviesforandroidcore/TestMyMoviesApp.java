package dk.alvelor.mymoviesforandroidcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * The host's part under Robolectric, which Robolectric runs instead of MyMoviesApp: an installed
 * app is always signed, so the package gets the signature a device would report.
 */
public class TestMyMoviesApp extends MyMoviesApp {
    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01})};
        super.onCreate();
    }
}
