/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

/** Makes the maps and arrays that cross the bridge. */
public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
