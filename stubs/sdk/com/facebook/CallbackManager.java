// Stand-in for com.facebook.CallbackManager (Facebook SDK, facebook-core): the hand-over of activity
// results to the login callbacks. The stand-in login starts no activity, so no result is its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
