/*
 * Defines the camera contract used by the applet: lifecycle calls, flash and zoom control,
 * capture, preview-frame and scan-result listeners, plus the result and status callback types.
 * CameraStatus carries the settings a camera is opened with and converts between zoom indices and
 * display scales. Its companion holds lookup tables that turn resolution and frame-size names into
 * pixel sizes for the current screen orientation.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.syvonix.lib.applet.camera.util.CameraHelper.CameraIdPair
import com.syvonix.lib.applet.utils.Size2
import com.google.zxing.Result
import org.json.JSONObject
import java.io.File
import kotlin.math.round

/**
 * 相机抽象，封装 id、前后摄 id、状态、闪光灯、缩放等属性，以及 pause()、resume()、stop()
 * 以及拍照、预览帧监听、扫码结果监听等功能
 */
interface Camera<T> {

    /** 相机当前状态 */
    val status: CameraStatus
    val isFocused: Boolean

    /** 相机的id */
    val cameraId: T
    /** 前后摄在当前机型的具体id */
    val positions: CameraIdPair<T>

    val isStarted: Boolean
    val isPaused: Boolean
    val isClosed: Boolean

    /** 当前相机 id 是否为前摄或后摄的 id */
    val isPositionValid: Boolean
        get() = cameraId == positions.back || cameraId == positions.front

    fun start()
    /** 暂停预览 */
    fun pause()
    /** 恢复预览 */
    fun resume()
    /** 停止相机 */
    fun stop()

    /** 设置闪光灯模式 */
    fun setFlashMode(mode: String)
    /** 放大倍数 */
    fun zoomToLevel(level: Float): Float

    /** 拍照 */
    fun takePicture(
        callback: Callback<File>
    )
    /** 添加预览帧监听 */
    fun addPreviewCallback(
        callback: PreviewFrameListener
    )
    /** 移除预览帧监听 */
    fun removePreviewCallback(
        callback: PreviewFrameListener
    )
    /** 设置扫码结果监听 */
    fun setScanResultListener(
        listener: ScanResultListener
    )
    fun setFrameCallback(
        callback: Callback<Bitmap>
    )
    fun saveMetadata(
        file: File,
        metadata: JSONObject
    )

    /** 设置帧尺寸 */
    fun setFrameSize(size: String)

