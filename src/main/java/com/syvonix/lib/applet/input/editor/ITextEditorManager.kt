package com.syvonix.lib.applet.input.editor

import com.syvonix.lib.applet.pageview.AppletCallback

/**
 * The native input and textarea editors of a page, keyed by inputId. It hears the keyboard
 * height and the orientation to keep the focused editor above the keyboard.
 */
interface ITextEditorManager : AppletCallback {

    fun getAdjustScrollY(): Int

    /** The inputId of the focused editor, -1 when none. */
    fun getFocusedInputId(): Long

    fun getTextEditorsLayout(): TextEditorLayout

    fun updateInput(params: String?, callbackId: String?)

    fun updateNativeInput(params: String?, callbackId: String?)

    fun updateTextAreaInput(params: String?, callbackId: String?)

    fun updateNativeTextArea(params: String?, callbackId: String?)

    fun showKeyboard(parameters: String?, successCallbackId: String?)

    fun showTextAreaKeyboard(parameters: String?, successCallbackId: String?)

    fun hideKeyboard()

    /** The focused editor's selection (start, end); null when no editor has focus. */
    fun getSelection(): Pair<Int?, Int?>?

    fun handleBackPress()

    fun removeNativeInput(params: String?, successCallbackId: String?)

    fun removeNativeTextArea(params: String?, successCallbackId: String?)

    /** Shifts the page by translationY (absolute) and scrolls it by scrollBy (relative). */
    fun adjustLayout(translationY: Float?, scrollBy: Int?)

    /** The editor of a same-layer x-input, created with its params on first ask. */
    fun getOrCreateInput(editorParams: String?): EmbeddedEditText?

    fun getOrCreateTextArea(editorParams: String?): EmbeddedEditText?

    fun setFocusedEditor(textEditor: TextEditor)

    fun onPause()

    fun onResume()

    fun onDestroy()
}
