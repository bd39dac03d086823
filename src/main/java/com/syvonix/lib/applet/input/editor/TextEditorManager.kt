/*
 * Keeps one editor per inputId for single-line inputs and for text areas, creating them on demand
 * from JSON parameters sent by the page. Later update, show and remove calls are routed to those
 * editors. Each call with a callback id answers through pageCore.invokeCallback, either with the
 * inputId or with a failure string built from the API name. The editor set through
 * setFocusedEditor receives keyboard-height and orientation events; with none, a closing keyboard
 * undoes the layout shift. Shifts move both the editor layout and the web view's inner view, with
 * the totals kept in two fields.
 */
package com.syvonix.lib.applet.input.editor

import android.app.Activity
import android.util.LongSparseArray
import android.view.View
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

class TextEditorManager(
    private val activity: Activity,
    private val pageCore: PageCore,
    private val textEditorsLayout: TextEditorLayout
) : ITextEditorManager {
    companion object {
        private const val TAG = "TextEditorManager"
    }

    /**
     * Last translationY applied by adjustLayout; a closing keyboard with no focused editor resets
     * it to 0.
     */
    private var adjustTranslationY = 0f
    /**
     * Running total of vertical scroll applied by adjustLayout, so it can be scrolled back;
     * scrolls of 120 then 80 leave 200, and a later reset scrolls by -200.
     */
    private var adjustScrollY = 0
    /**
     * Set by editors through setFocusedEditor; cleared on destroy or when its own editor is
     * removed.
     */
    private var focusedEditor: TextEditor? = null
    /**
     * Editors keyed by inputId; inputs and textAreas are separate maps, so one id can exist in
     * both.
     */
    private val inputs by lazy { LongSparseArray<InputEditor>() }
    private val textAreas by lazy { LongSparseArray<TextAreaEditor>() }

    fun setAdjustTranslationY(adjustTranslationY: Float) {
        this.adjustTranslationY = adjustTranslationY
    }

    fun getAdjustTranslationY(): Float {
        return adjustTranslationY
    }

    fun setAdjustScrollY(adjustScrollY: Int) {
        this.adjustScrollY = adjustScrollY
    }

    override fun getAdjustScrollY(): Int {
        return adjustScrollY
    }

    /**
     * Returns -1 when no editor is focused.
     */
    override fun getFocusedInputId(): Long {
        return focusedEditor?.getEditText()?.inputId ?: -1
    }

    override fun getTextEditorsLayout(): TextEditorLayout {
        return textEditorsLayout
    }

    /**
     * Returns null for null, empty or whitespace-only text and for JSON that Gson cannot parse;
     * callers treat that like a missing inputId.
     */
    private fun parseInputParams(json: String?): ShowInputParams? {
        if (json.isNullOrBlank()) return null
        return try {
            gSon.fromJson(json, ShowInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only null or empty text is rejected here; whitespace-only text still reaches Gson, unlike in
     * parseInputParams.
     */
    private fun parseTextAreaParams(json: String?): ShowTextAreaParams? {
        if (json.isNullOrEmpty()) return null
        return try {
            gSon.fromJson(json, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The API name passed along is used only to build the failure reply.
     */
    override fun updateInput(params: String?, callbackId: String?) {
        updateInputInternal("updateInput", params, callbackId)
    }

    override fun updateNativeInput(params: String?, callbackId: String?) {
        updateInputInternal("updateNativeInput", params, callbackId)
    }

    override fun updateTextAreaInput(params: String?, callbackId: String?) {
        updateTextAreaWithParams("textarea_updateInput", params, callbackId)
    }

    override fun updateNativeTextArea(params: String?, callbackId: String?) {
        updateTextAreaWithParams("updateNativeTextArea", params, callbackId)
    }

    /**
     * Parses only to find the inputId, then hands the raw JSON and the callback id to the matching
     * editor.
     */
    private fun updateInputInternal(api: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            sendFailure(api, callbackId)
            return
        }

        // On a parse error the failure is sent here and null flows on, so the inputId branch below
        // is skipped.
        val updateInputParams = try {
            gSon.fromJson(params, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(api, callbackId)
            null
        }
        val inputId = updateInputParams?.inputId

        // A body that parses but has no inputId ends without any callback.
        if (inputId != null) {
            val inputEditor = this.inputs[inputId]
            if (inputEditor == null) {
                sendFailure(api, callbackId)
                return
            }
            inputEditor.update(params, callbackId)
        }
    }

    /**
     * Same flow as updateInputInternal, but the editor is looked up in textAreas.
     */
    private fun updateTextAreaWithParams(api: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            sendFailure(api, callbackId)
            return
        }

        val updateTextAreaParams = try {
            gSon.fromJson(params, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(api, callbackId)
            null
        }
        val inputId = updateTextAreaParams?.inputId

        if (inputId != null) {
            val textAreaEditor = this.textAreas[inputId]
            if (textAreaEditor == null) {
                sendFailure(api, callbackId)
                return
            }
            textAreaEditor.update(params, callbackId)
        }
    }

    /**
     * Finds or creates a non-embedded input editor, shows it with the parsed parameters, then
     * answers the callback with a JSON object holding the inputId.
     */
    override fun showKeyboard(parameters: String?, successCallbackId: String?) {
        val params = parseInputParams(parameters)
        val inputId = params?.inputId
        if (inputId == null) {
            sendFailure("showKeyboard", successCallbackId)
            return
        }
        // A new editor is stored before show, so later update or remove calls with the same id
        // find it.
        val inputEditor = this.inputs[inputId] ?: run {
            // not found
            InputEditor(
                pageCore,
                textEditorsLayout,
                EmbeddedEditText.EditorType.INPUT,
                inputId,
                isEmbedded = false
            ).apply {
                this@TextEditorManager.inputs.put(inputId, this)
            }
        }
        inputEditor.show(params)
        if (!successCallbackId.isNullOrBlank()) {
            pageCore.invokeCallback(
                successCallbackId,
                JSONObject().apply {
                    try {
                        put("inputId", inputId)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }.toString()
            )
        }
    }

    /**
     * Same flow as showKeyboard for text areas; failures report textarea_showKeyboard.
     */
    override fun showTextAreaKeyboard(parameters: String?, successCallbackId: String?) {
        val params = parseTextAreaParams(parameters)
        val inputId = params?.inputId
        if (inputId == null) {
            sendFailure("textarea_showKeyboard", successCallbackId)
            return
        }
        val inputEditor = this.textAreas[inputId] ?: run {
            // not found
            TextAreaEditor(
                pageCore,
                textEditorsLayout,
                EmbeddedEditText.EditorType.TEXTAREA,
                inputId,
                isEmbedded = false
            ).apply {
                this@TextEditorManager.textAreas.put(inputId, this)
            }
        }
        inputEditor.show(params)

        if (!successCallbackId.isNullOrBlank()) {
            pageCore.invokeCallback(
                successCallbackId,
                JSONObject().apply {
                    try {
                        put("inputId", inputId)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }.toString()
            )
        }
    }

    /**
     * Stops keyboard height events while the page is paused; onResume registers again.
     */
    override fun onPause() {
        pageCore.getKeyboardHeightProvider().removeListener(this)
    }

    override fun onResume() {
        pageCore.getKeyboardHeightProvider().addListener(this)
    }

    /**
     * Unregisters before clearing the maps so no keyboard event reaches an emptied manager.
     */
    override fun onDestroy() {
        pageCore.getKeyboardHeightProvider().removeListener(this)
        inputs.clear()
        textAreas.clear()
        focusedEditor = null
    }

    /**
     * Acts only when the focused editor is a text area; with an input or no focused editor nothing
     * happens.
     */
    override fun hideKeyboard() {
        when (val textEditor = focusedEditor) {
            // 支持 textarea 组件
            is TextAreaEditor -> {
                textEditor.hideKeyboard()
            }
        }
    }

    /**
     * Returns start and end only while the focused editor's EditText holds focus; null when
     * nothing is focused or focus was lost.
     */
    override fun getSelection(): Pair<Int?, Int?>? {
        val selection = focusedEditor?.getEditText() ?: return null
        return if (selection.hasFocus()) {
            selection.selectionStart to selection.selectionEnd
        } else null
    }

    /**
     * Does nothing with no focused editor or while its EditText reports isPreShow; otherwise hides
     * the page's custom keyboard if the field uses one, else the system soft keyboard.
     */
    override fun handleBackPress() {
        focusedEditText()?.let { editText ->
            if (editText.isPreShow()) {
                return
            }
            if (editText.customKeyboard) {
                pageCore.host.getCustomKeyboard().hide()
            } else {
                KeyboardUtils.hideSoftInput(activity)
            }
        }
    }

    /**
     * Nothing is sent when the callback id is null or blank, so calls without a callback fail
     * silently.
     */
    private fun sendFailure(api: String, successCallbackId: String?) {
        if (!api.isBlank() && !successCallbackId.isNullOrBlank()) {
            pageCore.invokeCallback(successCallbackId, apiFailString(api))
        }
    }

    /**
     * Returns null for blank text and for text that is not a JSON object.
     */
    private fun parseJson(json: String?): JSONObject? {
        return try {
            if (json.isNullOrBlank()) null else JSONObject(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun removeNativeInput(params: String?, successCallbackId: String?) {
        // inputId is null only when params is blank or not a JSON object; optLong turns an absent
        // or non-numeric key into 0.
        val inputId = parseJson(params)?.optLong("inputId")
        if (params.isNullOrBlank() || inputId == null) {
            sendFailure("removeNativeInput", successCallbackId)
        } else {
            val inputEditor = this.inputs[inputId]
            if (inputEditor == null) {
                sendFailure("removeNativeInput", successCallbackId)
            } else {
                // View removal is posted to the UI thread, while the map entry and focus are
                // cleared at once on the calling thread.
                activity.runOnUiThread {
                    textEditorsLayout.removeView(inputEditor.getEditText())
                }
                this.inputs.remove(inputId)
                // Clearing focus keeps later keyboard events from reaching the removed editor.
                if (this.focusedEditor == inputEditor) {
                    this.focusedEditor = null
                }
            }
        }
    }

    /**
     * Same flow as removeNativeInput, using the textAreas map.
     */
    override fun removeNativeTextArea(params: String?, successCallbackId: String?) {
        val inputId = parseJson(params)?.optLong("inputId")
        if (params.isNullOrBlank() || inputId == null) {
            sendFailure("removeNativeTextArea", successCallbackId)
        } else {
            val textAreaEditor = this.textAreas[inputId]
            if (textAreaEditor == null) {
                sendFailure("removeNativeTextArea", successCallbackId)
            } else {
                activity.runOnUiThread {
                    textEditorsLayout.removeView(textAreaEditor.getEditText())
                }
                this.textAreas.remove(inputId)
                if (this.focusedEditor == textAreaEditor) {
                    this.focusedEditor = null
                }
            }
        }
    }

    /**
     * The same shift goes to the editor layout and the web view's inner view so both move
     * together.
     */
    override fun adjustLayout(translationY: Float?, scrollBy: Int?) {
        val innerView: View = pageCore.pageWebView.innerView
        // translationY replaces the stored value, while scrollBy adds to the running total; stored
        // 50 plus scrollBy 30 gives 80.
        if (translationY != null) {
            getTextEditorsLayout().translationY = translationY
            innerView.translationY = translationY
            setAdjustTranslationY(translationY)
        }
        if (scrollBy != null) {
            getTextEditorsLayout().scrollBy(0, scrollBy)
            innerView.scrollBy(0, scrollBy)
            setAdjustScrollY(scrollBy + getAdjustScrollY())
        }
    }

    /**
     * With a focused editor that has an inputId the new height goes to it; otherwise only a height
     * of 0 does anything.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isShowing: Boolean) {
        FLog.d(
            TAG,
            "onKeyboardHeightChanged $height, $orientation, $isShowing"
        )
        adjustTextEditor(
            {
                it?.onKeyboardHeightChanged(height)
            }, {
                // Example: after translation -300 and scrolls totalling 200, this calls
                // adjustLayout(0f, -200), leaving translation 0 and total 0; a part already at
                // zero is passed as null and skipped.
                if (height == 0) {
                    FLog.d(
                        TAG,
                        "onKeyboardHeightChanged adjustByTranslationY:${getAdjustTranslationY()} adjustByScrollYBy:${getAdjustScrollY()}"
                    )
                    // Without a focused editor, undo any layout shift left over from the keyboard
                    adjustLayout(
                        if (getAdjustTranslationY() == 0f) null else 0f,
                        if (getAdjustScrollY() != 0) -getAdjustScrollY() else null
                    )
                }
            }
        )
    }

    /**
     * Orientation changes reach only a focused editor with an inputId; without one nothing
     * happens.
     */
    override fun onOrientationChanged(orientation: Int, lastOrientation: Int) {
        FLog.d(TAG, "onOrientationChanged $orientation, $lastOrientation")
        adjustTextEditor(
            {
                it?.onOrientationChanged(lastOrientation)
            }
        )
    }

    /**
     * Editors made here are embedded and get their parameters only when first created; an existing
     * editor's EditText is returned unchanged.
     */
    override fun getOrCreateInput(editorParams: String?): EmbeddedEditText? {
        val params = parseInputParams(editorParams) ?: return null
        val inputId = params.inputId ?: return null
        return (this.inputs[inputId] ?: run {
            InputEditor(
                pageCore,
                textEditorsLayout,
                EmbeddedEditText.EditorType.INPUT,
                inputId,
                isEmbedded = true
            ).apply {
                this@TextEditorManager.inputs.put(inputId, this)
                // Configures the new editor from the parsed parameters after it has been stored
                // under its id.
                apply(params)
            }
        }).getEditText()
    }

    /**
     * Same as getOrCreateInput, for text areas.
     */
    override fun getOrCreateTextArea(editorParams: String?): EmbeddedEditText? {
        val params = parseTextAreaParams(editorParams) ?: return null
        val inputId = params.inputId ?: return null
        return (this.textAreas[inputId] ?: run {
            TextAreaEditor(
                pageCore,
                textEditorsLayout,
                EmbeddedEditText.EditorType.TEXTAREA,
                inputId,
                isEmbedded = true
            ).apply {
                this@TextEditorManager.textAreas.put(inputId, this)
                apply(params)
            }
        }).getEditText()
    }

    /**
     * The editor is not checked against either map.
     */
    override fun setFocusedEditor(textEditor: TextEditor) {
        this.focusedEditor = textEditor
    }

    private fun focusedEditText(): EmbeddedEditText? {
        return this.focusedEditor?.getEditText()
    }

    /**
     * Runs action on the focused editor only when its EditText exists and has an inputId;
     * otherwise calls onFail if given. onFail is noinline because it is a nullable value.
     */
    private inline fun adjustTextEditor(
        crossinline action: (TextEditor?) -> Unit,
        noinline onFail: (() -> Unit)? = null
    ) {
        val focused = this.focusedEditor?.getEditText()
        if (focused == null || !focused.hasInputId()) {
            onFail?.invoke()
            return
        }
        action(this.focusedEditor)
    }
}
