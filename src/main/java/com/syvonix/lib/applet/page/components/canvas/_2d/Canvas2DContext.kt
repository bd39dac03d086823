/*
 * Turns batches of JSON drawing actions into DrawStep objects, replays them onto an Android
 * Canvas, and reads or writes pixels of the result. newDrawEvent parses each method/data entry
 * through the merged factory maps into steps. Every step wraps the shared defaultPaint and runs
 * onCreate as soon as it is built. performDraw merges the new steps with cached ones, prepares
 * only the new ones and asks the canvas view to render. onDraw runs only on the main thread: it
 * replays the pending steps between a save and a restoreToCount, then keeps them as backupSteps so
 * that later frames with no new actions redraw the same picture.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF

import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.graphics.canvas.path.CanvasPath
import com.syvonix.lib.applet.graphics.common.WeakReferenceHolder
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.utils.async
import com.syvonix.lib.applet.utils.MainThreadHandler

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Stack

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray

open class Canvas2DContext(private val iCanvas: ICanvas) : ICanvasContext {
    override fun getICanvas(): ICanvas = iCanvas

    companion object {
        private const val TAG = "Canvas2DContext"

        /**
         * Canvas string values for line caps, line joins and text alignment, kept in the order
         * listed.
         */
        val LINE_CAPS = arrayOf("butt", "round", "square")
        val LINE_JOINS = arrayOf("miter", "round", "bevel")
        val TEXT_ALIGNS = arrayOf("start", "end", "left", "center", "right")
    }

    data class Text(val text: String, val x: Float, val y: Float, val maxWidth: Float)
    data class To(val x: Float, val y: Float)
    data class QuadraticCurveTo(val cpx: Float, val cpy: Float, val x: Float, val y: Float)
    data class BezierCurveTo(
        val cp1x: Float, val cp1y: Float,
        val cp2x: Float, val cp2y: Float,
        val x: Float, val y: Float
    )

    data class ArcTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)
    /**
     * Bounding square of the circle, e.g. cx=50, cy=50, r=20 gives RectF(30, 30, 70, 70).
     */
    class Arc(cx: Float, cy: Float, r: Float, val startDegrees: Float, val sweepDegrees: Float) {
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
    }

    data class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    )

    /**
     * Converts x/y/width/height to left/top/right/bottom, e.g. (10, 20, 30, 40) becomes RectF(10,
     * 20, 40, 60).
     */
    class Rect(x: Float, y: Float, width: Float, height: Float) {
        val rect = RectF(x, y, x + width, y + height)
    }

    /**
     * Snapshot of transform parameters; both matrices are rebuilt from these values on every read.
     */
    class State(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {

        /**
         * Each getter resets and refills its own buffer, so every call returns the same Matrix
         * instance and a later call overwrites the matrix an earlier caller still holds.
         */
        private val matrixBuffer = Matrix()
        private val balanceMatrixBuffer = Matrix()

        /**
         * 按相反方向缩放、错切、平移的平衡矩阵
         * */
        val balanceMatrix: Matrix
            get() {
                // With scale 2, translate 10 and no skew, matrix maps x to 2x+10 and this maps it
                // back by 0.5x−5, since the translation is divided by the scale.
                val matrix = balanceMatrixBuffer
                matrix.reset()
                matrix.postScale(1.0f / scaleX, 1.0f / scaleY)
                matrix.postSkew(-skewX, -skewY)
                matrix.postTranslate(-translateX / scaleX, -translateY / scaleY)
                return matrix
            }

        val matrix: Matrix
            get() {
                // post* calls apply in order: scale first, then skew, then translate, so scale 2
                // with translate 10 sends x=3 to 16.
                val matrix = matrixBuffer
                matrix.reset()
                matrix.postScale(scaleX, scaleY)
                matrix.postSkew(skewX, skewY)
                matrix.postTranslate(translateX, translateY)
                return matrix
            }
    }

    data class ShadowLayer(val radius: Float, val dx: Float, val dy: Float, val shadowColor: Int)

    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    /**
     * Mutable so SizeChangeAction can fill one shared instance in onPrepare and read it in onDraw.
     */
    class SizeF(var width: Float, var height: Float) {
        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    /**
     * 绘制相关状态，仅在绘制过程中可访问
     */
    class OnDrawStates {
        /**
         * Set to true by onPreDraw and to false by onPostDraw, which bracket each pass of onDraw.
         */
        var isDrawing: Boolean = false
        private val saveCountStackReal = Stack<Int>()

        /**
         * Both get and set go through checkState, so touching this outside a draw pass throws
         * IllegalStateException.
         */
        var lastState: State? = null
            get() {
                checkState()
                return field
            }
            set(value) {
                checkState()
                field = value
            }

        val saveCountStack: Stack<Int>
            get() {
                checkState()
                return saveCountStackReal
            }

        private fun checkState() {
            if (!isDrawing) {
                throw IllegalStateException("All fields are only accessible during drawing. Set isDrawing field before use fields.")
            }
        }
    }

    /**
     * Moves the leading alpha byte of each 4-byte pixel to the end, e.g. [FF, 10, 20, 30] becomes
     * [10, 20, 30, FF]; a size that is not a multiple of 4 throws.
     */
    private fun argb2rgba(argb: ByteArray): ByteArray {
        if (argb.size % 4 != 0) {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }

        val rgba = ByteArray(argb.size)
        for (i in argb.indices step 4) {
            val a = argb[i]
            val r = argb[i + 1]
            val g = argb[i + 2]
            val b = argb[i + 3]

            rgba[i] = r
            rgba[i + 1] = g
            rgba[i + 2] = b
            rgba[i + 3] = a
        }

        return rgba
    }

    /**
     * Inverse of argb2rgba: the trailing alpha byte moves to the front, so rgba2argb(argb2rgba(b))
     * returns the same bytes as b.
     */
    private fun rgba2argb(rgba: ByteArray): ByteArray {
        if (rgba.size % 4 != 0) {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }

        val argb = ByteArray(rgba.size)
        for (i in rgba.indices step 4) {
            val r = rgba[i]
            val g = rgba[i + 1]
            val b = rgba[i + 2]
            val a = rgba[i + 3]

            argb[i] = a
            argb[i + 1] = r
            argb[i + 2] = g
            argb[i + 3] = b
        }

        return argb
    }

    /**
     * getPixels yields ARGB ints; ByteBuffer.allocate is big-endian by default, so each int is
     * written as A, R, G, B bytes before being reordered to RGBA. The result holds width × height
     * × 4 bytes.
     */
    fun bitmap2RgbaBytes(bitmap: Bitmap): ByteArray {
        val pixelCount = bitmap.height * bitmap.width
        val pixels = IntArray(pixelCount)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val buffer = ByteBuffer.allocate(pixelCount * 4)
        buffer.asIntBuffer().put(pixels)
        val dstBytesARGB = buffer.array()
        return argb2rgba(dstBytesARGB)
    }

    /**
     * Ratio of canvas pixels to logical units, reset to 1 in onPreDraw and set by the size step
     * during onDraw; the export and getImageData read the values left by the most recent draw.
     */
    var xScale: Float = 1.0f
        private set
    var yScale: Float = 1.0f
        private set

    internal val onDrawStates = OnDrawStates()

    /**
     * Path steps bind to clipPath instead of thePath while isClipping is true; the choice is made
     * when the step is created, not when it draws.
     */
    private val thePath = CanvasPath()
    internal val clipPath = CanvasPath()
    internal var isClipping: Boolean = false
    /**
     * -1 until set elsewhere; putImageData restores to it only when it is above the initSaveCount
     * of the current draw.
     */
    internal var clipSaveCount: Int = -1

    private val paintFactoryMap by lazy { PaintFactoryMapProvider(this).invoke() }
    private val pathFactoryMap by lazy { PathFactoryMap(this).invoke() }
    private val canvasFactoryMap by lazy { CanvasFactoryMap(this).invoke() }
    /**
     * Later maps override earlier ones on duplicate method names, so canvas factories win over
     * path factories, and path factories win over paint factories.
     */
    private val actionFactoryMap by lazy {
        hashMapOf<String, OnDrawActionFactory>().apply {
            putAll(paintFactoryMap)
            putAll(pathFactoryMap)
            putAll(canvasFactoryMap)
        }
    }

    /**
     * The most recent step named "setSize"; once set, it is put in front of every non-skipping
     * batch in place of a new SizeInit step.
     */
    private var workingSizeStep: DrawStep? = null

    private var lastPaint: MyPaint? = null
    /**
     * Always returns defaultPaint, so every step created through newStep(onDrawAction) shares one
     * paint object.
     */
    private fun lastPaint(): MyPaint = defaultPaint
    private val defaultPaint = MyPaint()

    /**
     * Wraps a lambda as a factory; when the lambda returns null, parse falls back to an
     * UnsupportedAction step.
     */
    internal fun factory(block: (method: String, data: JSONArray) -> DrawStep?): OnDrawActionFactory {
        return object : OnDrawActionFactory {
            override fun create(method: String, data: JSONArray): DrawStep? = block(method, data)
        }
    }

    internal fun newStep(onDrawAction: OnDrawAction): DrawStep {
        return newStep(lastPaint(), onDrawAction)
    }

    /**
     * Runs the action's onCreate immediately, so creation-time work such as building extras
     * happens while the JSON is parsed, before any prepare or draw.
     */
    private fun newStep(paint: MyPaint, onDrawAction: OnDrawAction): DrawStep {
        val ret = DrawStepWrapper(onDrawAction, paint)
        ret.onCreate()
        lastPaint = paint
        return ret
    }

    /**
     * Its block runs once, at creation time inside newStep, and never again on replay.
     */
    private fun onCreateOnly(block: (paint: MyPaint) -> Unit): DrawStep {
        return newStep(object : OnDrawActionAdapter() {
            override fun onCreate(paint: MyPaint) {
                block(paint)
            }
        })
    }

    /**
     * Its block runs on every replay of the step, including redraws from backupSteps.
     */
    internal fun onDrawOnly(block: (canvas: Canvas, paint: MyPaint) -> Unit): DrawStep {
        return newStep(object : OnDrawActionAdapter() {
            override fun onDraw(canvas: Canvas, paint: MyPaint) {
                block(canvas, paint)
            }
        })
    }

    /**
     * The prepare block runs once, when performDraw prepares the new steps; the draw block runs on
     * every replay.
     */
    private fun onPrepareAndDraw(
        prepare: (paint: MyPaint) -> Unit,
        draw: (canvas: Canvas, paint: MyPaint) -> Unit
    ): DrawStep {
        return newStep(object : OnDrawActionAdapter() {
            override fun onPrepare(paint: MyPaint) {
                prepare(paint)
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint) {
                draw(canvas, paint)
            }
        })
    }

    private fun onPrepareOnly(block: (paint: MyPaint) -> Unit): DrawStep {
        return newStep(object : OnDrawActionAdapter() {
            override fun onPrepare(paint: MyPaint) {
                block(paint)
            }
        })
    }

    /**
     * Resets the scale and the shared paint so each pass starts from the same state before any
     * step runs.
     */
    private fun onPreDraw() {
        xScale = 1.0f
        yScale = 1.0f
        defaultPaint.reset()
        onDrawStates.isDrawing = true
    }

    private fun onPostDraw() {
        onDrawStates.isDrawing = false
    }

    @Suppress("unused")
    fun onSizeChanged(width: Int, height: Int) {
    }

    /**
     * Save count taken at the start of onDraw; steps and the final restoreToCount use it as the
     * floor for canvas state.
     */
    private var initSaveCount = 0
    /**
     * allSteps holds the steps waiting for the next draw, cachedSteps the last merged list used by
     * skipping batches, and backupSteps the last list actually drawn.
     */
    private val allSteps = arrayListOf<DrawStep>()
    private val cachedSteps = arrayListOf<DrawStep>()
    private val backupSteps = arrayListOf<DrawStep>()
    internal val savedPaints = Stack<MyPaint>()

    /**
     * Linear search by step name; steps that were never named have an empty name.
     */
    internal fun hasAction(steps: List<DrawStep>, name: String): Boolean {
        for (d in steps) {
            if (d.name == name) return true
        }
        return false
    }

    /**
     * Calls from any other thread return without drawing, so nothing changes in the step lists.
     */
    fun onDraw(canvas: Canvas) {
        if (!MainThreadHandler.isMainThread()) {
            return
        }
        onPreDraw()
        initSaveCount = canvas.save()
        if (!allSteps.isNullOrEmpty()) {
            allSteps.forEach { it.onDraw(canvas) }
            // Drawn steps move to backupSteps and allSteps is emptied, so the next frame without a
            // new batch takes the else branch.
            backupSteps.clear()
            backupSteps.addAll(allSteps)
            allSteps.clear()
        } else if (!backupSteps.isNullOrEmpty()) {
            // 没有新的步骤时，重绘上一次绘制的步骤
            backupSteps.forEach { it.onDraw(canvas) }
        }
        // Undoes every save and scale the steps made, including the SizeInit scale, so nothing
        // leaks into the caller's canvas.
        canvas.restoreToCount(initSaveCount)
        onPostDraw()
    }

    fun getContext(): Context {
        return iCanvas.context
    }

    override fun getContextAttributes(): WeakReferenceHolder = WeakReferenceHolder()

    override fun getCanvasType(): ICanvasContext.Type = ICanvasContext.Type.TWO_D

    override fun initV8Runtime(v8: V8) {
    }

    override fun isContextLost(): Boolean = false

    /**
     * destWidth/destHeight 为 -1 时使用裁剪区域的尺寸
     */
    open fun canvasToTempFilePath(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (String) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // Only "jpg" selects JPEG; any other fileType, including "jpeg", is compressed as PNG
        // while still used as the file extension.
        val compressFormat = {
            if (fileType == "jpg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        }
        // Captured before onDraw below resets the scale to 1, so the crop uses the scale of the
        // previous draw.
        val xScale = this.xScale
        val cropX = (x * xScale).toInt()
        val yScale = this.yScale
        val cropY = (y * yScale).toInt()
        // Logical coordinates become pixels, e.g. xScale 2 with x=10 and width=50 gives cropX=20
        // and cropWidth=100.
        val cropWidth = (xScale * width).toInt()
        val cropHeight = (height * yScale).toInt()
        val outWidth = if (destWidth == -1) cropWidth else destWidth
        val outHeight = if (destHeight == -1) cropHeight else destHeight
        // Maps quality to 0..100, e.g. 0.85 gives 85, 1.5 gives 100, and -0.2 gives 0.
        val compressQuality = max(0, min((100 * quality).toInt(), 100))
        val bitmap = Bitmap.createBitmap(
            DimensionUtils.toPx(iCanvas.widthDp, getContext()),
            DimensionUtils.toPx(iCanvas.heightDp, getContext()),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.save()
        // If this runs before the view's own draw, the pending steps move into backupSteps here
        // and the view later redraws them from there; off the main thread onDraw returns at once
        // and the bitmap stays blank.
        onDraw(canvas)
        canvas.restore()
        // Crop, scale and file writing run off the caller's thread; the file is named by the
        // current time in milliseconds, and any exception is passed to onFail.
        async {
            val cropped = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight)
            val scaled = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true)
            val file = File(tempDir, "${System.currentTimeMillis()}.$fileType")
            FileOutputStream(file).use { scaled.compress(compressFormat(), compressQuality, it) }
            file.absolutePath
        }
            .onSuccess { onSuccess(it) }
            .onError { onFail(it) }
            .start()
    }

    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        val contentWidth = DimensionUtils.toPx(iCanvas.widthDp, getContext())
        val contentHeight = DimensionUtils.toPx(iCanvas.heightDp, getContext())
        // Clamps the region to the content size, e.g. content 1080 px, x=100, width=300 gives 300.
        val bmWidth = min(contentWidth - x, width)
        val bmHeight = min(contentHeight - y, height)
        val originalBm = iCanvas.getBitmap()
        // Shrinks the rendered bitmap back to logical units, e.g. 1080 px wide at xScale 3 becomes
        // 360.
        val bm = Bitmap.createScaledBitmap(
            originalBm,
            (originalBm.width / xScale).toInt(),
            (originalBm.height / yScale).toInt(),
            true
        )
        // Clamps again to the scaled bitmap: with the 360-wide example, x=100 and bmWidth 300 give
        // a crop 260 wide.
        val dstBm = Bitmap.createBitmap(bm, x, y, min(bm.width - x, bmWidth), min(bm.height - y, bmHeight))
        val bytes = bitmap2RgbaBytes(dstBm)

        // All three bitmaps are recycled after their bytes are copied, including the one returned
        // by iCanvas.getBitmap().
        originalBm.recycle()
        bm.recycle()
        dstBm.recycle()

        return ImageData(bytes, dstBm.width, dstBm.height)
    }

    fun putImageData(
        bytes: ByteArray,
        width: Int,
        height: Int,
        dx: Float,
        dy: Float,
        dirtyX: Int,
        dirtyY: Int,
        dirtyWidth: Int,
        dirtyHeight: Int
    ) {
        // The dirty rectangle is clipped to the image, e.g. width 100, dirtyX 80, dirtyWidth 50
        // gives a source span of 80..100.
        val src = android.graphics.Rect(
            dirtyX,
            dirtyY,
            min(dirtyX + dirtyWidth, width),
            min(dirtyY + dirtyHeight, height)
        )
        val dstWidth = src.width()
        val dstHeight = src.height()
        // Same size as src, shifted by dx/dy, so the dirty pixels land where they sit in the full
        // image placed at (dx, dy).
        val dst = RectF(dx + dirtyX, dy + dirtyY, dstWidth + (dx + dirtyX), dstHeight + (dy + dirtyY))
        val putImageDataStep = CreateExtraAction.builder {
            // Big-endian ints built from A, R, G, B bytes form the ARGB colour ints that setPixels
            // expects; bytes must hold at least width × height × 4 values for setPixels to fill
            // the bitmap.
            ByteBuffer.wrap(rgba2argb(bytes))
                .order(ByteOrder.BIG_ENDIAN)
                .asIntBuffer().let {
                    IntArray(bytes.size / 4).apply { it.get(this) }
                }.let {
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        .apply {
                            setPixels(it, 0, width, 0, 0, width, height)
                        }
                }
        }
            .onDraw { canvas, paint, bitmap ->
                // 绘制前恢复到 clipSaveCount 对应的画布状态
                if (clipSaveCount > initSaveCount) {
                    canvas.restoreToCount(clipSaveCount)
                }
                canvas.drawBitmap(bitmap, src, dst, paint.toImagePaint())
            }
            .onRecycle { bitmap ->
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
            .createStep(this)

        // Skipping mode appends this single step to the cached steps instead of starting a new
        // picture.
        performDraw(listOf(putImageDataStep), true)
    }

    /**
     * In skipping mode the new steps are appended to cachedSteps. Otherwise they replace the
     * picture, prefixed by a size step; an empty non-skipping batch just repeats cachedSteps.
     */
    private fun performDraw(
        steps: List<DrawStep>,
        skipping: Boolean
    ) {
        allSteps.clear()

        if (skipping) {
            allSteps.addAll(cachedSteps)
            allSteps.addAll(steps)
        } else {
            if (steps.isEmpty()) {
                allSteps.addAll(cachedSteps)
            } else {
                allSteps.addAll(steps)
                // Until a setSize step has been seen, a fresh SizeInit step is created for every
                // non-skipping batch.
                var sizeInitStep = workingSizeStep
                if (sizeInitStep == null) {
                    sizeInitStep = newStep(
                        object : SizeChangeAction() {
                            override fun onPrepare(paint: MyPaint, size: SizeF) {
                                val density = iCanvas.context.resources.displayMetrics.density
                                size.setSize(
                                    iCanvas.widthDp / density,
                                    iCanvas.heightDp / density
                                )
                            }

                            override fun onDraw(canvas: Canvas, paint: MyPaint, size: SizeF) {
                                // 根据 onPrepare 的 size 进行缩放
                                xScale = canvas.width / size.width
                                yScale = canvas.height / size.height
                                canvas.scale(xScale, yScale)
                            }
                        }
                    )
                    sizeInitStep.name = "SizeInit"
                    allSteps.add(0, sizeInitStep)
                    sizeInitStep.onPrepare() // SizeInit 不在 steps 中，不会在下方被 onPrepare，因此在此处单独 onPrepare
                } else {
                    allSteps.add(0, sizeInitStep)
                }
            }
        }

        // When nothing results, cachedSteps stay as they were and no render is requested.
        if (allSteps.isNotEmpty()) {
            cachedSteps.clear()
            cachedSteps.addAll(allSteps)
            // Only the new steps are prepared; cached steps from earlier batches were prepared
            // when they first arrived.
            steps.forEach {
                it.onPrepare()
                // The last setSize step in the batch becomes the size step for later non-skipping
                // batches.
                if ("setSize" == it.name) {
                    workingSizeStep = it
                }
            }
            invalidate()
        }
    }

    fun invalidate() {
        iCanvas.renderer()
    }

    /**
     * A step held in several lists is recycled once per list; CreateExtraAction tolerates this
     * because it clears its extra after the first call.
     */
    fun release() {
        val releaseSteps: (ArrayList<DrawStep>) -> Unit = { steps ->
            steps.forEach { it.onRecycle() }
            steps.clear()
        }
        listOf(
            backupSteps,
            cachedSteps,
            allSteps
        ).forEach { releaseSteps(it) }
        savedPaints.clear()
    }

    /**
     * Measures with the shared defaultPaint, so the result depends on the text settings it holds
     * at call time.
     */
    fun measureText(text: String): Float {
        return lastPaint().measureText(text)
    }

    /**
     * A parse failure throws before performDraw, so a bad batch leaves every step list untouched.
     */
    fun newDrawEvent(actions: JSONArray, skipping: Boolean) {
        val steps = actions.parse()
        performDraw(steps, skipping)
    }

    /**
     * A missing "method" or "data" key throws JSONException; an unknown method, or a factory
     * returning null, becomes an UnsupportedAction step that keeps its place in the list.
     */
    internal fun JSONArray.parse(): List<DrawStep> {
        val ret = arrayListOf<DrawStep>()
        (0 until length()).forEach { index ->
            val action = getJSONObject(index)
            val method = action.getString("method")
            val data = action.getJSONArray("data")
            val factory = actionFactoryMap[method]
            val step = factory?.create(method, data) ?: newStep(UnsupportedAction(method, data))
            ret.add(step)
        }
        return ret
    }

    /**
     * Logs an error at every lifecycle call, including each replay, and draws nothing.
     */
    class UnsupportedAction(
        private val method: String,
        private val data: JSONArray
    ) : OnDrawActionAdapter() {
        override fun onCreate(paint: MyPaint) {
            FLog.e(TAG, "onCreate - Not supported action(method=$method, data=$data)")
        }

        override fun onPrepare(paint: MyPaint) {
            FLog.e(TAG, "onPrepare - Not supported action(method=$method, data=$data)")
        }

        override fun onDraw(canvas: Canvas, paint: MyPaint) {
            FLog.e(TAG, "onDraw - Not supported action(method=$method, data=$data)")
        }

        override fun onRecycle() {
            FLog.e(TAG, "onRecycle - Not supported action(method=$method, data=$data)")
        }
    }

    /**
     * The extra pairs the target path, chosen by isClipping at creation, with the already computed
     * value s.
     */
    private fun <T> thePath(s: T, r: (canvas: Canvas, paint: MyPaint, path: CanvasPath, extra: T) -> Unit): DrawStep {
        return CreateExtraAction.builder<Pair<CanvasPath, T>> {
            (if (isClipping) clipPath else thePath) to s
        }
            .onDraw { canvas, paint, pair -> r(canvas, paint, pair.first, pair.second) }
            .createStep(this)
    }

    /**
     * Same as above, but s is called once, when the step is created, not on each draw.
     */
    private fun <T> thePath(s: () -> T, r: (canvas: Canvas, paint: MyPaint, path: CanvasPath, extra: T) -> Unit): DrawStep {
        return CreateExtraAction.builder<Pair<CanvasPath, T>> {
            (if (isClipping) clipPath else thePath) to s()
        }
            .onDraw { canvas, paint, pair -> r(canvas, paint, pair.first, pair.second) }
            .createStep(this)
    }

    /**
     * The path is chosen once, at creation, and the same path object is handed to every replay.
     */
    internal fun thePath(r: (canvas: Canvas, paint: MyPaint, path: CanvasPath) -> Unit): DrawStep {
        return CreateExtraAction.builder<CanvasPath> { if (isClipping) clipPath else thePath }
            .onDraw(r)
            .createStep(this)
    }

    /**
     * 在 onCreate 时创建附加数据 extra，之后的 prepare/draw/recycle 都会带上该数据
     */
    abstract class CreateExtraAction<T> : OnDrawAction {

        open fun onCreate(paint: MyPaint, extra: T) {
        }

        open fun onPrepare(paint: MyPaint, extra: T) {
        }

        open fun onDraw(canvas: Canvas, paint: MyPaint, extra: T) {
        }

        open fun onRecycle(extra: T) {
        }

        /**
         * Null before onCreate and after onRecycle; onPrepare and onDraw assert it with !!, so
         * calling them outside that window throws.
         */
        private var extra: T? = null

        final override fun onCreate(paint: MyPaint) {
            extra = onCreateExtra()
            onCreate(paint, extra!!)
        }

        final override fun onPrepare(paint: MyPaint) {
            onPrepare(paint, extra!!)
        }

        final override fun onDraw(canvas: Canvas, paint: MyPaint) {
            onDraw(canvas, paint, extra!!)
        }

        /**
         * Clears extra after the callback, so repeated recycling calls the callback only once.
         */
        final override fun onRecycle() {
            extra?.let { onRecycle(it) }
            extra = null
        }

        /**
         * onCreate、onPrepare 与 onRecycle 的 block 只执行一次，执行后即被释放
         * */
        class Builder<T : Any>(private var extraCreatorBlock: (() -> T)?) {
            /**
             * The built action clears these blocks after use, so a second action built from the
             * same Builder would find them null.
             */
            private var onCreateBlock: ((paint: MyPaint, extra: T) -> Unit)? = null
            private var onPrepareBlock: ((paint: MyPaint, extra: T) -> Unit)? = null
            private var onDrawBlock: ((canvas: Canvas, paint: MyPaint, extra: T) -> Unit)? =
                null
            private var onRecycleBlock: ((extra: T) -> Unit)? = null
            private var extra: T? = null

            fun onCreate(block: (paint: MyPaint, extra: T) -> Unit): Builder<T> {
                onCreateBlock = block
                return this
            }

            fun onPrepare(block: (paint: MyPaint, extra: T) -> Unit): Builder<T> {
                onPrepareBlock = block
                return this
            }

            fun onDraw(block: (canvas: Canvas, paint: MyPaint, extra: T) -> Unit): Builder<T> {
                onDrawBlock = block
                return this
            }

            fun onRecycle(block: (extra: T) -> Unit): Builder<T> {
                onRecycleBlock = block
                return this
            }

            /**
             * Goes through newStep, so the extra is created and onCreate runs before this returns.
             */
            fun createStep(context: Canvas2DContext): DrawStep {
                return context.newStep(build())
            }

            fun build(): CreateExtraAction<T> {
                return object : CreateExtraAction<T>() {
                    /**
                     * Runs the creator once and drops it; a second onCreate on the same action
                     * would fail on the !!.
                     */
                    override fun onCreateExtra(): T {
                        val extra = extraCreatorBlock!!.invoke()
                        extraCreatorBlock = null
                        return extra
                    }

                    override fun onCreate(paint: MyPaint, extra: T) {
                        onCreateBlock?.invoke(paint, extra)
                        onCreateBlock = null
                    }

                    /**
                     * Cleared after the first run, so only the first onPrepare has an effect.
                     */
                    override fun onPrepare(paint: MyPaint, extra: T) {
                        onPrepareBlock?.invoke(paint, extra)
                        onPrepareBlock = null
                    }

                    /**
                     * Not cleared here, so it runs on every replay until onRecycle.
                     */
                    override fun onDraw(canvas: Canvas, paint: MyPaint, extra: T) {
                        onDrawBlock?.invoke(canvas, paint, extra)
                    }

                    /**
                     * The draw block is dropped first, so a recycled step draws nothing even if it
                     * is replayed.
                     */
                    override fun onRecycle(extra: T) {
                        onDrawBlock = null
                        onRecycleBlock?.invoke(extra)
                        onRecycleBlock = null
                    }
                }
            }
        }

        abstract fun onCreateExtra(): T

        companion object {
            fun <T : Any> builder(extraCreatorBlock: () -> T): Builder<T> {
                return Builder(extraCreatorBlock)
            }
        }
    }

    /**
     * size 由 onPrepare 填充，供 onDraw 使用
     */
    abstract class SizeChangeAction : OnDrawAction {

        /**
         * onPrepare fills size, and onDraw reads it; before any onPrepare the size is 0 × 0.
         */
        abstract fun onPrepare(paint: MyPaint, size: SizeF)

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, size: SizeF)

        private var size = SizeF(0.0f, 0.0f)

        override fun onCreate(paint: MyPaint) {
        }

        final override fun onPrepare(paint: MyPaint) {
            onPrepare(paint, size)
        }

        final override fun onDraw(canvas: Canvas, paint: MyPaint) {
            onDraw(canvas, paint, size)
        }

        override fun onRecycle() {
        }
    }

    /**
     * Pairs an action with the paint it receives at each stage; performDraw and hasAction look
     * steps up by name.
     */
    class DrawStepWrapper(
        private val action: OnDrawAction,
        val paint: MyPaint
    ) : DrawStep {
        /**
         * Empty unless set; performDraw names the size step "SizeInit" and watches for "setSize".
         */
        override var name: String = ""

        override fun onCreate() {
            action.onCreate(paint)
        }

        override fun onPrepare() {
            action.onPrepare(paint)
        }

        override fun onDraw(canvas: Canvas) {
            action.onDraw(canvas, paint)
        }

        override fun onRecycle() {
            action.onRecycle()
        }
    }

}
