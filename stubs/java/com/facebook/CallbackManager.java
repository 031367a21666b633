// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager, not the real library.
// Only the members this app calls; no Facebook activity is ever started, so there is no result to route.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here; the SDK routes login results to callbacks.
        return false;
    }
}
