/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.bridge;

/** The answer to one JavaScript call: settled once, with a value or an error code. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
