package com.syvonix.lib.applet.page.components.map.embed

import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.syvonix.lib.applet.embedded.EmbeddedWidgetManager
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

private fun mapId(params: Map<String, String>): String? =
    params["data"]?.let { runCatching { JSONObject(it).optString("mapId") }.getOrNull() }?.takeIf { it.isNotEmpty() }

/**
 * The same-layer client of a map: its surface is kept under the map id, where the host's map
 * asks for it (customGetSurface).
 */
internal class MapEmbeddedClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    EmbeddedWidgetClient(pageCore, params, widget) {
    override fun getWidgetId(): String? = mapId(params)
}

/** The same-layer client of a map's controls, kept under mapControllerId(mapId). */
internal class MapControllerEmbeddedClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    EmbeddedWidgetClient(pageCore, params, widget) {
    override fun getWidgetId(): String? = mapId(params)?.let { EmbeddedWidgetManager.mapControllerId(it) }
}
