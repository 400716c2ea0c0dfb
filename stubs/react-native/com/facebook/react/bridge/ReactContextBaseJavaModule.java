/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

import android.app.Activity;

/** A native module bound to the app's context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** The activity in the foreground, or null while the app is in the background. */
    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    /** Called by the host when the module is torn down. */
    @Override
    public void invalidate() {
    }
}
