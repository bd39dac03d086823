package com.syvonix.lib.applet.page.components.embedded.holerender

import com.syvonix.lib.applet.widget.embedded.core.helper.EmbeddedViewHelper

/**
 * Hole rendering: the page's native components are views laid beside the web view, seen through
 * holes in it, in place of same-layer widgets.
 */
object HoleRenderConfig {
    fun check(configEnabled: Boolean, appEnabled: Boolean?): Boolean =
        EmbeddedViewHelper.isHoleRenderEnabled(configEnabled, appEnabled)

    /**
     * The value the page reads to know that components are hole-rendered.
     */
    fun value(): String = "{holeRender: true}"
}
