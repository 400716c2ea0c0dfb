/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map from JavaScript, backed by a plain Java map. */
public class ReadableMap {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    /** The string under name, or null when it is missing or null. */
    public String getString(String name) {
        // Missing keys give null here; React Native throws NoSuchKeyException.
        return (String) values.get(name);
    }

    /** The values as plain Java objects, nested maps and arrays included. */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), WritableArray.plain(e.getValue()));
        return out;
    }
}
