/*
 * Stand-in for the Scandit barcode scanner SDK (legacy com.scandit.barcodepicker API; not served by
 * any registry). The camera is a device this project can't have: here a test's own call
 * (BarcodePicker.simulateScan) plays the camera seeing a code. Only the members the app calls.
 * What one camera frame recognized.
 */
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.List;

public class ScanSession {
    private final List<Barcode> newlyRecognized;

    ScanSession(List<Barcode> newlyRecognized) {
        this.newlyRecognized = newlyRecognized;
    }

    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognized;
    }
}
