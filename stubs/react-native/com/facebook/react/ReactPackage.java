/* Stand-in for React Native's Android bridge, which is not served here: only the members this project and its example host call. */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** What the host asks for the modules and view managers that a package brings. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);
}
