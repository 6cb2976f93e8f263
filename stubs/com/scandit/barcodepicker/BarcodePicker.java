/*
 * Stand-in for the Scandit barcode scanner SDK (legacy com.scandit.barcodepicker API; not served by
 * any registry). The camera is a device this project can't have: here a test's own call
 * (BarcodePicker.simulateScan) plays the camera seeing a code. Only the members the app calls.
 * The picker view: it scans while started and not paused, and hands each code of an enabled
 * symbology to its OnScanListener.
 */
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.scandit.recognition.Barcode;

import java.util.Collections;

public class BarcodePicker extends RelativeLayout {
    /** The picker that has the camera (the last one started and not stopped). */
    private static BarcodePicker cameraUser;

    private final ScanSettings settings;
    private final ScanOverlay overlay = new ScanOverlay();
    private OnScanListener listener;
    private boolean scanning;
    private boolean paused;
    private boolean f;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        this.settings = settings;
    }

    /**
     * Stand-in only: the camera sees a code. The picker that has the camera hands it on when it is
     * scanning, not paused, and the symbology is enabled; returns whether it did.
     */
    public static boolean simulateScan(int symbology, String data) {
        BarcodePicker picker = cameraUser;
        if (picker == null || !picker.scanning || picker.paused || picker.listener == null
                || !picker.settings.isSymbologyEnabled(symbology)) {
            return false;
        }
        picker.listener.didScan(new ScanSession(Collections.singletonList(new Barcode(symbology, data))));
        return true;
    }

    /** Called as h() by the app (true: the device can't run the picker); here it always can. */
    public static boolean h() {
        return false;
    }

    /** Called as f(boolean) by the app; its callers don't show what it sets, so the name stays. */
    public void f(boolean value) {
        f = value;
    }

    public ScanOverlay getOverlayView() {
        return overlay;
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public void startScanning() {
        cameraUser = this;
        scanning = true;
        paused = false;
    }

    public void stopScanning() {
        scanning = false;
        if (cameraUser == this) {
            cameraUser = null;
        }
    }

    public void pauseScanning() {
        paused = true;
    }

    public void resumeScanning() {
        paused = false;
    }
}
