/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The events the picker engine reports to its view (the copy names this callback RowViewType).
 */
package app.picker;

import java.util.Set;

import barcode.ScanResult;
import barcode.ScanSettings;
import recognition.StatusMessage;

public interface RowViewType {
    void onSettingsApplied(ScanSettings scanSettings);

    void onStateChanged(int newState);

    void onCodesScanned(Set codesFlags);

    void onPreviewSizeChanged();

    void onResultReady(ScanResult result);

    void onDebugImage(DebugImage image);

    void onLoading();

    void onMessage(StatusMessage message);
}
