/* Stand-in for the Facebook Login SDK; see CallbackManager. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