    /**
     * Only the four constructor values take part in equals, hashCode and toString; the zoom index
     * and maximum are left out, so two statuses at different zoom levels compare equal.
     */
    class CameraStatus(
        val resolution: String = "medium",
        val mode: String = "normal",
        var flashMode: String = "auto",
        var frameSize: String = "medium"
    ) {
        val isScanMode: Boolean
            get() = mode == "scanCode"

        // _z is the current zoom index and _m the highest index; both start at 1 and are read by
        // zoomScale, maxZoomScale and zoomToIndex.
        private var _z: Int = 1
        private var _m: Int = 1
        val zoom: Int
            get() = _z
        val zoomScale: Float // 当前的放大倍数
            get() = computeZoomScale(_z, _m)
        val maxZoomScale: Float // 当前的最大放大倍数
            get() = computeZoomScale(_m, _m)

        fun setMaxZoom(value: Int) {
            _m = value
        }

        /** 根据分辨率、屏幕方向与视图宽高比计算预览尺寸 */
        fun getPreviewSize(context: Context, viewSize: Size2): Size2 {
            val configuration = context.resources
            // The screen height, capped at 1565, is both the value used for resolutions other than
            // low or medium and the upper limit for every result.
            val measure = configuration.displayMetrics.heightPixels.coerceAtMost(1565)
            val isPortrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
            val max = when {
                isPortrait -> when (this.resolution) {
                    "medium", "low" -> resolutionMapPortrait[resolution]
                    else -> measure
                }
                else -> when (this.resolution) {
                    "medium", "low" -> resolutionMapLandscape[resolution]
                    else -> measure
                }
            }!!.coerceAtMost(measure) // 必定不为 null
            val outputHeight = max
            // Width follows the view's aspect ratio and is rounded up to an even number; e.g.
            // portrait, medium, a 2400 px screen and a 1080x1920 view give height 1440 and width
            // 1080/1920*1440 = 810, so 810x1440.
            val outputWidth = (viewSize.width.toFloat() / viewSize.height * outputHeight).toInt().let {
                if (it % 2 == 1) it + 1 else it
            }
            return Size2(outputWidth, outputHeight)
        }

        fun getFrameSizeFor(context: Context): Size2 {
            val configuration = context.resources
            val sizeMap = if (configuration.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                frameSizeMapPortrait
            } else {
                frameSizeMapLandscape
            }
            // An unknown frameSize falls back to the medium entry for the same orientation.
            return sizeMap[frameSize]
                ?: sizeMap["medium"]!!
        }

        // Maps a display scale back to a zoom index by its share of the range from 1 to
        // maxZoomScale; with _m = 19 the maximum scale is 2.0, so 1.5 gives rate 0.5 and index
        // (0.5 * 19).toInt() = 9.
        fun zoomToIndex(scale: Float): Int {
            if (scale <= 1F) return 0
            val rate = (scale - 1) / (maxZoomScale - 1F)
            // When maxZoomScale is 1 the division yields infinity for any scale above 1, so this
            // branch returns _m.
            if (rate >= 1F) return _m
            return (rate * _m).toInt()
        }

        // Stores the index as given, with no clamping to _m, and returns the resulting scale.
        fun setZoom(value: Int): Float {
            _z = value
            return zoomScale
        }

        override fun equals(o: Any?): Boolean {
            return if (this === o) true
            else o is CameraStatus && resolution == o.resolution &&
                mode == o.mode &&
                flashMode == o.flashMode &&
                frameSize == o.frameSize
        }

        override fun hashCode(): Int {
            var result = resolution.hashCode()
            result = 31 * result + mode.hashCode()
            result = 31 * result + flashMode.hashCode()
            result = 31 * result + frameSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "CameraStatus(resolution=$resolution, mode=$mode, flashMode=$flashMode, frameSize=$frameSize)"
        }

        companion object SizeMaps {
            private val frameSizeMapPortrait by lazy {
                hashMapOf(
                    "small" to Size2(288, 6 * 64),
                    "medium" to Size2(480, 640),
                    "large" to Size2(720, 960)
                )
            }
            private val frameSizeMapLandscape by lazy {
                hashMapOf(
                    "small" to Size2(384, 288),
                    "medium" to Size2(640, 480),
                    "large" to Size2(960, 720)
                )
            }
            private val resolutionMapPortrait by lazy {
                hashMapOf<String, Int>(
                    "low" to 960,
                    "medium" to 1440
                )
            }
            private val resolutionMapLandscape by lazy {
                hashMapOf<String, Int>(
                    "low" to 720,
                    "medium" to 1080
                )
            }

            /**
             * The top scale is (maxZoom + 1) / 10, and indices below the maximum interpolate
             * linearly from 1 up to it, rounded to one decimal; e.g. zoom 9 of 19 gives bound 2.0,
             * linear 0.474, scale 1.474, rounded to 1.5.
             */
            fun computeZoomScale(zoom: Int, maxZoom: Int): Float {
                // A non-positive maximum means there is no zoom range, so the scale stays 1 and
                // the division below is never reached.
                if (maxZoom <= 0) return 1F
                val linear = zoom / maxZoom.toFloat()
                // 最大放大倍数，线性变换结果的上限
                val bound = 1F.let { z0 -> (maxZoom + z0) / 10F }
                if (linear >= 1F) {
                    return bound.coerceAtMost(bound)
                }
                // 按线性比例插值，保留一位小数
                return 1F.let { z0 ->
                    val scale = (bound - z0) * linear + z0
                    round(scale * 10) / 10F
                }
            }
        }
    }

    interface PreviewFrameListener {
        fun onPreviewFrame(camera: Camera<*>, data: ByteArray, width: Int, height: Int)
    }

    interface ScanResultListener {
        fun onResult(result: Result)
    }

    interface OnStatusListener {
        fun onStatusChanged(status: CameraStatus)
    }

    /** 结果回调 */
    interface Callback<T> {
        fun onSuccess(result: T)
        fun onFailure(t: Throwable)
    }

    companion object
}
