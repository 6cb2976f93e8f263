/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * Listener of the overlay's controls (the copy only registers and removes it).
 */
package barcode;

public interface OverlayListener {
}
