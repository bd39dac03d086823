/*
 * Width and height of an XComponent, read as dp for layout.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import androidx.annotation.Keep

@Keep
data class XStyle(val width: Float, val height: Float)
