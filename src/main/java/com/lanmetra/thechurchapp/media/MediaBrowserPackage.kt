/*
 * Registers a React Native package that holds one native module, a MediaBrowserModule wired to
 * callbacks that read the MediaPlayerManager singleton, and no view managers.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import org.birkir.carplay.media.MediaBrowserModule

class MediaBrowserPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule?> {
        val module = MediaBrowserModule(reactContext, MediaBrowserCallbacks())
        return listOf(module).toMutableList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    class MediaBrowserCallbacks : dl.d {
        override fun a(): Boolean {
            // Checks hasInstance first, so it answers false without calling getInstance when no
            // manager exists yet.
            return if (MediaPlayerManager.hasInstance()) MediaPlayerManager.getInstance().isActive() else false
        }

        override fun b(): dl.c {
            return MediaPlayerManager.getInstance().getMediaBrowserService()
        }
    }
}
