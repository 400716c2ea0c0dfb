/*
 * Hands React Native one PageToolsModule per call, built on the given context and with no view
 * managers; the test hosts take that list's single entry.
 */
package com.telsavex.lite

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers PageToolsModule with React Native; it provides no view managers.
 */
class PageToolsPackage : ReactPackage {
    /**
     * A new module on each call; nothing is cached here.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PageToolsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
