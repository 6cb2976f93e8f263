/*
 * Builds a scanning screen inside a caller's RelativeLayout. The constructor assembles the init
 * parameters, initializes the picker obtained from MediaItem.getInstance(), and stacks the camera
 * preview, an overlay, a debug image and a loading view in the container. Picker events reach the
 * view through PickerEventForwarder, camera surface events through CameraCallback, and camera
 * start events through ForwardingListener; the first two hold the view only weakly. Work that
 * touches views is posted to a handler on the main looper, where message 0 resizes the preview.
 * startScanning and stopScanning attach and detach the listeners and the picker callback around
 * the picker's own start and stop.
 */
package app.picker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.scandit.barcodepicker.BarcodePicker;

import barcode.AppCredentials;
import barcode.OverlayListener;
import barcode.OverlayView;
import barcode.ScanListener;
import barcode.ScanResult;
import barcode.ScanSettings;
import camera.CameraDevice;
import camera.CameraListener;
import camera.CameraPreview;
import device.DeviceConfig;
import display.DensityUtils;
import overlay.DefaultOverlay;
import overlay.LoadingView;
import overlay.LocationOverlay;
import recognition.StatusMessage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * Places the camera preview, the overlay, the debug image and the loading
 * view inside a container and forwards the picker events to them.
 */

public class BarcodePickerView implements PickerController {

    /**
     * Registered with the picker by setResultListener and again on every startScanning, and
     * removed on stopScanning.
     */
    private ScanListener resultListener = null;
    private ResultCallback resultCallback = null;
    /**
     * The engine that every scanning, display and camera-preview call in this class goes through.
     */
    private MediaItem picker = null;
    /**
     * The overlay drawn above the camera preview; the loading view replaces it while loading or
     * while a message is shown.
     */
    private PickerView pickerView = null;
    private LoadingView loadingView = null;
    /**
     * The camera preview whose view is the bottom child of the container; updatePreviewLayout
     * resizes it only when that view is a SurfaceView.
     */
    private CameraPreview cameraManager = null;
    /**
     * Tracks whether the preview surface exists; startScanning asks it before attaching the
     * preview to the picker.
     */
    private CameraCallback cameraCallback = null;
    private PickerEventForwarder pickerCallback = null;
    /**
     * The last preview size reported by ForwardingListener.onPreviewStarted; it is zero until
     * then, and updatePreviewLayout treats zero as nothing to lay out.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * True between startScanning and stopScanning; onPreviewDestroyed stops the picker only while
     * it is set.
     */
    private boolean scanning = false;
    private OverlayListener overlayListener;
    private final Set scannedCodes = new HashSet();
    private ImageView debugImageView = null;
    /**
     * Written only on the main thread by updateDebugImage; debug frames that arrive while it is
     * false are dropped.
     */
    private boolean debugImageVisible = false;
    private float debugImageAlpha = 0;
    /**
     * Bound to the main looper, so view changes requested from picker or camera callbacks run on
     * the UI thread.
     */
    private MainHandler mainHandler = new MainHandler(Looper.getMainLooper());
    private final RelativeLayout container;
    private ForwardingListener forwardingListener;

    /**
     * Turns picker events into overlay and loading-view changes. It keeps only a weak reference to
     * the view, so each callback does nothing once the view has been collected. The loading flag
     * records whether the loading view is currently shown in place of the overlay.
     */
    private static class PickerEventForwarder implements RowViewType {
        private WeakReference pickerRef;
        private boolean loading = false;
        
        PickerEventForwarder(BarcodePickerView picker)
        {
            this.pickerRef = new WeakReference<BarcodePickerView>(picker);
        }

