package com.syvonix.lib.applet.camera

import android.util.SparseArray
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cameras of one host, with the raw insert parameters of each camera by webview id. The
 * current camera is the one attached last.
 */
class CameraManager private constructor() {

    private val cameras = CopyOnWriteArrayList<Camera<*>>()
    private val params = SparseArray<JSONObject>()

    fun addCamera(camera: Camera<*>) {
        cameras.addIfAbsent(camera)
    }

    fun removeCamera(camera: Camera<*>) {
        cameras.remove(camera)
    }

    fun getCurrentCamera(): Camera<*>? = cameras.lastOrNull()

    fun setParams(webviewId: Int, json: JSONObject) {
        params.put(webviewId, json)
    }

    fun getParams(webviewId: Int): JSONObject? = params[webviewId]

    /** Records the hidden state in the stored parameters, where updates read it. */
    fun setHidden(webviewId: Int, hidden: Boolean) {
        params[webviewId]?.put("hide", hidden)
    }

    companion object {
        private val managers = WeakHashMap<Host, CameraManager>()

        operator fun get(host: Host): CameraManager = synchronized(managers) {
            managers.getOrPut(host) { CameraManager() }
        }
    }
}
