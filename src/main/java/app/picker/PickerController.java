package app.picker;

/**
 * Operations that callers use to control a barcode picker.
 */
public interface PickerController {
    /**
     * Reset the scanner.
     */
    void reset(Runnable resetCompletedCallback);

    /**
     * Start the scanning process on the picker in background.
     */
    void startScanning(boolean suspendOnResult, Runnable callback);

    /**
     * Get a view to embed in your UI hierarchy.
     */
    barcode.OverlayView getView();

    /**
     * Suspend the picker and pass the callback on, to be run when suspending has completed.
     */
    void suspend(Runnable suspendCompletedCallback);

    /**
     * Stop the scanning process on the picker in background.
     */
    void stopScanning(Runnable stopCompletedCallback);

    /**
     * Set the torch mode of the picker.
     */
    void setTorch(boolean on);

    /**
     * A listener with callbacks for various barcode scanning events.
     */
    void setResultListener(barcode.ScanListener resultListener);
}
