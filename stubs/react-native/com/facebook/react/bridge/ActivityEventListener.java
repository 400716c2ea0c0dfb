/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Receives the results of activities that a module started, and new intents. */
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
