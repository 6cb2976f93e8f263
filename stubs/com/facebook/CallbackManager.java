/*
 * Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a sign-in service
 * that can't be had here. There is no Facebook behind it: a log in fails with a
 * FacebookException, unless a test itself hands LoginManager an access token to sign in with.
 * Only the members the app calls are here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
