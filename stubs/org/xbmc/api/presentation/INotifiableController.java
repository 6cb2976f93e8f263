/*
 * Stand-in for the XBMC remote library (org.xbmc.*, not served by any registry): only the members
 * the app calls. A screen that waits for XBMC answers implements this.
 */
package org.xbmc.api.presentation;

public interface INotifiableController {
    void onError(Exception exception);

    void onMessage(String message);

    void runOnUI(Runnable action);
}
