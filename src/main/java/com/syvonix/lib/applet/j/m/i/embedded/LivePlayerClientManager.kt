/*
 * Keeps one LivePlayerEmbeddedClient per native view id, which is read from the JSON under the
 * "data" key of the widget params. A later request with the same id returns the cached client and
 * ignores the new page, params and widget.
 */
package com.syvonix.lib.applet.j.m.i.embedded

import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePlayerClientManager {

    private val clientsMap by lazy {
        HashMap<String, LivePlayerEmbeddedClient>()
    }

    fun getOrCreateClient(
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): LivePlayerEmbeddedClient? {
        // If the parse returns null or throws, null is returned and nothing is cached.
        val showParams = try {
            gSon.fromJson(
                params.get("data"), ShowNativeViewParams::class.java
            ) ?: return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return clientsMap.getOrPut(showParams.nativeViewId, {
            LivePlayerEmbeddedClient(pageCore, params, widget)
        })
    }

    companion object
}
