/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

/** An array that native code fills for JavaScript. */
public class WritableArray extends ReadableArray {
    public void pushString(String value) {
        values.add(value);
    }

    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    static Object plain(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
