/*
 * Hands React Native one SystemBarsModule for each application context it registers the package
 * with.
 */
package com.evsadex.cutemusic

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers SystemBarsModule with React Native. It supplies no view managers.
 */
class SystemBarsPackage : ReactPackage {
    /**
     * Each call builds a new module bound to the context it is given.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(SystemBarsModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
