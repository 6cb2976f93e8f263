/*
 * Stand-in for the XBMC remote library (org.xbmc.*, not served by any registry): only the members
 * the app calls. Carries one answer from the player; run() is called on the UI with value set.
 */
package org.xbmc.api.business;

public class DataResponse<T> implements Runnable {
    public T value;

    @Override
    public void run() {
    }
}
