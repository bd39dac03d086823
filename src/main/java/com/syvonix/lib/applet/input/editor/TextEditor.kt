/*
 * Drives one native editor: an EmbeddedEditText added to the shared TextEditorLayout at
 * construction, styled from ShowInputParams, and raised with either the host's custom keyboard
 * (idcard, number, digit) or the system soft input. Focus changes carry the editing cycle: gaining
 * focus registers the editor with the manager and turns on the watcher's notifications, while
 * losing it turns them off, undoes any page shift, hides a non-embedded view and sends
 * onKeyboardComplete. Keyboard heights arriving through onKeyboardHeightChanged feed adjust, which
 * asks the manager to translate the editors layout. Every event carries inputId and the stored
 * value, which is kept apart from the widget's text.
 */
package com.syvonix.lib.applet.input.editor

import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONObject

/**
 * One native editor of a page (an input or a textarea) over the page's web view, or drawn into a
 * same-layer surface when embedded. It tells the page of its input (onKeyboardInput), confirm,
 * completion, show and keyboard height, and moves the page up when the keyboard would cover it.
 */
abstract class TextEditor(
    protected val pageCore: PageCore,
    private val textEditorsLayout: TextEditorLayout,
    type: EmbeddedEditText.EditorType,
    private val inputId: Long,
    private val isEmbedded: Boolean
) {
    private val editText = EmbeddedEditText(pageCore.context, pageCore, inputId, type, isEmbedded)
    private val watcher = TextEditorWatcher(this)
    /**
     * Looked up from pageCore on each use rather than kept.
     */
    private val manager: ITextEditorManager get() = pageCore.textEditorManager

    /**
     * Set only through updateValue; events report this, not the widget's current text.
     */
    private var value = ""
    private var confirmHold = false
    private var adjustPosition = true
    /**
     * The last keyboard height in pixels; 0 means no keyboard.
     */
    private var keyboardHeight = 0

    /** The api name an update answers with. */
    protected abstract val updateApi: String

    init {
        editText.setBackgroundColor(Color.TRANSPARENT)
        editText.setPadding(0, 0, 0, 0)
        editText.inputType = inputType(null, false)
        editText.addTextChangedListener(watcher)
        editText.setOnFocusChangeListener { _, focused -> onFocusChanged(focused) }
        // IME_NULL returns false, so the key gets its default handling; any other action confirms
        // and is consumed, since onConfirm returns true.
        editText.setOnEditorActionListener { _, actionId, _ ->
            actionId != EditorInfo.IME_NULL && onConfirm()
        }
        if (!isEmbedded) {
            editText.visibility = View.GONE
        }
        // Added at 0x0; the style in apply later sets its size and margins.
        textEditorsLayout.addView(editText, FrameLayout.LayoutParams(0, 0))
        manager.onResume()
    }

    fun getEditText(): EmbeddedEditText = editText

    /** Applies the options that are set. */
    fun apply(params: ShowInputParams) {
        params.style?.let { style ->
            val lp = editText.layoutParams as FrameLayout.LayoutParams
            style.width?.let { lp.width = it.dp2px(editText.context) }
            style.height?.let { lp.height = it.dp2px(editText.context) }
            style.left?.let { lp.leftMargin = it.dp2px(editText.context) }
            style.top?.let { lp.topMargin = it.dp2px(editText.context) }
            editText.layoutParams = lp
            style.fontSize?.let { editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it) }
            style.color?.let { editText.setTextColor(ColorUtil.parseColor(it)) }
            style.backgroundColor?.let { editText.setBackgroundColor(ColorUtil.parseColor(it)) }
            style.fontWeight?.let { editText.setTypeface(null, if (it == "bold") Typeface.BOLD else Typeface.NORMAL) }
            style.textAlign?.let {
                val horizontal = when (it) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    else -> Gravity.START
                }
                // E.g. textAlign center gives CENTER_HORIZONTAL with CENTER_VERTICAL on an input
                // but with TOP on a textarea; unknown values align to START.
                editText.gravity = horizontal or
                        if (editText.type == EmbeddedEditText.EditorType.INPUT) Gravity.CENTER_VERTICAL else Gravity.TOP
            }
        }
        params.placeholder?.let { editText.hint = it }
        params.placeholderStyle?.color?.let { editText.setHintTextColor(ColorUtil.parseColor(it)) }
        if (params.type != null || params.password != null) {
            // Without a type the stored one is kept, so an update with only password true on a
            // number input yields the numeric password class; a missing password counts as false.
            val inputType = params.type ?: editText.textEditorInputType
            editText.textEditorInputType = inputType
            editText.customKeyboard = inputType == "idcard" || inputType == "number" || inputType == "digit"
            editText.inputType = inputType(inputType, params.password == true)
        }
        params.maxLength?.let { editText.maxLength = it }
        // Unknown confirm types fall back to done; NO_EXTRACT_UI keeps the IME from covering the
        // screen with its own extract editor in landscape.
        params.confirmType?.let {
            editText.imeOptions = when (it) {
                "search" -> EditorInfo.IME_ACTION_SEARCH
                "go" -> EditorInfo.IME_ACTION_GO
                "send" -> EditorInfo.IME_ACTION_SEND
                "next" -> EditorInfo.IME_ACTION_NEXT
                else -> EditorInfo.IME_ACTION_DONE
            } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        params.confirmHold?.let { confirmHold = it }
        params.adjustPosition?.let { adjustPosition = it }
        params.disabled?.let { editText.isEnabled = !it }
        params.value?.let { updateValue(it, true) }
        // Applied after the value, so it is clamped to the new text: cursor 10 on "abc" lands at
        // 3; negative cursors are ignored.
        params.cursor?.let { if (it >= 0) editText.setSelection(it.coerceAtMost(editText.length())) }
    }

    /**
     * A textarea is always multi-line text, ignoring type and password; digit has no password
     * variant, and every other type, idcard included, is text.
     */
    private fun inputType(type: String?, password: Boolean): Int {
        if (editText.type == EmbeddedEditText.EditorType.TEXTAREA) {
            return InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        return when (type) {
            "number" -> InputType.TYPE_CLASS_NUMBER or
                    if (password) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0
            "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> InputType.TYPE_CLASS_TEXT or
                    if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
        }
    }

    /** Shows the editor with its options, focused, with its keyboard. */
    fun show(params: ShowInputParams) {
        apply(params)
        // markPreShow comes before the view becomes visible, and markShow after the keyboard is
        // asked for.
        editText.markPreShow()
        editText.visibility = View.VISIBLE
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        if (editText.customKeyboard) {
            val keyboard = pageCore.host.getCustomKeyboard()
            // The shared keyboard view joins the activity's content only once; adding a view that
            // already has a parent would throw.
            if (keyboard.parent == null) {
                pageCore.activity.findViewById<ViewGroup>(android.R.id.content).addView(
                    keyboard,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                )
            }
            keyboard.setEditText(editText)
            keyboard.keyboardHeightObserver = manager
            keyboard.showKeyboard()
        } else {
            KeyboardUtils.showSoftInput(editText)
        }
        editText.markShow()
    }

    /** Applies the options of an update (json of the same fields as a show). */
    fun update(params: String, callbackId: String?) {
        // Bad JSON is logged and leaves options null; the callback is still answered ok.
        val options = try {
            gSon.fromJson(params, ShowInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // apply touches views, so it runs on the UI thread, and the callback is sent after it.
        pageCore.activity.runOnUiThread {
            options?.let { apply(it) }
            if (!callbackId.isNullOrBlank()) {
                pageCore.invokeCallback(callbackId, apiOkString(updateApi))
            }
        }
    }

    /** Ends the editing: the editor loses focus and the keyboard goes. */
    fun hideKeyboard() {
        // When the editor has focus, clearing it runs onFocusChanged(false) and so sends
        // onKeyboardComplete.
        editText.clearFocus()
        if (editText.customKeyboard) {
            pageCore.host.getCustomKeyboard().hide()
        } else {
            KeyboardUtils.hideSoftInput(pageCore.activity, editText)
        }
    }

    /** Stores the value; setText: puts it in the editor too, without reporting it as input. */
    fun updateValue(value: String, setText: Boolean) {
        this.value = value
        // Skipped when the text already matches, which leaves the cursor where it is.
        if (setText && editText.text.toString() != value) {
            // Notifications are off during setText, so a value set in code is not reported as
            // input; they come back only for a focused editor, since unfocused editors keep them
            // off.
            watcher.disableNotify()
            editText.setText(value)
            editText.setSelection(editText.length())
            if (editText.hasFocus()) watcher.enableNotify()
        }
    }

    /**
     * Reports the stored value, with the cursor at the selection end.
     */
    fun notifyInput() {
        sendEvent("onKeyboardInput", state().put("cursor", editText.selectionEnd))
    }

    /** Whether clearing the text is reported while input is not being reported. */
    open fun isNotifyOnClear(): Boolean = false

    /** The height a bar of the editor takes above the keyboard. */
    protected open fun barHeight(): Int = 0

    open fun onKeyboardHeightChanged(height: Int) {
        val lastHeight = keyboardHeight
        keyboardHeight = height
        // The height goes to the page in dp: 840 px at density 2.625 is sent as 320.
        sendEvent("onKeyboardHeightChange", state().put("height", height / editText.resources.displayMetrics.density))
        if (height > 0) {
            adjust()
        } else {
            restoreLayout()
            // A keyboard that closes while the editor is still showing ends the editing through
            // clearFocus.
            if (lastHeight > 0 && editText.isShowing()) {
                editText.clearFocus()
            }
        }
    }

    open fun onOrientationChanged(lastOrientation: Int) {
        // Posted so that the location is read after the layout for the new orientation.
        editText.post { if (keyboardHeight > 0) adjust() }
    }

    /** Moves the page up just enough for the editor to stay above the keyboard. */
    private fun adjust() {
        if (!adjustPosition || !editText.hasFocus()) return
        val location = IntArray(2)
        editText.getLocationInWindow(location)
        val shift = textEditorsLayout.translationY
        // The editor's bottom without the current shift, plus any bar. At y 1300 with shift -200,
        // height 100 and no bar, it is 1600; a 2400 px root and a 1000 px keyboard leave 1400
        // visible. The translation is therefore -200, which equals the shift, so no call is made.
        val bottom = location[1] - shift + editText.height + barHeight()
        val visibleBottom = editText.rootView.height - keyboardHeight
        // An editor that fits gets translation 0, which undoes an earlier shift.
        val translation = if (bottom > visibleBottom) visibleBottom - bottom else 0f
        if (translation != shift) {
            manager.adjustLayout(translation, null)
        }
    }

    private fun restoreLayout() {
        if (textEditorsLayout.translationY != 0f) {
            manager.adjustLayout(0f, null)
        }
    }

    private fun onFocusChanged(focused: Boolean) {
        if (focused) {
            manager.setFocusedEditor(this)
            watcher.enableNotify()
            editText.markShow()
            sendEvent("onKeyboardShow", state())
            pageCore.keyboardAccessoryHandler.showKeyboardAccessory(inputId, 0)
            return
        }
        pageCore.keyboardAccessoryHandler.hideKeyboardAccessory(inputId)
        watcher.disableNotify()
        editText.markComplete()
        restoreLayout()
        if (!isEmbedded) {
            editText.visibility = View.GONE
        }
        sendEvent("onKeyboardComplete", state().put("cursor", editText.selectionEnd))
    }

    private fun onConfirm(): Boolean {
        sendEvent("onKeyboardConfirm", state())
        // With confirmHold set, the keyboard stays up after a confirm.
        if (!confirmHold) {
            hideKeyboard()
        }
        return true
    }

    private fun state(): JSONObject = JSONObject().put("inputId", inputId).put("value", value)

    private fun sendEvent(event: String, data: JSONObject) {
        pageCore.sendEvent(event, data.toString())
    }
}
