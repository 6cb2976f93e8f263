/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The app key the app gave the SDK (ScanditLicense.setAppKey); the SDK has no app secret here.
 */
package barcode;

import com.scandit.barcodepicker.ScanditLicense;

public class AppCredentials {
    public static String getAppKey() {
        return ScanditLicense.getAppKey();
    }

    public static String getAppSecret() {
        return null;
    }
}
