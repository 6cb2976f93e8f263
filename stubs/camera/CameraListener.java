/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 */
package camera;

public interface CameraListener {
    void onCameraOpened(CameraDevice event);

    void onError(String error);

    void onPreviewStarted(CameraDevice event, CameraDevice.Mode trigger, int previewWidth, int previewHeight);
}
