/*
 * Stand-in for the Scandit barcode scanner SDK (legacy com.scandit.barcodepicker API; not served by
 * any registry). The camera is a device this project can't have: here a test's own call
 * (BarcodePicker.simulateScan) plays the camera seeing a code. Only the members the app calls.
 */
package com.scandit.barcodepicker;

import java.util.HashSet;
import java.util.Set;

public class ScanSettings {
    private final Set<Integer> enabledSymbologies = new HashSet<Integer>();
    private int w;

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled) {
            enabledSymbologies.add(symbology);
        } else {
            enabledSymbologies.remove(symbology);
        }
    }

    public boolean isSymbologyEnabled(int symbology) {
        return enabledSymbologies.contains(symbology);
    }

    /** Called as w(int) by the app; its callers don't show what it sets, so the name stays. */
    public void w(int value) {
        w = value;
    }
}
