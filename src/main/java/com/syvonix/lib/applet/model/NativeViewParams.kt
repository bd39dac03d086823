package com.syvonix.lib.applet.model

import com.google.gson.annotations.SerializedName

// JSON parameters of the native views (camera, live player/pusher, custom views) a page inserts.

/** Size and place of a view on the page, in dp. */
data class ViewPosition(val width: Float?, val height: Float?, val left: Float?, val top: Float?)

data class ShowNativeViewParams(
    val nativeViewId: String,
    val type: String?,
    val style: ViewPosition?,
    /** The component's own parameters, parsed again by the component. */
    val params: Any?,
    @SerializedName("sameLayer") var isSameLayer: Boolean = false,
    var pipMode: Boolean = false
)

data class HideNativeViewParams(val nativeViewId: String)

data class InvokeNativeViewTaskParams(
    val nativeViewId: String,
    val eventName: String,
    val data: Map<String, Any?>
)

/** An event a native view sends to the page. */
data class NativeViewEvent(val eventName: String, val nativeViewId: String, val detail: Map<String, Any?>)

data class LivePlayerParams(
    val src: String?,
    val autoplay: Boolean?,
    val hide: Boolean?,
    val autoPauseIfNavigate: Boolean?,
    val autoPauseIfOpenNative: Boolean?,
    val isPushMode: Boolean?,
    val isPopMode: Boolean?
)

data class LivePusherParams(
    val url: String?,
    val autopush: Boolean?,
    val hide: Boolean?,
    val isPushMode: Boolean = false,
    val isPopMode: Boolean = false
)

/** Options of an embedded video player; src is the video the page gives. */
data class PlayerOptions(val videoPlayerId: String, var sameLayer: Boolean = false, val src: String? = null)

data class CameraParams(
    val cameraId: Int,
    val webviewId: Int,
    val mode: String?,
    val resolution: String?,
    var flash: String?,
    val frameSize: String?,
    val devicePosition: String?,
    val hide: Boolean,
    val position: ViewPosition
) {
    val resolutionCompat: String get() = resolution ?: "medium"
    val devicePositionCompat: String get() = devicePosition ?: "back"

    fun isScanCodeMode(): Boolean = mode == "scanCode"
}
