/*
 * Shows a camera preview inside a page view and drives it from JSON parameter strings. openCamera
 * asks for the camera scope and then the OS camera permission before insertCamera parses the
 * parameters, stores the raw JSON with CameraManager under the webview id, and adds a FrameLayout
 * that wraps a CameraView sized from the position values. updateCamera first offers the command to
 * the CameraCommander; otherwise it merges changed keys into the stored JSON and then hides,
 * reopens or re-lays out the preview. callbackId holds the request still waiting for an answer and
 * is cleared once it is answered; attach must run first, because the cameraManager and
 * cameraCommander lookups read pageCore.
 */
package com.syvonix.lib.applet.camera.container

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.Camera
import com.syvonix.lib.applet.camera.CameraView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.widget.AbstractHostView
import com.google.gson.Gson
import org.json.JSONObject

class CameraContainer(context: Context) : AbstractHostView(context) {

    /**
     * Resolved on first use from pageCore.host, so reading it before attach throws, because
     * pageCore is a lateinit property.
     */
    private val cameraManager by lazy {
        CameraManager[pageCore.host]
    }

    private val gSon by lazy { Gson() }
    /**
     * A getter rather than a stored value, so it always reads the commander of the current
     * pageCore.
     */
    private val cameraCommander: CameraCommander get() = pageCore.cameraCommander

