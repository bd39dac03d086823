/*
 * Provides an on-screen numeric keypad that types into an attached EmbeddedEditText instead of the
 * system input method. Each key's tag is parsed as an integer: -1 sends a delete key event, and
 * any other value is inserted at the cursor as that character code. setEditText reconfigures the
 * extra bX key from the editor's input type. showKeyboard suppresses the system soft keyboard and
 * focuses the editor, and only then becomes visible and reports its height to
 * keyboardHeightObserver; hide reports a height of 0. Holding the delete key repeats deletions
 * from a Timer whose task hands each event back to the view's thread.
 */
package com.syvonix.lib.applet.page.components.keyboard

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.pageview.AppletCallback
import com.syvonix.lib.applet.input.editor.EmbeddedEditText
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlin.math.sqrt

class IDKeyboard @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    FrameLayout(context, attributeSet) {

    /**
     * Set only through setEditText; key presses change no text while this is null, and
     * showKeyboard returns without showing.
     */
    var editText: EditText? = null
        private set

    internal fun setEditText(editText: EmbeddedEditText?) {
        this.editText = editText
        // A type other than the three handled by setKeyboardType, including the empty fallback,
        // leaves the bX key in whatever state it had before.
        setKeyboardType(editText?.textEditorInputType ?: "")
    }

    var keyboardHeightObserver: AppletCallback? = null

    /**
     * Reads the height of the key panel, so it is 0 until that panel has been laid out.
     */
    val keyboardHeight: Int
        get() = findViewById<LinearLayout>(R.id.keyboard).height

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_id_keyboard, this)
        findViewById<LinearLayout>(R.id.keyboard).apply {
            // Makes the panel consume touches so that taps between keys do not fall through to
            // views behind the keyboard.
            isClickable = true
        }
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            hide()
        }

        listOf(
            findViewById<TextView>(R.id.b1),
            findViewById<TextView>(R.id.b2),
            findViewById<TextView>(R.id.b3),
            findViewById<TextView>(R.id.b4),
            findViewById<TextView>(R.id.b5),
            findViewById<TextView>(R.id.b6),
            findViewById<TextView>(R.id.b7),
            findViewById<TextView>(R.id.b8),
            findViewById<TextView>(R.id.b9),
            findViewById<TextView>(R.id.b0),
            findViewById<TextView>(R.id.bX),
            findViewById<ImageView>(R.id.bdel)
        ).forEach {
            it.setOnClickListener {
                // Each key's tag must hold an integer string: "-1" means delete, and any other
                // value such as "88" is a character code that insertCharAtCursor turns into a
                // character.
                val inputCode = it.tag.toString().toInt()
                when (inputCode) {
                    -1 -> {
                        sendKeyEvent(KeyEvent.KEYCODE_DEL)
                    }
                    else -> {
                        insertCharAtCursor(inputCode)
                    }
                }
            }
        }

        // long press del to repeat
        findViewById<ImageView>(R.id.bdel).run {
            // Returning false from onTouch lets the button's normal click handling still run, so a
            // short tap deletes once through the click listener while this listener adds the
            // repeats for a hold.
            setOnTouchListener(object : OnTouchListener {

                private var downX: Float = 0F
                private var downY: Float = 0F
                private var longPressing = false
                private var timer: Timer? = null

                private fun stopRepeat() {
                    downX = 0F
                    downY = 0F
                    longPressing = false
                    timer?.cancel()
                    timer = null
                }

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = event.x
                            downY = event.y
                            // The task first fires after 500 ms and then every 150 ms; it runs on
                            // the Timer's background thread, so each deletion is posted to the
                            // view to run on the UI thread.
                            timer = Timer().apply {
                                schedule(object : TimerTask() {
                                    override fun run() {
                                        longPressing = true
                                        v.post { sendKeyEvent(KeyEvent.KEYCODE_DEL) }
                                    }
                                }, 500, 150)
                            }
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val moveDistance = sqrt(
                                (event.x - downX).pow(2) + (event.y - downY).pow(2)
                            )
                            // The repeat is cancelled once the finger drifts more than 15 pixels
                            // from where it went down, measured as straight-line distance.
                            if (moveDistance > 15) {
                                stopRepeat()
                            }
                        }
                        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                            stopRepeat()
                        }
                        else -> {
                        }
                    }
                    return false
                }
            })
        }
    }

    private fun insertCharAtCursor(c: Int) {
        editText?.apply {
            // Normalizes a backwards selection: for a selection from 5 back to 2, the range 2..5
            // is replaced by the one character and the caret lands at 3.
            var start = minOf(selectionStart, selectionEnd)
            val end = maxOf(selectionStart, selectionEnd)
            text?.replace(start, end, c.toChar().toString())
            start++
            setSelection(start.coerceAtMost(this.length()))
        }
    }

    private fun setKeyboardType(inputType: String) {
        when (inputType) {
            "idcard" -> findViewById<TextView>(R.id.bX).apply {
                text = "X"
                tag = "88"
                isEnabled = true
            }
            "number" -> findViewById<TextView>(R.id.bX).apply {
                // Blanks and disables the key but keeps whatever tag it had.
                text = ""
                isEnabled = false
            }
            "digit" -> findViewById<TextView>(R.id.bX).apply {
                text = "."
                tag = "46"
                isEnabled = true
            }
        }
    }

    private fun sendKeyEvent(keyCode: Int, action: Int = 0) {
        editText?.apply {
            // Delete events are skipped entirely on an empty editor. The default action 0 equals
            // KeyEvent.ACTION_DOWN, and onKeyDown is called directly on the editor rather than
            // dispatched through the view hierarchy.
            if (text.isNotEmpty()) {
                onKeyDown(keyCode, KeyEvent(action, keyCode))
            }
        }
    }

    fun showKeyboard() {
        if (editText != null) {
            // The system keyboard is dismissed and its show-on-focus turned off before
            // requestFocus, so focusing the editor does not bring it back up.
            hideSystemInputMethod(editText!!)
        }
        if (editText != null) {
            disableSoftInput(editText!!)
        }
        editText?.isFocusable = true
        editText?.isFocusableInTouchMode = true
        editText?.requestFocus()
        // If the editor is missing or did not take focus, the keypad stays hidden and nothing is
        // reported.
        if (editText == null || !editText!!.hasFocus()) {
            return
        }
        visibility = View.VISIBLE
        // The height is read in a posted task rather than right after the visibility change, when
        // the panel may not yet have a measured height.
        post {
            keyboardHeightObserver?.onKeyboardHeightChanged(
                keyboardHeight, context.resources.configuration.orientation, true
            )
        }
    }

    fun hide() {
        // The visibility check means that a repeated hide reports a height of 0 only once.
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            keyboardHeightObserver?.onKeyboardHeightChanged(
                0, context.resources.configuration.orientation, false
            )
        }
    }

    private fun disableSoftInput(text: EditText) {
        try {
            val cls = EditText::class.java
            // Looks up the public setShowSoftInputOnFocus(boolean) by reflection; if the lookup or
            // the call throws, the fallback sets TYPE_NULL so the editor requests no soft input.
            cls.getMethod("setShowSoftInputOnFocus", Boolean::class.javaPrimitiveType)!!.apply {
                isAccessible = true
                invoke(text, false)
            }
            return
        } catch (e: Exception) {
            text.inputType = InputType.TYPE_NULL
        }
    }

    fun hideSystemInputMethod(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
