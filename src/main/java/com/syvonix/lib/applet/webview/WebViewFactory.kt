package com.syvonix.lib.applet.webview

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.widget.embedded.core.helper.EmbeddedViewHelper

/**
 * Builds the engine behind a WebView: X5 when useTbs is set, else the system WebView with hole
 * rendering as the config and app info allow.
 */
internal object WebViewFactory {
    fun create(
        context: Context,
        useTbs: Boolean,
        finAppConfig: FinAppConfig,
        forShowComponent: Boolean,
        finAppInfo: FinAppInfo?
    ): IWebView {
        if (useTbs) {
            // The touch and scroll hooks serve same-layer widgets, which only applet pages have.
            return TbsWebViewImpl(context, !forShowComponent)
        }
        val enableHoleRender = !forShowComponent &&
                EmbeddedViewHelper.isHoleRenderEnabled(finAppConfig.isEnableHoleRender, finAppInfo?.isEnableHoleRender)
        return WebKitWebView(context, finAppConfig, enableHoleRender, finAppInfo)
    }
}
