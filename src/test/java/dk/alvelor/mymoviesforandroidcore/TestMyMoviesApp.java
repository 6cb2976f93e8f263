package dk.alvelor.mymoviesforandroidcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.net.InetAddress;

import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part under Robolectric, which Robolectric runs instead of MyMoviesApp: an installed
 * app is always signed, so the package gets the signature a device would report.
 */
public class TestMyMoviesApp extends MyMoviesApp {
    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01})};
        registerActivityLifecycleCallbacks(new LoopbackWifi());
        super.onCreate();
    }

    /** LAN discovery (ServerTracker's jmDNS) stays on this machine: each activity's Wi-Fi address is the loopback one. */
    private static class LoopbackWifi implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) activity.getSystemService(WIFI_SERVICE)).setConnectionInfo(wifi);
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
