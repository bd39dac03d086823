/*
 * Lets a game script open a native text bar over the bottom of the window, push text into it and
 * close it, through three actions in apis: show, update and hide. The bar is built lazily once and
 * is shown by adding it to the activity's decor view; whether it is a child of that view is the
 * only "showing" state, checked by isKeyboardShowing. While it is shown, a text watcher sends each
 * edit to the game, and confirm actions send the current value. An orientation observer pads the
 * bar by the soft keyboard's height and reports that height. hideKeyboard undoes all of this, and
 * it runs from the hide action, onPause, the game manager's state listener and the observer's
 * state callback.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiEntry
import com.syvonix.lib.applet.interfaces.api.ApiHandler
import com.syvonix.lib.applet.interfaces.handler.HideKeyboardHandler
import com.syvonix.lib.applet.interfaces.handler.ShowKeyboardCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.bridge.GameWebViewContainer
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.keyboard.DelayedOrientationObserver

import org.json.JSONObject
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.ext.dp2px

internal class GameKeyboardModule(activity: FinAppHomeActivity) : BaseGameModule(activity) {

    /**
     * Attached in showKeyboard and detached in hideKeyboard. Any state change closes the bar. A
     * settled height becomes the bar's bottom padding, which lifts the bar above the soft
     * keyboard, and is also sent to the game.
     */
    private val keyboardWatchDog by lazy {
        object : DelayedOrientationObserver() {

            override fun onStateChanged(state: Int) {
                hideKeyboard()
            }

            override fun onOrientationSettled(height: Int) {
                inputLayout.setPadding(0, 0, 0, height)
                gameManager.sendEvent(
                    "onKeyboardHeightChange",
                    JSONObject().put("height", height).toString()
                )
            }

        }
    }

    /**
     * Registered in showKeyboard and removed in hideKeyboard. If showKeyboard runs again while the
     * bar is attached, the watcher is still registered, so setting the default value also sends an
     * onKeyboardInput event.
     */
    private val textWatcher by lazy {
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            /**
             * The whole text is sent after every edit, but only while the bar is attached.
             */
            override fun afterTextChanged(s: Editable?) {
                if (isKeyboardShowing()) {
                    gameManager.sendEvent(
                        "onKeyboardInput", JSONObject()
                            .put("value", s.toString()).toString()
                    )
                }
            }
        }
    }

    /**
     * Closing on pause means the bar and its listeners do not stay attached while the activity is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        if (isKeyboardShowing()) {
            hideKeyboard()
        }
    }

    override val supportedActions: Map<String, ApiEntry> get() = apis

    /**
     * Built on first access, which includes the first isKeyboardShowing call, and then reused for
     * every later show.
     */
    private val inputLayout by lazy {
        createInputLayout()
    }

    private val input by lazy {
        inputLayout.findViewById<EditText>(R.id.fin_game_input)
    }


    private val confirmButton by lazy {
        inputLayout.findViewById<TextView>(R.id.fin_game_input_confirm_button)
    }

    /**
     * Maps confirmType to the confirm button's label; showKeyboard falls back to the "done" label
     * for any type not listed here.
     */
    private val support = mapOf(
        Pair("done", R.string.fin_applet_game_input_button_done),
        Pair("next", R.string.fin_applet_game_input_button_next),
        Pair("search", R.string.fin_applet_game_input_button_search),
        Pair("go", R.string.fin_applet_game_input_button_go),
        Pair("send", R.string.fin_applet_game_input_button_send)
    )

    // Hides the keyboard when the game manager signals true
    private val listener: (Boolean) -> Unit = {
        if (it) {
            hideKeyboard()
        }
    }

    /**
     * Each handler reports success through apiOk, or catches any throwable and passes it to
     * apiFail.
     */
    private val apis = mapOf(
        "showGameKeyboard" to object : ShowKeyboardCallback<ShowKeyboardParams>(ShowKeyboardParams::class.java) {
            override fun handle(event: String, data: ShowKeyboardParams, callback: ICallback) {
                try {
                    showKeyboard(data)
                    callback.onSuccess(apiOk(event))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onFail(apiFail(event, e))
                }
            }
        },
        "updateGameKeyboard" to object : ApiHandler() {
            override fun handle(event: String, data: JSONObject, callback: ICallback) {
                try {
                    // optString gives an empty string when "value" is missing. While the bar is
                    // shown, this setText fires textWatcher, so the game gets an onKeyboardInput
                    // event for its own update. The selection then puts the cursor at the end.
                    input.setText(data.optString("value"))
                    input.setSelection(input.text.length)
                    callback.onSuccess(apiOk(event))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onFail(apiFail(event, e))
                }
            }
        },
        "hideGameKeyboard" to object :HideKeyboardHandler() {
            override fun handle(event: String, params: String, callback: ICallback) {
                try {
                    hideKeyboard()
                    callback.onSuccess(apiOk(event))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback.onFail(apiFail(event, e))
                }
            }
        }
    )

    /**
     * Reconfigures the bar on every call but attaches it only once. A call while the bar is
     * already shown updates the settings and stops at the isKeyboardShowing check, which avoids
     * adding inputLayout twice and registering the state listener twice.
     */
    private fun showKeyboard(b: ShowKeyboardParams) {
        val bridge = gameManager.jsBridge
        if (bridge is GameWebViewContainer) {
            bridge.webView.setHoldKeyboard(true)
        }

        keyboardWatchDog.attach(activity.appletContainer().contentLayout())

        // For example, "send" gives IME_ACTION_SEND, and "done" or any unknown type gives
        // IME_ACTION_DONE. IME_FLAG_NO_EXTRACT_UI keeps the IME out of full-screen extract mode.
        input.imeOptions = when (b.confirmType) {
            "search" -> {
                EditorInfo.IME_ACTION_SEARCH
            }
            "go" -> {
                EditorInfo.IME_ACTION_GO
            }
            "send" -> {
                EditorInfo.IME_ACTION_SEND
            }
            "next" -> {
                EditorInfo.IME_ACTION_NEXT
            }
            else -> {
                EditorInfo.IME_ACTION_DONE
            }
        } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.isSingleLine = !b.multiple
        val maxLength = InputFilter.LengthFilter(b.maxLength)
        // Assigning a new array replaces any earlier filters, so only the current maxLength
        // applies.
        input.filters = arrayOf(maxLength)
        // Limits how tall the field grows when multiple allows more than one line.
        input.maxLines = 3
        input.setText(b.defaultValue)
        confirmButton.setText(
            support[b.confirmType]
                ?: R.string.fin_applet_game_input_button_done
        )
        // The button is shown only in multiline mode; in single-line mode the IME action key
        // confirms instead.
        confirmButton.visibility = if (b.multiple) View.VISIBLE else View.GONE

        // Returning true consumes the action in single-line mode. In multiline mode it returns
        // false, so the editor's default handling applies.
        input.setOnEditorActionListener { _, _, _ ->
            if (!b.multiple) {
                onConfirm(b.confirmHold)
                true
            } else {
                false
            }
        }
        // Removing before adding keeps the watcher from being registered twice across repeated
        // shows.
        input.removeTextChangedListener(textWatcher)
        input.addTextChangedListener(textWatcher)
        confirmButton.setOnClickListener {
            onConfirm(b.confirmHold)
        }
        if (isKeyboardShowing()) return
        gameManager.addStateListener(listener)
        val root = activity.window.decorView as ViewGroup
        root.addView(inputLayout)
        KeyboardUtils.showSoftInput(input)
    }

    /**
     * Sends the current text. If hold is true, the bar stays open for more input.
     */
    private fun onConfirm(hold: Boolean) {
        gameManager.sendEvent(
            "onKeyboardConfirm", JSONObject()
                .put("value", input.text.toString()).toString()
        )
        if (!hold) {
            hideKeyboard()
        }
    }

    /**
     * The webview hold and the watchdog are released even when the bar is not attached; the
     * remaining steps run only when it is.
     */
    private fun hideKeyboard() {
        val bridge = gameManager.jsBridge
        if (bridge is GameWebViewContainer) {
            bridge.webView.setHoldKeyboard(null)
        }

        keyboardWatchDog.detach()

        if (!isKeyboardShowing()) {
            return
        }

        // Reports height 0 first, then the final value. Both events go out before the text is
        // cleared further down.
        gameManager.sendEvent(
            "onKeyboardHeightChange",
            JSONObject().put("height", 0).toString()
        )
        gameManager.sendEvent(
            "onKeyboardComplete",
            JSONObject().put("value", input.text.toString()).toString()
        )
        gameManager.removeStateListener(listener)
        // The watcher is removed before setText(null), because the bar is still attached at that
        // point and clearing the text would otherwise send an empty onKeyboardInput.
        input.removeTextChangedListener(textWatcher)
        input.clearFocus()
        input.setText(null)
        val root = activity.window.decorView as ViewGroup
        root.removeView(inputLayout)
        KeyboardUtils.hideSoftInput(activity, input)
    }

    private fun isKeyboardShowing(): Boolean {
        val root = activity.window.decorView as ViewGroup
        // Touching inputLayout here creates the views if they do not exist yet.
        return root.indexOfChild(inputLayout) >= 0
    }

    /**
     * Builds a full-width FrameLayout with a horizontal bar pinned to its bottom. The ids let the
     * input and confirmButton lazies find the children later.
     */
    private fun createInputLayout(): FrameLayout {
        val root = FrameLayout(activity)

        val layout = LinearLayout(activity).apply {
            id = R.id.fin_game_input_layout
            setBackgroundColor(context.resources.getColor(R.color.color_eaeaea))
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            isBaselineAligned = false
            setVerticalGravity(Gravity.BOTTOM)
            setPadding(
                16.dp2px(context),
                8.dp2px(context),
                8.dp2px(context),
                8.dp2px(context)
            )
        }

        EditText(activity).apply {
            id = R.id.fin_game_input
            this.background = GradientDrawable().apply {
                // Two equal colours give a solid white fill behind the rounded corners.
                colors = intArrayOf(0xffffffff.toInt(), 0xffffffff.toInt())
                cornerRadius = context.dp2pixels(8)
            }
            setPadding(
                8.dp2px(context),
                8.dp2px(context),
                8.dp2px(context),
                8.dp2px(context),
            )
        }.also {
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Weight 1 makes the field take the width the confirm button leaves free.
            lp.weight = 1f
            layout.addView(it, lp)
        }
        TextView(activity).apply {
            id = R.id.fin_game_input_confirm_button
            this.background = GradientDrawable().apply {
                colors = intArrayOf(
                    context.resources.getColor(R.color.color_4285f4),
                    context.resources.getColor(R.color.color_4285f4)
                )
                cornerRadius = context.dp2pixels(4)
            }
            setPadding(
                16.dp2px(context),
                8.dp2px(context),
                16.dp2px(context),
                8.dp2px(context),
            )
            setTextColor(0xffffffff.toInt())
            // Starts hidden; showKeyboard sets its visibility on every call.
            visibility = View.GONE
        }.also {
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            lp.leftMargin = 8.dp2px(activity)
            lp.bottomMargin = 4.dp2px(activity)
            layout.addView(it, lp)
        }
        root.addView(layout, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        return root
    }

    @Keep
    data class ShowKeyboardParams(
        val defaultValue: String?,
        val multiple: Boolean,
        val maxLength: Int,
        val confirmHold: Boolean,
        val confirmType: String
    )
}
