/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
    String getName();

    void invalidate();
}
