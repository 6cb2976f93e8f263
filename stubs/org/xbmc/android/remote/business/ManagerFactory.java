/*
 * Stand-in for the XBMC remote library (org.xbmc.*, not served by any registry): only the members
 * the app calls.
 */
package org.xbmc.android.remote.business;

import org.xbmc.api.presentation.INotifiableController;

public class ManagerFactory {
    public static ControlManager getControlManager(INotifiableController controller) {
        return new ControlManager(controller);
    }
}