        @Override
        public void onSettingsApplied(ScanSettings scanSettings) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                picker.pickerView.applySettings(scanSettings);
            }
        }

        @Override
        public void onStateChanged(int newState) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                // States 1 and 4 activate the overlay, states 0, 2 and 3 deactivate it, and any
                // other value leaves it as it is.
                switch (newState) {
                    case 0:
                        picker.pickerView.setActive(false);
                        break;
                    case 1:
                        picker.pickerView.setActive(true);
                        break;
                    case 2:
                    case 3:
                        picker.pickerView.setActive(false);
                        break;
                    case 4:
                        picker.pickerView.setActive(true);
                        break;
                    default:
                        // Ignore other states
                        break;
                }
            }
        }

        @Override
        public void onCodesScanned(Set codesFlags) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                picker.handleScannedCodes(codesFlags);
            }
        }

        /**
         * Queues message 0 with the stored preview size, which MainHandler passes to
         * updatePreviewLayout on the main thread; a zero size is let through here and discarded
         * there.
         */
        @Override
        public void onPreviewSizeChanged() {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                Message message = new Message();
                message.what = 0;
                message.obj = picker;
                message.arg1 = picker.previewWidth;
                message.arg2 = picker.previewHeight;
                picker.mainHandler.sendMessage(message);
            }
        }

        @Override
        public void onResultReady(ScanResult result) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                // When the loading view is up, the swap back to the overlay is posted to the main
                // thread but the flag is cleared at once, so later results skip this branch. The
                // result itself goes to the overlay on the calling thread.
                if (loading) {
                    picker.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            picker.loadingView.setVisibility(View.INVISIBLE);
                            picker.pickerView.setVisibility(View.VISIBLE);
                        }
                    });
                    loading = false;
                }
                picker.pickerView.showResult((MapData) result);
            }
        }

        @Override
        public void onDebugImage(final DebugImage image) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                picker.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility is checked inside the posted runnable, on the main thread
                        // where updateDebugImage sets it, so a frame is dropped if the debug image
                        // was hidden before the runnable runs.
                        if (picker.debugImageVisible) {
                            showDebugImage(picker, image);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoading() {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                picker.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first loading event hides the overlay and shows the loading view;
                        // later ones only refresh the status text, which is read from the overlay.
                        if (!loading) {
                            picker.pickerView.setVisibility(View.INVISIBLE);
                            picker.loadingView.setVisibility(View.VISIBLE);
                            loading = true;
                        }
                        picker.loadingView.showStatus(picker.pickerView.getStatus());
                    }
                });
            }
        }

        @Override
        public void onMessage(final StatusMessage exception) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker != null) {
                picker.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Messages use the same switch to the loading view as onLoading, and it
                        // stays up until the next result arrives.
                        if (!loading) {
                            picker.pickerView.setVisibility(View.INVISIBLE);
                            picker.loadingView.setVisibility(View.VISIBLE);
                            loading = true;
                        }
                        picker.loadingView.showMessage(exception);
                    }
                });
            }
        }

        /**
         * Draws a debug frame over the whole container. The bitmap is scaled on each axis by
         * container size over bitmap size, and its point, scaled the same way, becomes a
         * translation rotated to match the display. Example: a 540x960 bitmap in a 1080x1920
         * container gives a scale of 2 on both axes; point (10, 20) becomes (20, 40), which stays
         * as is at rotation 0 and turns into (-40, 20) at 90, (-20, -40) at 180 and (40, -20) at
         * 270.
         */
        private void showDebugImage(final BarcodePickerView picker, DebugImage image) {
            picker.debugImageView.setImageBitmap(image.getBitmap());
            // The MATRIX scale type is required for the image matrix set below to take effect.
            picker.debugImageView.setScaleType(ImageView.ScaleType.MATRIX);
            final Context context = picker.debugImageView.getContext();
            final float scaleX = (float) picker.container.getWidth()
                    / image.getBitmap().getWidth();
            final float scaleY = (float) picker.container.getHeight()
                    / image.getBitmap().getHeight();
            int translateX = (int) (scaleX * image.getPoint().x);
            int tranlateY = (int) (scaleY * image.getPoint().y);
            final int rotation = DensityUtils.getRotation(context);
            switch (rotation) {
            case 0:
                break;
            case 90: {
                final int previousX = translateX;
                translateX = -tranlateY;
                tranlateY = previousX;
                break;
            }
            case 180:
                translateX = -translateX;
                tranlateY = -tranlateY;
                break;
            case 270:
                final int tmpValue = translateX;
                translateX = tranlateY;
                tranlateY = tmpValue;
                tranlateY = -tranlateY;
                break;
            // Any rotation other than the four right angles drops the offset entirely.
            default:
                translateX = 0;
                tranlateY = 0;
                break;
            }
            // The scale is applied first and the translation after it, so the offset is in
            // container pixels rather than bitmap pixels.
            final Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(translateX, tranlateY);
            picker.debugImageView.setImageMatrix(matrix);
        }

    }

    /**
     * Follows the preview surface's lifecycle. started is true from onPreviewCreated until
     * onPreviewDestroyed, and only in that window do preview changes re-run the display update and
     * the layout. Like the event forwarder, it reaches the view through a weak reference.
     */
    private static class CameraCallback implements CameraPreview.Callback {
        private boolean started = false;
        WeakReference pickerRef;

        CameraCallback(BarcodePickerView picker) {
            this.pickerRef = new WeakReference<BarcodePickerView>(picker);
        }

        @Override
        public void onPreviewChanged(CameraPreview camera, int width, int height) {
            if (!started) {
                return;
            }

            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker == null)
                return;

            picker.picker.updateDisplay(picker.container.getContext());
            // A layout is requested only once ForwardingListener has stored a non-zero preview
            // size.
            if (picker.previewWidth > 0 && picker.previewHeight > 0) {
                final Message message = picker.mainHandler.obtainMessage(0,
                        picker.previewWidth, picker.previewHeight, picker);
                picker.mainHandler.sendMessage(message);
            }
        }

        @Override
        public void onPreviewCreated(CameraPreview camera, int width, int height) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker == null)
                return;

            // The new surface is attached to the picker and the display refreshed before the
            // surface is marked as started.
            picker.picker.setCameraPreview(picker.cameraManager);
            picker.picker.updateDisplay(picker.container.getContext());
            started = true;
        }

        @Override
        public void onPreviewDestroyed(CameraPreview camera) {
            final BarcodePickerView picker = (BarcodePickerView) pickerRef.get();
            if (picker == null)
                return;

            // started is cleared even when not scanning. The picker's own stopScanning is called
            // directly, so the scanning flag, the listeners and the picker callback stay as they
            // were.
            started = false;
            if (picker.scanning) {
                picker.picker.stopScanning(null);
                picker.picker.setCameraPreview(null);
            }
        }

        public boolean isStarted()
        {
            return started;
        }
    }

    /**
     * Wraps the caller's camera listener and substitutes a no-op listener for null, so every event
     * can be forwarded without checks. It is an inner class because onPreviewStarted must store
     * the preview size in the enclosing view.
     */
    private class ForwardingListener implements CameraListener {

        private final CameraListener delegate;

        ForwardingListener(CameraListener delegate) {
            if (delegate == null) {
                this.delegate = new CameraListener() {

                    @Override
                    public void onPreviewStarted(CameraDevice event, CameraDevice.Mode trigger,
                            int previewWidth, int previewHeight) {
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onCameraOpened(CameraDevice event) {
                    }
                };
            } else {
                this.delegate = delegate;
            }
        }

        @Override
        public void onCameraOpened(CameraDevice event) {
            delegate.onCameraOpened(event);
        }

        @Override
        public void onError(String errorMessage) {
            delegate.onError(errorMessage);
        }

        @Override
        public void onPreviewStarted(CameraDevice event, CameraDevice.Mode trigger,
                int previewWidth, int previewHeight) {
            // The size is stored before the layout message is queued, so later onPreviewChanged
            // and onPreviewSizeChanged calls reuse it; the caller's listener is notified last.
            BarcodePickerView.this.previewWidth = previewWidth;
            BarcodePickerView.this.previewHeight = previewHeight;
            final Message message = mainHandler.obtainMessage(0, previewWidth,
                    previewHeight, BarcodePickerView.this);
            mainHandler.sendMessage(message);
            delegate.onPreviewStarted(event, trigger, previewWidth, previewHeight);
        }

    }

    /**
     * Runs on the main looper. Message 0 carries the view in obj and the preview width and height
     * in arg1 and arg2; any other message code is ignored.
     */
    private static class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 0:
                BarcodePickerView picker = (BarcodePickerView) message.obj;
                picker.updatePreviewLayout(message.arg1, message.arg2);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Builds everything in one pass, and the order matters in places. The force-view flags go into
     * DeviceConfig's static fields before the engine config and the camera preview are created.
     * The engine config gets the scan settings before the picker is initialized. The views are
     * added bottom to top: preview, overlay, debug image, then loading view.
     */
    public BarcodePickerView(Context context, PickerSettings pickerSettings, RelativeLayout container) {
        boolean support = !BarcodePicker.h();
        this.container = container;
        // A property value greater than zero turns the flag on; zero or a negative value turns it
        // off.
        int forceTextureView = pickerSettings.getSettings().getIntProperty("forceTextureView");
        DeviceConfig.forceTextureView = forceTextureView > 0;
        int forceSurfaceView = pickerSettings.getSettings().getIntProperty("forceSurfaceView");
        DeviceConfig.forceSurfaceView = forceSurfaceView > 0;

        InitParams params = new InitParams();

        // A null app key becomes an empty string; the secret is passed through as is.
        params.appKey = AppCredentials.getAppKey() == null ? "" : AppCredentials.getAppKey();
        params.appSecret = AppCredentials.getAppSecret();
        params.packageName = context.getPackageName();
        params.scanSettings = pickerSettings.settings.clone();
        params.cacheDir = getNoBackupDir(context);

        // getDeviceModel can replace the real model here when the settings call for it.
        params.engineConfig = DeviceConfig.create(context, getDeviceModel(params.scanSettings));


        params.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.deviceSupported = support;
        params.contextRef = new WeakReference<Context>(context);

        params.engineConfig.applySettings(params.scanSettings);

        // Create and initialize the picker.
        picker = MediaItem.getInstance();
        // Once initialized, the picker gets the forwarding listener, so from this point
        // preview-start events update the stored preview size.
        picker.initialize(params);
        forwardingListener = new ForwardingListener(pickerSettings.listener);
        picker.setCameraListener(forwardingListener);

        // Only the value 1 selects the location overlay. Otherwise a view supplied by the caller
        // takes precedence over the default overlay.
        int locationHighlighting = pickerSettings.getSettings().getIntProperty("location_highlighting_only");
        if (locationHighlighting == 1) {
            pickerView = new LocationOverlay(context, picker, params.engineConfig, support, pickerSettings.getSettings());
        } else {
            if (pickerSettings.view == null)
                pickerView = new DefaultOverlay(context, picker, params.engineConfig, support, pickerSettings.getSettings());
            else
                pickerView = pickerSettings.view;
        }

        // The loading view starts hidden; only onLoading or onMessage shows it.
        loadingView = new LoadingView(context);
        loadingView.setVisibility(View.INVISIBLE);

        pickerCallback = new PickerEventForwarder(this);

        debugImageView = new ImageView(context);

        pickerView.setScanCenter(params.scanSettings.getScanCenter());
        cameraCallback = new CameraCallback(this);
        // The camera preview is built from pickerSettings.settings itself, while the engine config
        // and the overlay received the clone held in params.
        cameraManager = CameraDevice.createPreview(context, cameraCallback, params.engineConfig, pickerSettings.settings);
        final RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // All four children share one MATCH_PARENT params object, and later children draw above
        // earlier ones.
        container.addView(cameraManager.getView(), previewLayoutParams);
        // Resume the camera preview right away.
        cameraManager.resume();
        container.addView(pickerView, previewLayoutParams);
        container.addView(debugImageView, previewLayoutParams);
        container.addView(loadingView, previewLayoutParams);
        // The opaque black background shows wherever the resized preview does not cover the
        // container.
        container.setBackgroundColor(0xff000000);

        // Debug image visibility is applied through the main handler, after the views are in
        // place.
        updateDebugImage(pickerSettings.getSettings());
    }

    /**
     * Registers the three listeners with the picker; removeCallbacks removes exactly this set.
     */
    private void applyCallbacks() {
        picker.addScanListener(resultListener);
        picker.addResultCallback(resultCallback);
        picker.addOverlayListener(overlayListener);
    }

    /**
     * Sizes the preview to fill the container without distortion, cropping the overflow, and
     * passes the resulting offset to the overlay. Example on a portrait screen: a 1280x720 preview
     * becomes 720x1280. In a 1080x1800 container the width ratio 1.5 is not below the height ratio
     * 1.40625, so the width is 1080 and the height is 1280*1080/720 = 1920, already a multiple of
     * 8. The offsets are 0 and (1800-1920)/2 = -60, which centers the preview and crops 60 pixels
     * at top and bottom.
     */
    private void updatePreviewLayout(int previewWidth, int previewHeight) {
        // A zero side would make the ratios below divide by zero, so such sizes are ignored.
        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }

        /* Width and height are swapped for these device models. */
        String deviceModel = Build.MODEL;
        boolean rotatePreview = false;
        if (deviceModel.equals("Glass 2 (OEM)")) {
            rotatePreview = true;
        } else if (deviceModel.equals("S1000")) {
            rotatePreview = true;
        }
        int tempPreviewWidth = rotatePreview ? previewHeight : previewWidth;
        int tempPreviewHeight = rotatePreview ? previewWidth : previewHeight;
        previewWidth = tempPreviewWidth;
        previewHeight = tempPreviewHeight;

        final int containerWidth = container.getWidth();
        final int containerHeight = container.getHeight();
        final Point screenSize = DensityUtils.getScreenSize(container.getContext());
        // On a portrait screen the sides are exchanged, so they are compared with the container in
        // its own orientation.
        if (screenSize.y > screenSize.x) {
            final int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        int layoutWidth, layoutHeight;
        // The axis that needs the larger scale to fill the container decides the size: that axis
        // matches the container exactly and the other overflows, so the preview covers the
        // container with no bars.
        if ((float) containerWidth / previewWidth < (float) containerHeight / previewHeight) {
            layoutHeight = containerHeight;
            layoutWidth = previewWidth * containerHeight / previewHeight;
            // The computed side is rounded down to a multiple of 8, so 1925 becomes 1920.
            layoutWidth = layoutWidth - (layoutWidth % 8);
        } else {
            layoutWidth = containerWidth;
            layoutHeight = previewHeight * containerWidth / previewWidth;
            layoutHeight = layoutHeight - (layoutHeight % 8);
        }

        // An offset is negative when the preview overflows the container on that axis; this
        // centers the preview and crops both sides equally.
        int offsetX = (containerWidth - layoutWidth) / 2;
        int offsetY = (containerHeight - layoutHeight) / 2;
        // Only a SurfaceView preview gets an explicit size and margins. Any other preview view
        // keeps its MATCH_PARENT params, and the overlay gets the offsets in both cases.
        if (cameraManager.getView() instanceof SurfaceView) {
            final RelativeLayout.LayoutParams layoutParams
                    = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
            layoutParams.leftMargin = offsetX;
            layoutParams.rightMargin = offsetX;
            layoutParams.topMargin = offsetY;
            layoutParams.bottomMargin = offsetY;
            cameraManager.getView().setLayoutParams(layoutParams);
        }

        pickerView.setScanOffset(offsetX, offsetY);
    }

    // FROM HERE ON THESE ARE THE PUBLIC INTERFACE IMPLEMENTATION

    @Override
    public void reset(Runnable completedCallback) {
        picker.reset(completedCallback);
    }

    @Override
    public void startScanning(
            boolean suspendOnResult,
            Runnable completedCallback) {
        // The flag, the listeners and the picker callback are set before the picker starts, so its
        // first events already reach this view. The preview is attached only if its surface
        // exists; otherwise onPreviewCreated attaches it later.
        scanning = true;
        applyCallbacks();
        picker.setPickerCallback(pickerCallback);
        picker.startScanning(suspendOnResult, completedCallback);
        if (cameraCallback.isStarted()) {
            picker.setCameraPreview(cameraManager);
        }
        picker.updateDisplay(container.getContext());
    }

    @Override
    public OverlayView getView() {
        return this.pickerView;
    }

    @Override
    public void suspend(Runnable completedCallback) {
        picker.suspend(completedCallback);
    }

    @Override
    public void stopScanning(Runnable suspendCompletedCallback) {
        // Undoes startScanning: the listeners and the callback are detached and the overlay is
        // deactivated before the picker is told to stop.
        scanning = false;
        removeCallbacks();
        picker.setPickerCallback(null);
        pickerView.setActive(false);
        picker.stopScanning(suspendCompletedCallback);
    }

    @Override
    public void setTorch(boolean on) {
        pickerView.setTorch(on);
    }

    @Override
    public void setResultListener(ScanListener resultListener) {
        // The listener is stored for later startScanning and stopScanning calls and is also added
        // to the picker right away.
        this.resultListener = resultListener;
        picker.addScanListener(resultListener);
    }

    private void handleScannedCodes(Set codesFlags) {
        synchronized (this.scannedCodes) {
            Iterator iterator = this.scannedCodes.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                throw null;
            }
        }
    }

    /**
     * Chooses the model string for the engine config. A String stored under override_device_model
     * wins outright. Otherwise the real model is used, unless the settings are in override mode,
     * where a normalized model that matches any of the 34 phase-AF checks is replaced by a fixed
     * trigger identifier.
     */
    private static String getDeviceModel(ScanSettings settings) {
        Object value = settings.getProperties().get("override_device_model");
        // A missing value, or one that is not a String, falls through to the real model.
        if ((value != null) && (value instanceof String)) {
            return (String) value;
        }
        String deviceCode = Build.MODEL;
        if (!settings.isOverrideMode()) {
            return deviceCode;
        }
        String normalizedCode = DeviceConfig.normalizeModel(deviceCode);
        if ((DeviceConfig.isPhaseAfModel1(normalizedCode))
                || (DeviceConfig.isPhaseAfModel2(normalizedCode)) || (DeviceConfig.isPhaseAfModel3(normalizedCode))
                || (DeviceConfig.isPhaseAfModel4(normalizedCode))
                || (DeviceConfig.isPhaseAfModel5(normalizedCode)) || (DeviceConfig.isPhaseAfModel6(normalizedCode))
                || (DeviceConfig.isPhaseAfModel7(normalizedCode)) || (DeviceConfig.isPhaseAfModel8(normalizedCode))
                || (DeviceConfig.isPhaseAfModel9(normalizedCode)) || (DeviceConfig.isPhaseAfModel10(normalizedCode))
                || (DeviceConfig.isPhaseAfModel11(normalizedCode)) || (DeviceConfig.isPhaseAfModel12(normalizedCode))
                || (DeviceConfig.isPhaseAfModel13(normalizedCode)) || (DeviceConfig.isPhaseAfModel14(normalizedCode))
                || (DeviceConfig.isPhaseAfModel15(normalizedCode)) || (DeviceConfig.isPhaseAfModel16(normalizedCode))
                || (DeviceConfig.isPhaseAfModel17(normalizedCode)) || (DeviceConfig.isPhaseAfModel18(normalizedCode))
                || (DeviceConfig.isPhaseAfModel19(normalizedCode)) || (DeviceConfig.isPhaseAfModel20(normalizedCode))
                || (DeviceConfig.isPhaseAfModel21(normalizedCode)) || (DeviceConfig.isPhaseAfModel22(normalizedCode))
                || (DeviceConfig.isPhaseAfModel23(normalizedCode))
                || (DeviceConfig.isPhaseAfModel24(normalizedCode)) || (DeviceConfig.isPhaseAfModel25(normalizedCode))
                || (DeviceConfig.isPhaseAfModel26(normalizedCode))
                || (DeviceConfig.isPhaseAfModel27(normalizedCode)) || (DeviceConfig.isPhaseAfModel28(normalizedCode))
                || (DeviceConfig.isPhaseAfModel29(normalizedCode))
                || (DeviceConfig.isPhaseAfModel30(normalizedCode)) || (DeviceConfig.isPhaseAfModel31(normalizedCode))
                || (DeviceConfig.isPhaseAfModel32(normalizedCode)) || (DeviceConfig.isPhaseAfModel33(normalizedCode))
                || (DeviceConfig.isPhaseAfModel34(normalizedCode))) {
            return "scandit-phase_af-initial_trigger";
        }
        return deviceCode;
    }

    private boolean hasDebugImage(ScanSettings settings) {
        // The debug image counts as present only when the identifier key exists and holds a
        // non-null value.
        return settings.getProperties().containsKey("debug_image_identifier") &&
                (settings.getProperties().get("debug_image_identifier") != null);
    }

    /**
     * Returns 0 when the key is missing and otherwise clamps the stored value to [0, 1], so 1.7
     * gives 1 and -0.2 gives 0. The value must be a Float, or the cast and unboxing throw.
     */
    private float getDebugImageAlpha(ScanSettings settings) {
        final Map properties = settings.getProperties();
        if (!properties.containsKey("debug_image_alpha")) {
            return 0.0f;
        }
        float alpha = (Float) properties.get("debug_image_alpha");
        if (alpha < 0.0f) {
            alpha = 0.0f;
        } else if (alpha > 1.0f) {
            alpha = 1.0f;
        }
        return alpha;
    }

    private File getNoBackupDir(Context context) {
        // The app's no-backup files directory serves as the engine's cache directory.
        return context.getNoBackupFilesDir();
    }

    private void updateDebugImage(final ScanSettings settings) {
        // Posted to the main handler because it changes view visibility. A missing identifier
        // hides the view with GONE; otherwise the view is shown with the clamped alpha.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                debugImageVisible = hasDebugImage(settings);
                debugImageAlpha = getDebugImageAlpha(settings);
                if (debugImageVisible) {
                    debugImageView.setVisibility(View.VISIBLE);
                    debugImageView.setAlpha(debugImageAlpha);
                } else {
                    debugImageView.setVisibility(View.GONE);
                }
            }

        });
    }

    private void removeCallbacks() {
        picker.removeScanListener(resultListener);
        picker.removeResultCallback(resultCallback);
        picker.removeOverlayListener(overlayListener);
    }

}
