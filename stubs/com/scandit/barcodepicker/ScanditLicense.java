/*
 * Stand-in for the Scandit barcode scanner SDK (legacy com.scandit.barcodepicker API; not served by
 * any registry). The camera is a device this project can't have: here a test's own call
 * (BarcodePicker.simulateScan) plays the camera seeing a code. Only the members the app calls.
 */
package com.scandit.barcodepicker;

public class ScanditLicense {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }
}