    /**
     * Stays -1 until insertCamera finishes; removeCamera only acts when the id it is given equals
     * this value.
     */
    private var webviewId: Int = -1
    /**
     * Set by openCamera and updateCamera, and cleared when their request is answered. If it is
     * still set on detach, that request receives "action fail".
     */
    private var callbackId: String? = null
    private lateinit var frameLayout: FrameLayout
    private lateinit var camera1: CameraView
    private lateinit var pageCore: PageCore

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (callbackId != null) {
            cameraCommander.sendResult(callbackId, "action fail")
        }
    }

    /**
     * Only pageCore is kept; the lazy and getter members above depend on it.
     */
    fun attach(pageCore: PageCore, config: AppConfig) {
        this.pageCore = pageCore
    }

    private fun insertCamera(cameraParams: String?, callback: String?, method: String = "insertCamera") {
        // On a parse error the stack trace is printed and nothing is sent, so callbackId stays set
        // and the request is only failed on detach.
        val params = try {
            gSon.fromJson(cameraParams, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        // The raw JSON is stored, not the parsed object, because mergeParams later compares keys
        // against it and edits it in place.
        cameraManager.setParams(params.webviewId, JSONObject(cameraParams!!))

        // A hidden camera still gets a 1x1 px view at -1,-1, so it stays attached but off-screen.
        // For a visible one, each position value is converted with toPx, and a missing value
        // becomes 0.
        val layoutParams = if (params.hide) {
            ViewGroup.MarginLayoutParams(1, 1).also {
                it.leftMargin = -1
                it.topMargin = -1
            }
        } else {
            ViewGroup.MarginLayoutParams(
                    params.position.width?.let { DimensionUtils.toPx(it.toInt(), context) } ?: 0,
                    params.position.height?.let { DimensionUtils.toPx(it.toInt(), context) } ?: 0).also {
                    it.leftMargin = params.position.left?.let { v -> DimensionUtils.toPx(v.toInt(), context) } ?: 0
                    it.topMargin = params.position.top?.let { v -> DimensionUtils.toPx(v.toInt(), context) } ?: 0
                }
        }

        frameLayout = FrameLayout(context).also {
            it.setTag(params.cameraId)
            it.setTag(R.id.fin_applet_camera_direct_parent, true)
        }
        if (params.hide && params.isScanCodeMode()) {
            // 扫码场景默认隐藏时需关闭闪光灯
            params.flash = "off"
        }
        camera1 = CameraView(pageCore, params).also {
            it.setBackgroundColor(Color.TRANSPARENT)
            it.setTag(params.cameraId)
            it.setStateCallback(object : CameraView.StateCallback {
                // Sends "<method>:ok" with maxZoom, so a camera reopened by applyUpdate answers as
                // "updateCamera:ok".
                override fun onStateChanged(camera: Camera<*>, status: Camera.CameraStatus) {
                    cameraCommander.sendResult(callback, "$method:ok") {
                        put("maxZoom", status.maxZoomScale)
                    }
                    // Only clears callbackId if it still belongs to this request, so a newer
                    // pending request is not dropped.
                    if (this@CameraContainer.callbackId == callback) {
                        this@CameraContainer.callbackId = null
                    }
                    if (camera.isFocused) {
                        camera.setScanResultListener(ScanResultHandler(pageCore))
                    }
                    if (params.hide) {
                        // 隐藏的摄像头启动后稍后移除其CameraView
                        it.postDelayed({ removeCamera(params.webviewId) }, 50)
                    }
                }
            })
        }
        // Pauses or resumes whatever camera CameraManager currently reports, before the new view
        // is added.
        setPaused(params.hide)
        cameraManager.setHidden(params.webviewId, params.hide)
        frameLayout.addView(camera1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(frameLayout, layoutParams)
        // Recorded last, so removeCamera cannot match a view that has not been added yet.
        webviewId = params.webviewId
    }

    /**
     * With null parameters nothing happens and no result is sent, yet callbackId has already been
     * set.
     */
    fun openCamera(cameraParams: String?, callback: String?, eventName: String = "insertCamera") {
        FLog.d(TAG, "openCamera params=$cameraParams")
        this.callbackId = callback
        if (cameraParams != null) {
            val host = pageCore.host
            val appId = host.appId
            val appletScopeManager = AppletScopeManager(context, appId)
            // Scope consent comes first, and the OS permission is asked for only when it is
            // granted. Every outcome is reported to the scope manager, and the context is cast to
            // Activity for the permission request.
            appletScopeManager.requestScope(host, ScopeRequest().apply { addScope("scope.camera") }) { auth ->
                if (auth) {
                    (context as Activity).checkPermissions(Manifest.permission.CAMERA, onGranted = {
                        appletScopeManager.authResultCallback("scope.camera", true)
                        insertCamera(cameraParams, callback, eventName)
                    }, onDenied = {
                        appletScopeManager.authResultCallback("scope.camera", false)
                        cameraCommander.sendResult(callback,"$eventName:fail unauthorized")
                    }, onDisabledRequest = {
                        appletScopeManager.authResultCallback("scope.camera", false)
                        cameraCommander.sendResult(callback,"$eventName:fail unauthorized disableauthorized")
                    })
                } else {
                    appletScopeManager.authResultCallback("scope.camera", false)
                    cameraCommander.sendResult(callback,"$eventName:fail auth deny")
                }
            }
        }
    }

    /**
     * Acts on CameraManager's current camera, which may be absent, so both calls are null-safe.
     */
    private fun setPaused(hide: Boolean) {
        val camera = cameraManager.getCurrentCamera()
        if (hide) {
            camera?.pause()
        } else {
            camera?.resume()
        }
    }

    fun updateCamera(cameraParams: String?, callback: String?) {
        FLog.d(TAG, "updateCamera params=$cameraParams")
        this.callbackId = callback
        if (cameraParams != null) {
            val cameraJson = JSONObject(cameraParams)
            // The commander gets the first chance at the command; when it returns true, cname is
            // never looked at.
            if (cameraCommander.handleCommand(cameraParams, callback)) {
                return
            } else {
                when (val cname = cameraJson.optString("cname")) {
                    "updateCamera" -> applyUpdate(cameraJson, callback)
                    else -> {
                        FLog.w(TAG, "updateCamera unknown cname:$cname")
                        cameraCommander.sendResult(callback, "updateCamera:fail - unknown cname:$cname")
                    }
                }
            }
        }
    }

    /**
     * @return [MergeResult]
     */
    private fun mergeParams(json: JSONObject): MergeResult {
        // Walks the incoming keys, skipping "cname" and, when the new hide is true, "position",
        // because && binds tighter than ||. Each changed non-null value is written into the stored
        // JSON. Example: stored {hide:false, flash:"auto"} and incoming {flash:"on"} give
        // update=true, the stored flash becomes "on", and both hidden flags are false. Nested
        // objects such as position are compared by reference, so one that is sent always counts as
        // a change. When nothing is stored, a non-null value sets update but nothing is written.
        var update = false
        val webviewId = json.optInt("webviewId", 0)
        val oldParams = cameraManager.getParams(webviewId)
        val oldHidden = oldParams?.optBoolean("hide", false) ?: false
        val newHidden = json.optBoolean("hide", oldHidden)
        for (key in json.keys()) {
            if (key == "cname" || key == "position" && newHidden) continue
            val newValue = json.opt(key)
            val oldValue = oldParams?.opt(key)
            if (newValue != null && newValue != oldValue) {
                update = true
                oldParams?.put(key, newValue)
            }
        }
        return MergeResult(update, oldHidden, newHidden)
    }

    /**
     * The three flags that applyUpdate uses to pick its branch.
     */
    data class MergeResult(private val update: Boolean,
                           private val oldHidden: Boolean,
                           private val newHidden: Boolean) {

        fun isUpdate(): Boolean = update

        fun isOldHidden(): Boolean = oldHidden

        fun isNewHidden(): Boolean = newHidden

    }

    /**
     * 应用参数变更，返回参数是否有更新
     */
    private fun applyUpdate(cameraJson: JSONObject, callback: String?): Boolean {
        // oldPosition is taken before the merge, because the merge replaces the "position" entry
        // in the same stored object; this reference still holds the old values.
        val webviewId = cameraJson.optInt("webviewId")
        val oldParams = cameraManager.getParams(webviewId)
        val oldPosition = oldParams?.optJSONObject("position")
        val result = mergeParams(cameraJson)
        // Nothing changed, so no view work is done and only a success result is sent.
        if (!result.isUpdate()) {
            cameraCommander.sendResult(callback, "updateCamera:ok")
            callbackId = null
            return false
        }

        // Visible to hidden: the CameraView is removed, and no result is sent on this path.
        if (!result.isOldHidden() && result.isNewHidden()) {
            cameraManager.setHidden(this.webviewId, true)
            removeCamera(webviewId)
        } else if (result.isOldHidden() && !result.isNewHidden()) {
            cameraManager.setHidden(this.webviewId, false)
            // Hidden to visible: the merged stored parameters go through the full scope,
            // permission and insert path, so the answer comes from the new view's state callback.
            openCamera(oldParams?.toString() ?: "", callback, "updateCamera")
        } else {
            // oldHidden && newHidden || !oldHidden && !newHidden
            cameraCommander.sendResult(callback, "updateCamera:ok")
            callbackId = null
            // Only a visible camera is re-laid out; a hidden one keeps its 1x1 off-screen box.
            if (!result.isOldHidden()) {
                cameraJson.optJSONObject("position")?.let {
                    // 仅需处理非隐藏摄像头参数变更
                    val left = DimensionUtils.orZero(it.optDouble("left"))
                    val top = DimensionUtils.orZero(it.optDouble("top"))
                    val width = DimensionUtils.orZero(it.optDouble("width"))
                    val height = DimensionUtils.orZero(it.optDouble("height"))
                    // A missing old position always triggers a relayout; otherwise any of the four
                    // values that differ does.
                    if (oldPosition == null || left != oldPosition.optDouble("left")
                            || top != oldPosition.optDouble("top")
                            || width != oldPosition.optDouble("width")
                            || height != oldPosition.optDouble("height")) {
                        // 需要更换布局
                        MainThreadHandler.getHandler().post {
                            // Size and margins are only changed when the layout params are
                            // FrameLayout.LayoutParams; otherwise the relayout request goes out
                            // with the old values.
                            frameLayout.layoutParams?.let { params ->
                                if (params is FrameLayout.LayoutParams) {
                                    params.width = DimensionUtils.toPx(width, context)
                                    params.height = DimensionUtils.toPx(height, context)
                                    params.leftMargin = DimensionUtils.toPx(left, context)
                                    params.topMargin = DimensionUtils.toPx(top, context)
                                }
                            }
                            frameLayout.requestLayout()
                            // Posted again so that it runs after the layout work queued above,
                            // then restarts a camera that was already started.
                            MainThreadHandler.getHandler().post {
                                if (cameraManager.getCurrentCamera()?.isStarted == true) {
                                    cameraManager.getCurrentCamera()?.start()
                                }
                            }
                        }
                    }
                }
            }

        }
        return true
    }

    /**
     * Only the CameraView is removed; the FrameLayout stays in this container.
     */
    fun removeCamera(webviewId: Int): Boolean {
        if (this.webviewId == webviewId) {
            frameLayout.removeView(camera1)
        } else {
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "c"
    }

}
