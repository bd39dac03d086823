package com.syvonix.lib.applet.page.components.coverview.model

// JSON parameters of the cover views (text, image and scroll covers) a page inserts.

/** Place and size on the page, in dp. */
data class Position(
    var left: Float? = null,
    var top: Float? = null,
    var width: Float? = null,
    var height: Float? = null,
    var offsetLeft: Float? = null,
    var offsetTop: Float? = null
)

data class CoverStyle(
    var bgColor: String? = null,
    var borderColor: String? = null,
    var borderWidth: Float? = null,
    var borderRadius: Float? = null,
    /** top, right, bottom, left, in dp. */
    var padding: List<Float>? = null,
    var scaleX: Float? = null,
    var scaleY: Float? = null,
    var rotate: Float? = null,
    var opacity: Float? = null
)

/** The text of a text cover. */
data class Label(
    var content: String? = null,
    var color: String? = null,
    var fontSize: Float? = null,
    var fontWeight: String? = null,
    var textAlign: String? = null,
    var lineHeight: Double? = null,
    var letterSpacing: Float? = null,
    var whiteSpace: String? = null,
    var lineBreak: String? = null
)

data class CoverParams(
    var viewId: String = "",
    var parentId: String? = null,
    var fixed: Boolean? = null,
    var position: Position? = null,
    var style: CoverStyle? = null,
    var label: Label? = null,
    var url: String? = null,
    var zIndex: Float? = null,
    var inKeyboardAccessory: Boolean? = null,
    var inScrollCoverView: Boolean? = null
) {
    /**
     * Takes over every part that other gives; the parts it leaves out keep their values.
     */
    fun update(other: CoverParams) {
        other.parentId?.let { parentId = it }
        other.fixed?.let { fixed = it }
        other.position?.let { position = it }
        other.style?.let { style = it }
        other.label?.let { label = it }
        other.url?.let { url = it }
        other.zIndex?.let { zIndex = it }
        other.inKeyboardAccessory?.let { inKeyboardAccessory = it }
        other.inScrollCoverView?.let { inScrollCoverView = it }
    }
}

/** The style a cover animates to. */
data class FinalStyle(
    var left: Float? = null,
    var top: Float? = null,
    var offsetLeft: Float? = null,
    var offsetTop: Float? = null,
    var rotate: Float? = null,
    var opacity: Float? = null,
    var scaleX: Float? = null,
    var scaleY: Float? = null
)

data class AnimateParams(
    var viewId: String = "",
    /** In milliseconds. */
    var duration: Long = 0,
    var finalStyle: FinalStyle? = null
)

data class RemoveParams(var viewId: String = "")
