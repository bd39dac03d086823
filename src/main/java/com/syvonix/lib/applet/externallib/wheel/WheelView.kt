/*
 * Draws a vertical list of items around a scroll offset in pixels, where item i is in the middle
 * when the offset is i times the item height (text size plus line spacing). Dragging moves the
 * offset directly. On release a fling only computes where the wheel would stop, then an
 * OverScroller animates to the nearest item, and computeScroll feeds each step back into the
 * offset. When that animation ends, settle snaps the offset and reports a changed position to the
 * listener. Nothing else calls the listener, so setData and setSelectedPosition move the wheel
 * silently.
 */
package com.syvonix.lib.applet.externallib.wheel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.OverScroller
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * A vertical wheel of items: the user drags or flings it, and it settles with one item in the
 * middle, the selected one.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnItemSelectedListener {
        fun onItemSelected(wheelView: WheelView, position: Int)
    }

    private var items: List<Any> = emptyList()
    private var formatter: WheelAdapter<*>? = null
    private var listener: OnItemSelectedListener? = null

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Sizes are kept in pixels; the setters convert from sp or dp.
     */
    private var textSize = sp(16f)
    private var lineSpacing = dp(12f)
    private var selectedTextColor = Color.BLACK
    private var normalTextColor = Color.GRAY
    private var showDivider = false
    private var dividerHeight = dp(0.5f)
    /**
     * Kept odd so there is one middle row.
     */
    private var visibleItems = 5
    private var curved = false
    private var autoFitTextSize = false

    private val scroller = OverScroller(context)
    private var velocityTracker: VelocityTracker? = null
    private var lastY = 0f

    /** The scroll offset in pixels: item i is in the middle at i * itemHeight. */
    private var offset = 0f

    var selectedPosition: Int = 0
        private set

    val selectedItem: Any?
        get() = items.getOrNull(selectedPosition)

    private val itemHeight: Float
        get() = textSize + lineSpacing

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun sp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    /**
     * Shows items, keeping the selected position when it is still in range (else the last item).
     */
    fun setData(items: List<Any>) {
        this.items = items
        // Stops a running animation, so it cannot settle on a position of the old list.
        scroller.forceFinished(true)
        // An empty list gives -1, which is raised to 0, so selectedPosition stays 0 while
        // selectedItem is null.
        setSelectedPosition(selectedPosition.coerceAtMost(items.size - 1).coerceAtLeast(0))
    }

    fun getItemCount(): Int = items.size

    fun itemAt(position: Int): Any = items[position]

    fun setSelectedPosition(position: Int) {
        selectedPosition = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        offset = selectedPosition * itemHeight
        invalidate()
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    fun setTextFormatter(formatter: WheelAdapter<*>?) {
        this.formatter = formatter
        invalidate()
    }

    /** In sp. */
    fun setTextSize(size: Float) {
        textSize = sp(size)
        // The item height changed, so the offset is rebuilt from the position; otherwise the old
        // pixel offset would land between items.
        offset = selectedPosition * itemHeight
        requestLayout()
    }

    /** The space between two items, in dp. */
    fun setLineSpacing(spacing: Float) {
        lineSpacing = dp(spacing)
        offset = selectedPosition * itemHeight
        requestLayout()
    }

    fun setVisibleItems(count: Int) {
        // An even count gets one more, so 4 becomes 5.
        visibleItems = if (count % 2 == 0) count + 1 else count
        requestLayout()
    }

    fun setCurved(curved: Boolean) {
        this.curved = curved
        invalidate()
    }

    fun setAutoFitTextSize(autoFit: Boolean) {
        autoFitTextSize = autoFit
        invalidate()
    }

    fun setSelectedTextColor(color: Int) {
        selectedTextColor = color
        invalidate()
    }

    fun setNormalTextColor(color: Int) {
        normalTextColor = color
        invalidate()
    }

    fun setShowDivider(show: Boolean) {
        showDivider = show
        invalidate()
    }

    fun setDividerColor(color: Int) {
        dividerPaint.color = color
        invalidate()
    }

    /** In dp. */
    fun setDividerHeight(height: Float) {
        dividerHeight = dp(height)
        invalidate()
    }

    @Suppress("UNCHECKED_CAST")
    fun getItemText(item: Any): String {
        // With no formatter, or a formatter returning null, the item's own toString is shown.
        val text = (formatter as WheelAdapter<Any>?)?.getItemText(item) ?: item
        return text.toString()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 28 px items and 5 visible, the wanted height is 140 px plus padding, limited by the
        // parent's spec.
        val height = resolveSize((itemHeight * visibleItems).roundToInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        // For 5 visible, half is 3, so indices from first−3 to first+3 are tried and half-shown
        // rows at the edges are drawn; getOrNull skips indices outside the list.
        val half = visibleItems / 2 + 1
        val first = (offset / itemHeight).toInt()
        for (i in first - half..first + half) {
            val item = items.getOrNull(i) ?: continue
            val itemCenter = centerY + i * itemHeight - offset
            // A distance of 1 means visibleItems / 2 + 1 item heights from the centre; rows that
            // far out or further are not drawn.
            val distance = (itemCenter - centerY) / (itemHeight * (visibleItems / 2 + 1))
            if (abs(distance) >= 1f) continue
            val selected = abs(itemCenter - centerY) < itemHeight / 2
            textPaint.color = if (selected) selectedTextColor else normalTextColor
            textPaint.textSize = textSize
            val text = getItemText(item)
            val available = (width - paddingLeft - paddingRight).toFloat()
            if (autoFitTextSize && available > 0) {
                while (textPaint.textSize > 1f && textPaint.measureText(text) > available) {
                    textPaint.textSize = textPaint.textSize - 1f
                }
            }
            // When curved, a row at distance 0.5 is squashed to cos(π/4) ≈ 0.71 of its height,
            // with alpha 255 × (0.3 + 0.7 × 0.71) ≈ 202.
            val scale = if (curved) cos(distance * Math.PI / 2).toFloat() else 1f
            textPaint.alpha = if (curved) (255 * (0.3f + 0.7f * scale)).toInt() else 255
            canvas.save()
            canvas.scale(1f, scale.coerceAtLeast(0.1f), width / 2f, itemCenter)
            val fm = textPaint.fontMetrics
            // Moves the baseline by half of ascent plus descent, so the glyphs are centred on the
            // row's centre.
            canvas.drawText(text, width / 2f, itemCenter - (fm.ascent + fm.descent) / 2, textPaint)
            canvas.restore()
        }
        if (showDivider) {
            // Two bars, each dividerHeight thick, inside the top and bottom edges of the middle
            // row.
            val top = centerY - itemHeight / 2
            val bottom = centerY + itemHeight / 2
            canvas.drawRect(0f, top, width.toFloat(), top + dividerHeight, dividerPaint)
            canvas.drawRect(0f, bottom - dividerHeight, width.toFloat(), bottom, dividerPaint)
        }
    }

    private val maxOffset: Float
        get() = ((items.size - 1).coerceAtLeast(0)) * itemHeight

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // No drag on an empty wheel; this also keeps items.size − 1 from going negative in the
        // clamp below.
        if (items.isEmpty()) return false
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                lastY = event.y
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging may go half an item past either end: with 10 items of 28 px, the offset
                // stays within −14 to 266.
                offset = (offset + lastY - event.y).coerceIn(-itemHeight / 2, maxOffset + itemHeight / 2)
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                // Negated because moving the finger up lowers y but must raise the offset.
                val velocity = -tracker.yVelocity
                tracker.recycle()
                velocityTracker = null
                // This fling is only used to read where it would stop, within 0 to maxOffset; it
                // is cancelled right after.
                scroller.fling(0, offset.toInt(), 0, velocity.toInt(), 0, 0, 0, maxOffset.toInt())
                val target = (((scroller.finalY) / itemHeight).roundToInt()).coerceIn(0, items.size - 1)
                scroller.forceFinished(true)
                // Animates for 300 ms from the current offset to the item nearest that stop.
                scroller.startScroll(0, offset.toInt(), 0, (target * itemHeight - offset).toInt(), 300)
                postInvalidateOnAnimation()
            }
        }
        return true
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.currY.toFloat()
            postInvalidateOnAnimation()
            // Once the scroll ends, the offset is snapped onto a whole item and the new position
            // is reported.
            if (scroller.isFinished) settle()
        }
    }

    private fun settle() {
        // Rounds to the nearest item, so an offset of 1.6 item heights selects item 2.
        val position = (offset / itemHeight).roundToInt().coerceIn(0, (items.size - 1).coerceAtLeast(0))
        offset = position * itemHeight
        if (position != selectedPosition) {
            selectedPosition = position
            listener?.onItemSelected(this, position)
        }
        invalidate()
    }
}
