/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * A message of the engine to show in place of the camera image (license or camera problems).
 */
package recognition;

public class StatusMessage extends Exception {
    public StatusMessage(String message) {
        super(message);
    }
}
