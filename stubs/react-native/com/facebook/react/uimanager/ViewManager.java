/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react.uimanager;

/** A native view type that JavaScript can create; this project provides none. */
public abstract class ViewManager<T, C> {
}
