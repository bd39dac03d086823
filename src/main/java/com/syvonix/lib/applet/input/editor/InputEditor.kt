/*
 * Gives an input element the shared TextEditor behaviour, changing only the api name that update
 * answers with.
 */
package com.syvonix.lib.applet.input.editor

import com.syvonix.lib.applet.pageview.PageCore

/**
 * The native editor of an <input>.
 */
class InputEditor(
    pageCore: PageCore,
    textEditorsLayout: TextEditorLayout,
    type: EmbeddedEditText.EditorType,
    inputId: Long,
    isEmbedded: Boolean
) : TextEditor(pageCore, textEditorsLayout, type, inputId, isEmbedded) {

    override val updateApi: String get() = "updateInput"
}
