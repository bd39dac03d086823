package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

// JSON parameters of the page's canvas, input, textarea and keyboard accessory components.

data class CanvasParams(
    val canvasId: String?,
    val type: String?,
    val position: Position,
    val isNewCanvasSupported: Boolean
)

data class KeyboardAccessoryParams(val inputId: Long, val id: String?, val hide: Boolean)

data class ShowInputParams(val inputId: Long?)

data class ShowTextAreaParams(val inputId: Long?)

data class UpdateInputParams(val inputId: Long?)

data class UpdateTextAreaParams(val inputId: Long?)
