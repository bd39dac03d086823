// Stand-in for the vendor's component engine (signed component events of native maps and WebRTC
// views): it answers each map event that it is not supported; WebRTC renders nothing, its views
// get plain surfaces placed where the page says.
package com.syvonix.lib.applet.sdk.event.helper

import android.view.SurfaceView
import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONObject

/**
 * Hands signed component events (native map) to the host. This build has no host component
 * engine, so every event is answered with an error message.
 */
object FinAppEventHandler {

    @JvmStatic
    fun handleEvent(host: Host, action: String, param: String, key: String?, handler: FinEventHandler, sign: String?) {
        handler.invoke(action, key, "$action is not supported")
    }

    @JvmStatic
    fun sendEvent(host: Host, action: String, param: Any?, key: String?, sign: String?) {
    }
}

/**
 * The events of views addressed by id (WebRTC). No WebRTC engine runs here: a video gets a plain
 * SurfaceView, kept per view id (the same one on update) and showing nothing, at the call's
 * position; remove and the audio calls are answered with a value, so the container's calls succeed.
 */
object EventHelper {

    private val videos = HashMap<String, SurfaceView>()

    @JvmStatic
    fun sendEvent(host: Host, event: String, viewIds: String, params: String?, handler: FinEventHandler, sign: String?) {
        val call = JSONObject(viewIds)
        val id = call.optString("viewId")
        val value: Any? = when (event) {
            "insertWebRTCVideo" -> video(call, SurfaceView(host.activity).also { videos[id] = it })
            "updateWebRTCVideo" -> videos[id]?.let { video(call, it) }
            "removeWebRTCVideo" -> videos.remove(id)?.also { (it.parent as? ViewGroup)?.removeView(it) }
            else -> id
        }
        handler.invoke(event, params, value)
    }

    private fun video(call: JSONObject, surfaceView: SurfaceView) = WebRTCVideo(WebRTCVideo.Params(call.optJSONObject("position")?.let {
        WebRTCVideo.Position(it.optDouble("width", 0.0).toFloat(), it.optDouble("height", 0.0).toFloat(),
            it.optDouble("left", 0.0).toFloat(), it.optDouble("top", 0.0).toFloat())
    }), surfaceView)
}
