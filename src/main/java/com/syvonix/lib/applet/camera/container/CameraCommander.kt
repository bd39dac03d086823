/*
 * Claims only the takePhoto and setZoom context commands from a page and runs them on the host's
 * current camera, the one attached last in CameraManager. setZoom replies at once with the applied
 * scale. takePhoto moves the captured file from the camera's cache into the applet temp directory
 * before replying. Every reply goes through sendResult, which builds an errMsg JSON and invokes
 * the page callback on the main thread.
 */
package com.syvonix.lib.applet.camera.container

import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.Camera
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.File

/**
 * Answers the page's camera calls and runs the camera context commands (takePhoto, setZoom) on
 * the page's current camera.
 */
class CameraCommander(private val pageCore: PageCore) {

    /** Sends {errMsg: msg, ...extra} to the page callback, on the main thread. */
    fun sendResult(callbackId: String?, msg: String, extra: (JSONObject.() -> Unit)? = null) {
        val json = JSONObject().put("errMsg", msg)
        // Lets the caller add fields, such as zoom or tempImagePath, before the JSON is
        // serialized.
        extra?.invoke(json)
        MainThreadHandler.runOnUiThread { pageCore.invokeCallback(callbackId, json.toString()) }
    }

    /** Runs the command named by cname; false when it is not a camera context command. */
    fun handleCommand(paramsJson: String, callbackId: String?): Boolean {
        val json = JSONObject(paramsJson)
        val cname = json.optString("cname")
        // Returning false leaves other commands to other handlers.
        if (cname != "takePhoto" && cname != "setZoom") return false
        val camera = CameraManager[pageCore.host].getCurrentCamera()
        if (camera == null) {
            sendResult(callbackId, "$cname:fail camera not found")
            // A missing camera still returns true, because the command was claimed and answered
            // with a failure.
            return true
        }
        if (cname == "setZoom") {
            // A missing zoom value counts as 1.0, and the reply carries the scale the camera
            // actually applied.
            val zoom = camera.zoomToLevel(json.optDouble("zoom", 1.0).toFloat())
            sendResult(callbackId, "setZoom:ok") { put("zoom", zoom.toDouble()) }
        } else {
            camera.takePicture(object : Camera.Callback<File> {
                override fun onSuccess(result: File) {
                    val file: File
                    try {
                        val dir = AppletTempDirProvider.createByAppConfig(pageCore.activity, pageCore.host.appConfig).dirForWrite
                        file = File(dir, result.name)
                        // Copying with overwrite and then deleting moves the picture out of the
                        // camera's cache directory.
                        result.copyTo(file, true)
                        result.delete()
                    } catch (e: Exception) {
                        // A failed move is reported as takePhoto:fail through the same path as a
                        // capture failure.
                        onFailure(e)
                        return
                    }
                    // Only the file name is reported, under the scheme prefix, not the full path.
                    sendResult(callbackId, "takePhoto:ok") { put("tempImagePath", "finfile://${file.name}") }
                }

                override fun onFailure(t: Throwable) {
                    sendResult(callbackId, "takePhoto:fail ${t.message}")
                }
            })
        }
        return true
    }
}
