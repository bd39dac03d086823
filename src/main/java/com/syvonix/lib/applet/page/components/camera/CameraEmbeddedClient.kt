package com.syvonix.lib.applet.page.components.camera

import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

/**
 * The same-layer client of a camera: its surface is kept under "camera-<cameraId>" for the
 * camera preview.
 */
internal class CameraEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    iEmbeddedWidget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, iEmbeddedWidget) {
    override fun getWidgetId(): String? =
        params["data"]?.let { runCatching { JSONObject(it).opt("cameraId") }.getOrNull() }?.let { "camera-$it" }
}
