/*
 * Stand-in for the Scandit barcode scanner SDK (legacy com.scandit.barcodepicker API; not served by
 * any registry). The camera is a device this project can't have: here a test's own call
 * (BarcodePicker.simulateScan) plays the camera seeing a code. Only the members the app calls.
 * The picker's own controls over the camera image: torch button and scan feedback.
 */
package com.scandit.barcodepicker;

import android.graphics.Bitmap;

public class ScanOverlay {
    private boolean torchEnabled = true;
    private boolean beepEnabled = true;
    private boolean vibrateEnabled = true;
    private Bitmap torchOnImage;
    private Bitmap torchOffImage;
    private final int[] torchButton = new int[4];

    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
    }

    public void setTorchOnImage(Bitmap image, Bitmap pressed) {
        torchOnImage = image;
    }

    public void setTorchOffImage(Bitmap image, Bitmap pressed) {
        torchOffImage = image;
    }

    public void setTorchButtonMarginsAndSize(int leftMargin, int topMargin, int width, int height) {
        torchButton[0] = leftMargin;
        torchButton[1] = topMargin;
        torchButton[2] = width;
        torchButton[3] = height;
    }

    public void setBeepEnabled(boolean enabled) {
        beepEnabled = enabled;
    }

    public boolean isBeepEnabled() {
        return beepEnabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }
}
