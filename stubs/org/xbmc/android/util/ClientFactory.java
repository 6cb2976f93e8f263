/*
 * Stand-in for the XBMC remote library (org.xbmc.*, not served by any registry): only the members
 * the app calls. Holds the player that the managers talk to.
 */
package org.xbmc.android.util;

import app.movies.SearchFilter2;

public class ClientFactory {
    private static SearchFilter2 host;

    public static synchronized void resetClient(SearchFilter2 newHost) {
        host = newHost;
    }

    public static synchronized SearchFilter2 getHost() {
        return host;
    }
}
