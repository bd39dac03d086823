package com.syvonix.lib.applet.input.editor

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.pageview.PageCore

/**
 * The native editor of a <textarea>: multi-line, with a "Done" bar above the keyboard while it
 * edits. Clearing the text is always reported, so the page can shrink an auto-height textarea.
 */
class TextAreaEditor(
    pageCore: PageCore,
    textEditorsLayout: TextEditorLayout,
    type: EmbeddedEditText.EditorType,
    inputId: Long,
    isEmbedded: Boolean
) : TextEditor(pageCore, textEditorsLayout, type, inputId, isEmbedded) {

    override val updateApi: String get() = "textarea_updateInput"

    private val confirmBar: ConfirmBar by lazy {
        val barLayout = FrameLayout(pageCore.context).apply { visibility = View.GONE }
        pageCore.addView(barLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        ConfirmBarController(pageCore, barLayout)
    }

    override fun isNotifyOnClear(): Boolean = true

    override fun barHeight(): Int = confirmBar.getBarHeightOrDefault()

    override fun onKeyboardHeightChanged(height: Int) {
        if (height > 0 && getEditText().hasFocus()) {
            confirmBar.show(height)
        } else {
            confirmBar.hide()
        }
        super.onKeyboardHeightChanged(height)
    }
}
