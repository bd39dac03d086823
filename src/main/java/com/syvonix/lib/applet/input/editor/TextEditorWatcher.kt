/*
 * Forwards text changes from an editor's EditText to its TextEditor, storing the new value and
 * sending an input event after each change. Forwarding starts off, so enableNotify must be called
 * first; text changed while disabled is not reported.
 */
package com.syvonix.lib.applet.input.editor

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.modules.log.FLog

class TextEditorWatcher(private val textEditor: TextEditor): TextWatcher {
    companion object {
        private const val TAG = "TextEditorWatcher"
    }

    private var notifying = false

    fun disableNotify() {
        notifying = false
    }

    fun enableNotify() {
        notifying = true
    }

    override fun afterTextChanged(s: Editable) {
        FLog.d(TAG, "afterTextChanged $s")
        if (notifying) {
            textEditor.updateValue(s.toString(), false)
            textEditor.notifyInput()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FLog.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FLog.d(TAG, "onTextChanged $s, $start, $before, $count")
        // Independent of the notifying flag, clearing all text (before 5, count 0) sends an input
        // event when the editor asks for it.
        if (textEditor.isNotifyOnClear() && s.isEmpty() && before > 0 && count == 0) {
            textEditor.notifyInput()
        }
    }
}
