/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The picker engine (the copy names it MediaItem): one per process. It keeps its listeners and
 * preview and reports its state to the picker callback: 0 stopped, 1 scanning, 2 suspended. With
 * no camera it recognizes nothing; each asked change is done at once and its callback run.
 */
package app.picker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import barcode.OverlayListener;
import barcode.ScanListener;
import camera.CameraListener;
import camera.CameraPreview;

public class MediaItem {
    private static MediaItem instance;

    private final List<ScanListener> scanListeners = new ArrayList<ScanListener>();
    private final List<ResultCallback> resultCallbacks = new ArrayList<ResultCallback>();
    private final List<OverlayListener> overlayListeners = new ArrayList<OverlayListener>();
    private InitParams params;
    private CameraListener cameraListener;
    private CameraPreview preview;
    private RowViewType pickerCallback;
    private boolean suspendOnResult;
    private int state;

    public static synchronized MediaItem getInstance() {
        if (instance == null) {
            instance = new MediaItem();
        }
        return instance;
    }

    public void initialize(InitParams params) {
        this.params = params;
        state = 0;
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    public void setCameraPreview(CameraPreview preview) {
        this.preview = preview;
    }

    public void updateDisplay(Context context) {
        if (pickerCallback != null && params != null) {
            pickerCallback.onSettingsApplied(params.scanSettings);
        }
    }

    public void setPickerCallback(RowViewType callback) {
        pickerCallback = callback;
    }

    public void startScanning(boolean suspendOnResult, Runnable completed) {
        this.suspendOnResult = suspendOnResult;
        changeState(1, completed);
    }

    public void stopScanning(Runnable completed) {
        changeState(0, completed);
    }

    public void suspend(Runnable completed) {
        changeState(2, completed);
    }

    public void reset(Runnable completed) {
        changeState(state, completed);
    }

    private void changeState(int newState, Runnable completed) {
        state = newState;
        if (pickerCallback != null) {
            pickerCallback.onStateChanged(newState);
        }
        if (completed != null) {
            completed.run();
        }
    }

    public void addScanListener(ScanListener listener) {
        if (listener != null && !scanListeners.contains(listener)) scanListeners.add(listener);
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public void addResultCallback(ResultCallback callback) {
        if (callback != null && !resultCallbacks.contains(callback)) resultCallbacks.add(callback);
    }

    public void removeResultCallback(ResultCallback callback) {
        resultCallbacks.remove(callback);
    }

    public void addOverlayListener(OverlayListener listener) {
        if (listener != null && !overlayListeners.contains(listener)) overlayListeners.add(listener);
    }

    public void removeOverlayListener(OverlayListener listener) {
        overlayListeners.remove(listener);
    }
}
