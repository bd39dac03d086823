/*
 * Hosts a camera preview on a SurfaceView and ties the camera's lifetime to the surface, the
 * window and page visibility. The camera is created lazily and opened when the surface is created,
 * with settings taken from the start parameters. Surface destruction and page hiding pause it, and
 * page showing resumes it. Attaching registers it with the host's CameraManager, while detaching
 * stops and unregisters it. Status changes are forwarded to whatever StateCallback has been set.
 */
package com.syvonix.lib.applet.camera

import android.annotation.SuppressLint
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraComponent
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.Camera.CameraStatus
import com.syvonix.lib.applet.camera.Camera.OnStatusListener
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.pageview.PageDisplayListener
import com.syvonix.lib.applet.utils.Size2

/**
 * 相机视图，基于 SurfaceView，实际使用的相机为 RealisticCamera 的实例
 *
 * 相机状态通过 StateCallback 回调
 */
@SuppressLint("ViewConstructor")
class CameraView(
    private val pageCore: PageCore,
    startParams: CameraParams
) : SurfaceView(pageCore.context), CameraComponent {

    private var stateCallback: StateCallback? = null

    private val cameraManager by lazy { CameraManager[pageCore.host] }

    // 记录相机 id、webview id 与 pageCore id
    private val camera by lazy {
        // Stores the start parameters' camera and webview ids and this page core's id on the
        // camera under resource-id keys.
        RealisticCamera(context, this).apply {
            storeInt(R.id.fin_applet_camera_id, startParams.cameraId)
            storeInt(R.id.fin_applet_camera_webview_id, startParams.webviewId)
            storeInt(R.id.fin_applet_camera_page_core_id, pageCore.pageCoreId)
        }
    }

    // 页面隐藏时暂停相机，页面重新显示时恢复
    private val onPageDisplayListener by lazy {
        object : PageDisplayListener {
            override fun onHide(closeType: String) {
                super.onHide(closeType)
                camera.pause()
            }

            override fun onShow(openType: String) {
                super.onShow(openType)
                // Resumes only a paused camera, so showing a page whose camera is not paused does
                // nothing here.
                if (camera.isPaused) {
                    camera.resume()
                }
            }
        }
    }

    override val surface: Surface
        get() = holder.surface

    override val size: Size2
        get() = Size2(width, height)

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = camera.run {
                // Missing mode, flash and frame-size parameters default to normal, auto and
                // medium, matching the CameraStatus defaults.
                val status = CameraStatus(
                    resolution = startParams.resolutionCompat,
                    mode = startParams.mode ?: "normal",
                    flashMode = startParams.flash ?: "auto",
                    frameSize = startParams.frameSize ?: "medium"
                )
                // Any position other than front opens the back camera.
                val cameraId = if (startParams.devicePositionCompat == "front") positions.front else positions.back
                open(cameraId, status, object : OnStatusListener {
                    override fun onStatusChanged(status: CameraStatus) {
                        // The callback is read at each change, so changes arriving before
                        // setStateCallback is called are dropped.
                        stateCallback?.onStateChanged(camera, status)
                    }
                })
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The camera is only paused here; it is stopped and unregistered in
                // onDetachedFromWindow.
                camera.pause()
            }
        })
        pageCore.addPageDisplayListener(onPageDisplayListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cameraManager.addCamera(camera)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pageCore.removePageDisplayListener(onPageDisplayListener)
        camera.stop()
        cameraManager.removeCamera(camera)
    }

    fun setStateCallback(callback: StateCallback) {
        stateCallback = callback
    }

    /**
     * 相机状态变化回调
     */
    interface StateCallback {
        fun onStateChanged(camera: Camera<*>, status: CameraStatus)
    }

    companion object
}
