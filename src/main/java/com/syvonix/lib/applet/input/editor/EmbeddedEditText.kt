/*
 * Subclasses an EditText that can run in embedded mode. In that mode it stays VISIBLE but fully
 * transparent and paints itself into a canvas supplied through EditorCallback, so a host can
 * composite it. The host feeds touches in through handleEmbeddedTouch, which decides for each
 * gesture, from its first direction past touch slop, whether the editor takes it. Accepted events
 * go to onTouchEvent on the UI thread. DisplayState changes only through the mark methods called
 * from outside; the class itself only reads it back.
 */
package com.syvonix.lib.applet.input.editor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import kotlin.math.abs
import com.syvonix.lib.applet.modules.ext.runOnUiThread

@SuppressLint("AppCompatCustomView")
class EmbeddedEditText private constructor(
    context: Context
) : BaseEditText(context) {
    /**
     * In the shown code, the only behaviour that depends on this is in onCreateInputConnection,
     * where TEXTAREA keeps the IME enter action.
     */
    enum class EditorType {
        INPUT,
        TEXTAREA
    }

    enum class DisplayState {
        IDLE, PRE_SHOW, SHOW, COMPLETE
    }

    /**
     * The implementer calls the given lambda with its own canvas; passing null makes the lambda
     * draw nothing.
     */
    interface EditorCallback {
        fun onResult(draw: (Canvas?) -> Unit)
    }

    /**
     * The private primary constructor leaves the lateinit pageCore and type unset, so this one
     * must be used. Assigning embedded goes through its setter, which makes the view transparent.
     */
    constructor(
        context: Context,
        pageCore: PageCore,
        inputId: Long,
        type: EditorType,
        embedded: Boolean
    ) : this(context) {
        this.pageCore = pageCore
        this.inputId = inputId
        this.type = type
        this.embedded = embedded
    }

    lateinit var pageCore: PageCore
    lateinit var type: EditorType

    /**
     * -1 means no id has been given; hasInputId checks against it.
     */
    var inputId: Long = -1L
        private set

    var textEditorInputType: String? = null

    /**
     * Setting true makes the view transparent, but setting false later does not restore the alpha.
     */
    private var embedded: Boolean = false
        set(value) {
            if (value) {
                alpha = 0F
            }
            field = value
        }

    private var callback: EditorCallback? = null

    /**
     * null means no direction has been decided for the current gesture, true means the editor
     * takes it and false means the host keeps it. It is reset on every ACTION_DOWN.
     */
    private var touchIntercept: Boolean? = null
    private var downX: Float? = null
    private var downY: Float? = null

    private var state: DisplayState = DisplayState.IDLE

    var customKeyboard: Boolean = false

    /**
     * Only positive values install a LengthFilter, and it replaces any filters already set; 0 or a
     * negative value leaves the current filters, including an earlier limit, in place.
     */
    var maxLength: Int = -1
        set(value) {
            if (value > 0) {
                filters = arrayOf(InputFilter.LengthFilter(value))
            }
            field = value
        }

    /**
     * Embedded editors ignore the requested visibility; their invisibility comes only from alpha
     * 0.
     */
    override fun setVisibility(visibility: Int) {
        if (embedded) {
            super.setVisibility(View.VISIBLE)
        } else {
            super.setVisibility(visibility)
        }
    }

    fun isPreShow(): Boolean {
        return state == DisplayState.PRE_SHOW
    }

    fun isShowing(): Boolean {
        return state == DisplayState.SHOW
    }

    fun markPreShow() {
        state = DisplayState.PRE_SHOW
    }

    fun markShow() {
        state = DisplayState.SHOW
    }

    fun markComplete() {
        state = DisplayState.COMPLETE
    }

    fun hasInputId(): Boolean {
        return inputId != -1L
    }

    fun setCallback(callback: EditorCallback?) {
        FLog.d(TAG, "setCallback $callback")
        this.callback = callback
    }

    /**
     * An embedded editor that has just been attached hides its cursor and handles until it gains
     * focus.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        hideSelectionHandles()
    }

    /**
     * Dropping the callback stops redraws into the host's canvas once the view has left the
     * window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d(TAG, "onDetachedFromWindow")
        this.setCallback(null)
    }

    /**
     * While disabled, the long click is swallowed and reported as handled. A move past touch slop
     * disables it until the next ACTION_DOWN.
     */
    override fun performLongClick(): Boolean {
        return if (longClickEnabled) {
            super.performLongClick()
        } else {
            true
        }
    }

    private var longClickEnabled = true

    /**
     * In embedded mode, every draw pass is sent to the callback instead of the view's own canvas.
     */
    override fun draw(canvas: Canvas?) {
        FLog.d(TAG, "draw $canvas")
        if (!embedded) {
            super.draw(canvas)
            return
        }
        drawToCallback()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        scheduleScrollReset()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        FLog.d(TAG, "onFocusChanged $focused")
        if (focused) {
            showSelectionHandles()
        } else if (embedded) {
            hideSelectionHandles()
            drawToCallback()
        }
    }

    /**
     * An unfocused embedded editor rejects direct touches; those reach it only through
     * handleEmbeddedTouch.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return if (embedded && !hasFocus()) {
            false
        } else {
            super.dispatchTouchEvent(event)
        }
    }

    private fun forwardTouchEvent(event: MotionEvent) {
        context.runOnUiThread {
            onTouchEvent(event)
        }
    }

    /**
     * The return value tells the host whether the editor consumed the event. Once focused, the
     * editor forwards and consumes every event.
     */
    fun handleEmbeddedTouch(event: MotionEvent): Boolean {
        val eventType = event.action
        FLog.d(TAG, "onEmbeddedTouchEvent $eventType")
        if (hasFocus()) {
            forwardTouchEvent(event)
            return true
        }

        return when (eventType) {
            // true means the moves were already forwarded, so UP is consumed without forwarding.
            // null means no direction was decided, which is a tap, so UP is forwarded and
            // consumed. false leaves UP to the host.
            MotionEvent.ACTION_UP -> {
                when (touchIntercept) {
                    true -> {
                        true
                    }
                    null -> {
                        forwardTouchEvent(event)
                        true
                    }
                    false -> {
                        false
                    }
                }
            }
            // Example with touchSlop 8: down at (100,100) and move to (120,105) gives xDelta 20
            // and yDelta 5. The horizontal branch runs because 20 > 8, and
            // canScrollHorizontally(-1) decides.
            MotionEvent.ACTION_MOVE -> {
                val x = downX
                val y = downY
                if (x != null && y != null) {
                    // The first decided direction fixes whether the editor takes the gesture.
                    val checkIntercept = fun(scrollable: Boolean) {
                        if (touchIntercept == null) {
                            touchIntercept = scrollable
                        }
                        // Any move past slop cancels long click, even when the host keeps the
                        // gesture.
                        longClickEnabled = false
                    }
                    val xDelta = event.x - x
                    val yDelta = event.y - y
                    if (abs(xDelta) > abs(yDelta)) {
                        if (xDelta > touchSlop) {
                            checkIntercept(canScrollHorizontally(-1))
                        } else if (xDelta < -touchSlop) {
                            checkIntercept(canScrollHorizontally(1))
                        }
                    } else {
                        if (yDelta > touchSlop) {
                            checkIntercept(canScrollVertically(-1))
                        } else if (yDelta < -touchSlop) {
                            checkIntercept(canScrollVertically(1))
                        }
                    }
                }
                // Moves are forwarded and consumed only once the gesture belongs to the editor;
                // undecided moves are neither.
                when (touchIntercept) {
                    true -> {
                        forwardTouchEvent(event)
                        true
                    }
                    else -> false
                }
            }
            // DOWN is always forwarded so the editor sees the start of every gesture, but it
            // returns false so the host still gets it.
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                this@EmbeddedEditText.downX = x
                this@EmbeddedEditText.downY = y
                touchIntercept = null
                longClickEnabled = true
                forwardTouchEvent(event)
                false
            }
            else -> false
        }
    }

    // Embedded editors are drawn onto the canvas supplied by the callback.
    private fun drawToCallback() {
        callback?.onResult { canvas ->
            if (canvas == null) return@onResult
            // View.draw does not apply the view's own scroll, so the canvas is shifted to show the
            // scrolled part. It is then cleared so no earlier frame shows through.
            canvas.translate(-scrollX.toFloat(), -scrollY.toFloat())
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            super.draw(canvas)
        }
    }

    private fun scheduleScrollReset() {
        // When the text becomes empty while scrollY is 0, scrollY is set back to 0 after 200 ms in
        // case it moved meanwhile.
        if (length() <= 0 && scrollY == 0) {
            postDelayed({
                scrollY = 0
            }, 200)
        }
    }

    /**
     * The handle and cursor drawable getters exist only from API 29 (Q), so older versions skip
     * this.
     */
    private fun hideSelectionHandles() {
        if (embedded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textSelectHandle?.alpha = 0
            textSelectHandleLeft?.alpha = 0
            textSelectHandleRight?.alpha = 0
            textCursorDrawable?.alpha = 0
        }
    }

    private fun showSelectionHandles() {
        if (embedded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textSelectHandle?.alpha = 255
            textSelectHandleLeft?.alpha = 255
            textSelectHandleRight?.alpha = 255
            textCursorDrawable?.alpha = 255
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (type == EditorType.INPUT) {
            return super.onCreateInputConnection(outAttrs)
        }
        // The mask clears only the no-enter-action bit and keeps every other imeOptions flag.
        val ic = super.onCreateInputConnection(outAttrs)
        // Lets the IME show its enter action for a textarea.
        outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
        return ic
    }

    companion object {
        private const val TAG = "TextEditorEditText"
    }

    /**
     * Read on first use, during the first ACTION_MOVE that has a recorded down point.
     */
    private val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

}
