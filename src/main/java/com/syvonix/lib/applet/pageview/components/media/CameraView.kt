/*
 * Bridges a page's "camera" native view to the camera library. onCreateView builds the preview on
 * the host's current page. Once the preview reports its state, the started Camera is kept in a
 * field that later calls share. onUpdateView and onInvokeNativeViewTask act only on that stored
 * camera. So updates do nothing and tasks fail until the camera has started, and again after
 * onDestroyView clears it. Page params arrive as a loose object and cameraParams turns them into
 * CameraParams.
 */
package com.syvonix.lib.applet.pageview.components.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.Camera
import com.syvonix.lib.applet.camera.container.ScanResultHandler
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * The "camera" native view: a camera preview on the top page. It sends "initdone" {maxZoom} when
 * the camera starts (scan codes go to the page as onCameraScanCode) and runs the page's takePhoto
 * and setZoom tasks.
 */
class CameraView(private val host: Host) : INativeView {

    /**
     * Set from the preview's state callback, not at creation; null means the camera has not
     * started yet or its view was destroyed.
     */
    private var camera: Camera<*>? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // Without a page view or usable params the page gets an empty placeholder View, and no
        // camera is ever stored for it.
        val pageCore = host.pageView?.pageCore ?: return View(context)
        val cameraParams = cameraParams(params) ?: return View(context)
        return com.syvonix.lib.applet.camera.CameraView(pageCore, cameraParams).apply {
            setStateCallback(object : com.syvonix.lib.applet.camera.CameraView.StateCallback {
                override fun onStateChanged(camera: Camera<*>, status: Camera.CameraStatus) {
                    // The label picks this native view rather than the object expression or the
                    // apply receiver, so the shared field is what receives the camera.
                    this@CameraView.camera = camera
                    if (camera.isFocused) {
                        // Scan results are routed to the page only when the camera reports that it
                        // is focused.
                        camera.setScanResultListener(ScanResultHandler(pageCore))
                    }
                    eventChannel.send("initdone", mapOf("maxZoom" to status.maxZoomScale))
                }
            })
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        cameraParams(params)?.flash?.let { camera?.setFlashMode(it) }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera = null
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        params: InvokeNativeViewTaskParams,
        view: View,
        callback: INativeView.ICallback
    ) {
        val camera = camera
        if (camera == null) {
            callback.onFail(mapOf("errMsg" to "camera not started"))
            return
        }
        when (params.eventName) {
            "setZoom" -> {
                // A missing or non-numeric zoom falls back to 1, and the reply reports the value
                // zoomToLevel returns.
                val zoom = camera.zoomToLevel((params.data["zoom"] as? Number)?.toFloat() ?: 1F)
                callback.onSuccess(mapOf("zoom" to zoom))
            }
            "takePhoto" -> camera.takePicture(object : Camera.Callback<File> {
                override fun onSuccess(result: File) {
                    val dir = AppletTempDirProvider.createByAppConfig(context, host.appConfig).dirForWrite
                    val file = File(dir, result.name)
                    result.copyTo(file, true)
                    result.delete()
                    callback.onSuccess(mapOf("tempImagePath" to "finfile://${file.name}"))
                }

                override fun onFailure(t: Throwable) {
                    callback.onFail(mapOf("errMsg" to t.message.orEmpty()))
                }
            })
            else -> callback.onFail(mapOf("errMsg" to "unknown task ${params.eventName}"))
        }
    }

    private fun cameraParams(params: ShowNativeViewParams): CameraParams? =
        params.params?.let { gSon.fromJson(gSon.toJson(it), CameraParams::class.java) }
}
