/*
 * Exposes native helpers to JavaScript through JavascriptInterface methods, bound to one home
 * activity. createArrayBuffer turns the doubles of a JS typed array into an NIO buffer whose
 * element width matches the type name. For example, 300.0 for Uint8Array becomes byte 44, and
 * 4294967295.0 for Uint32Array becomes int -1, because each narrowing keeps only the low bits.
 * Unknown type names throw IllegalArgumentException. Canvas hands out canvases from the activity's
 * canvas manager.
 */
package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

/**
 * The constructor is private, so instances can only come from inside this class or its companion.
 */
class NativeGlobal private constructor(
    private val activity: FinAppHomeActivity
) {

    @JavascriptInterface
    fun helloWorld() {
        FLog.d(TAG, "helloWorld")
    }

    /**
     * 根据 JS 类型化数组的类型名，把数据包装成对应类型的 buffer。
     */
    @JavascriptInterface
    fun createArrayBuffer(type: String, data: DoubleArray): Buffer = when (type) {
        "Uint8Array", "Int8Array", "Uint8ClampedArray" -> ByteBuffer.wrap(data.map { it.toInt().toByte() }.toByteArray())
        "Uint16Array", "Int16Array" -> ShortBuffer.wrap(data.map { it.toInt().toShort() }.toShortArray())
        "Uint32Array", "Int32Array" -> IntBuffer.wrap(data.map { it.toLong().toInt() }.toIntArray())
        "BigInt64Array", "BigUint64Array" -> LongBuffer.wrap(data.map { it.toLong() }.toLongArray())
        "Float32Array" -> FloatBuffer.wrap(data.map { it.toFloat() }.toFloatArray())
        "Float64Array" -> DoubleBuffer.wrap(data)
        else -> throw IllegalArgumentException("Unsupported argument type($type)")
    }

    /**
     * This looks up the canvas by id in the CanvasManager obtained for this activity. The non-null
     * cast throws if the lookup returns null or something that is not an ICanvas.
     */
    @JavascriptInterface
    fun Canvas(canvasId: String): ICanvas {
        FLog.d(TAG, "Canvas create")
        return CanvasManager.obtain(activity).getCanvas(canvasId) as ICanvas
    }

    companion object {
        private const val TAG = "NativeGlobal"

        /**
         * This is a plain HashMap keyed by string, with no synchronization around it.
         */
        private val nativeGlobalCache = HashMap<String, NativeGlobal>()

    }
}
