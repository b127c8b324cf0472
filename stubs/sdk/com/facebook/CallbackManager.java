// Stand-in for the Facebook SDK's CallbackManager (not runnable here): log in answers without an activity result.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /**
     * True when the result was the SDK's; log in here never goes through an activity result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
