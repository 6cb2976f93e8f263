/* Stand-in for the Facebook Login SDK; see CallbackManager. */
package com.facebook;

public class AccessToken {
    /**
     * Memory only; the real SDK persists it.
     */
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
