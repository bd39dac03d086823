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

/** The style of a native editor, in CSS pixels of the page. */
data class EditorStyle(
    val left: Float?,
    val top: Float?,
    val width: Float?,
    val height: Float?,
    val fontSize: Float?,
    val fontWeight: String?,
    val color: String?,
    val textAlign: String?,
    val backgroundColor: String?
)

/** The options of a native input or textarea, shown or updated; a null field is left as it is. */
data class ShowInputParams(
    val inputId: Long?,
    val value: String? = null,
    val placeholder: String? = null,
    val placeholderStyle: EditorStyle? = null,
    val style: EditorStyle? = null,
    val type: String? = null,
    val password: Boolean? = null,
    val maxLength: Int? = null,
    val confirmType: String? = null,
    val confirmHold: Boolean? = null,
    val adjustPosition: Boolean? = null,
    val cursor: Int? = null,
    val disabled: Boolean? = null
)

typealias ShowTextAreaParams = ShowInputParams

data class UpdateInputParams(val inputId: Long?)

data class UpdateTextAreaParams(val inputId: Long?)
