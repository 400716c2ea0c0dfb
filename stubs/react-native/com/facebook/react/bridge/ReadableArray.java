/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array from JavaScript, backed by a plain Java list. */
public class ReadableArray {
    protected final List<Object> values = new ArrayList<>();

    public int size() {
        return values.size();
    }

    public String getString(int index) {
        return (String) values.get(index);
    }

    /** The values as plain Java objects, nested maps and arrays included. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object value : values) out.add(WritableArray.plain(value));
        return out;
    }
}
