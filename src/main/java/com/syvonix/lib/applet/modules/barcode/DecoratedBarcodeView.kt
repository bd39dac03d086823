/*
 * The scanner's view: a BarcodeView SurfaceView that drives a RealisticCamera, with a ScanLineView
 * drawn on top. BarcodeView opens the back camera only when it is both resumed and its surface
 * exists; whichever of the two comes last triggers the open. Pausing or losing the surface stops
 * the camera. decodeSingle registers a preview-frame listener that decodes each frame, drops
 * itself after the first hit, and posts the result to the main thread.
 */
package com.syvonix.lib.applet.modules.barcode

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.syvonix.lib.applet.camera.Camera
import com.syvonix.lib.applet.camera.CameraComponent
import com.syvonix.lib.applet.camera.RealisticCamera
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.Size2

/**
 * The scanner view: the back camera's preview with a moving scan line over it. Volume up turns
 * the torch on and volume down turns it off.
 */
class DecoratedBarcodeView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val decoderFactory = DecoderFactory()

    val barcodeView = BarcodeView(context, decoderFactory)

    init {
        // The preview is added first so the scan line draws over it.
        addView(barcodeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(ScanLineView(context), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun setTorchOn() = barcodeView.setTorch(true)

    fun setTorchOff() = barcodeView.setTorch(false)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> {
            setTorchOn()
            true
        }
        KeyEvent.KEYCODE_VOLUME_DOWN -> {
            setTorchOff()
            true
        }
        // Camera and focus keys are consumed without any action.
        KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_FOCUS -> true
        else -> super.onKeyDown(keyCode, event)
    }

    /** Sweeps the scan line down the middle three fifths of the view, fading at both ends. */
    private class ScanLineView(context: Context) : View(context) {

        private val lineHeight = DisplayUtils.dp2px(context, 12)
        private val renderer = ScanLineRenderer(DisplayUtils.dp2px(context, 4).toFloat())

        init {
            // Blur mask filters draw only in software.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        override fun onDraw(canvas: Canvas) {
            // progress runs from 0 to 1 every 2500 ms; for example, an uptime of 3750 ms gives
            // 1250 / 2500 = 0.5.
            val progress = SystemClock.uptimeMillis() % PERIOD / PERIOD.toFloat()
            renderer.setSize(width, lineHeight)
            // The line moves from 20% to 80% of the height; at progress 0.5 it sits at half the
            // height.
            renderer.setOffsetY((height * (0.2F + 0.6F * progress)).toInt())
            // Opacity ramps up during the first fifth and down during the last fifth; for example,
            // progress 0.1 gives 0.5, about 127, and it is fully opaque from 0.2 to 0.8.
            renderer.setAlpha((255 * minOf(1F, minOf(progress, 1F - progress) * 5)).toInt())
            renderer.draw(canvas)
            // The view schedules its own next frame, so the animation never stops while it is
            // attached.
            postInvalidateOnAnimation()
        }

        companion object {
            private const val PERIOD = 2500L
        }
    }
}

/** The camera preview of the scanner; decodes preview frames once decodeSingle is called. */
@SuppressLint("ViewConstructor")
class BarcodeView(context: Context, decoderFactory: DecoderFactory) : SurfaceView(context), CameraComponent {

    private val camera = RealisticCamera(context, this)
    /**
     * Only the factory's default hints apply; no extra hints are passed.
     */
    private val decoder = decoderFactory.createDecoder(emptyMap())
    private var resumed = false
    private var surfaceReady = false
    private var baseZoom = 1F

    /**
     * Set by decodeSingle and read and cleared by the frame listener, whose thread is chosen by
     * the camera.
     */
    @Volatile
    private var decodeCallback: ((Result) -> Unit)? = null

    override val surface: Surface
        get() = holder.surface

    override val size: Size2
        get() = Size2(width, height)

    private val frameListener = object : Camera.PreviewFrameListener {
        override fun onPreviewFrame(camera: Camera<*>, data: ByteArray, width: Int, height: Int) {
            // Frames that arrive while no decode is pending are ignored.
            val callback = decodeCallback ?: return
            val result = decoder.decode(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))
                ?: return
            // The callback is cleared before posting so that later queued frames cannot report a
            // second result.
            decodeCallback = null
            camera.removePreviewCallback(this)
            MainThreadHandler.getHandler().post { callback(result) }
        }
    }

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                // Surface creation opens the camera only if resume has already been called.
                if (resumed) open()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
                // The camera stops with the surface; a new surface reopens it while resumed is
                // still true.
                camera.stop()
            }
        })
    }

    private fun open() {
        // The flash starts off; frameSize is passed to the camera as the string "large".
        val status = Camera.CameraStatus(flashMode = "off", frameSize = "large")
        camera.open(camera.positions.back, status, object : Camera.OnStatusListener {
            override fun onStatusChanged(status: Camera.CameraStatus) {
            }
        })
    }

    fun resume() {
        resumed = true
        // Resume opens the camera only if the surface already exists; otherwise surfaceCreated
        // opens it.
        if (surfaceReady) open()
    }

    fun pause() {
        resumed = false
        camera.stop()
    }

    fun setTorch(on: Boolean) = camera.setFlashMode(if (on) "torch" else "off")

    /** Zooms by factor from the zoom the gesture began with. */
    fun zoom(factor: Double, begin: Boolean) {
        // The zoom at the start of the gesture is kept, so factor is relative to it; for example,
        // starting at 1.5 with factor 2 zooms to 3.
        if (begin) baseZoom = camera.status.zoomScale
        camera.zoomToLevel((baseZoom * factor).toFloat())
    }

    /** Toggles between no zoom and 2x. */
    fun doubleTapZoom() {
        // Any zoom above 1 returns to 1; otherwise the zoom goes to 2.
        camera.zoomToLevel(if (camera.status.zoomScale > 1F) 1F else 2F)
    }

    /** Decodes frames until one holds a code; the callback gets it on the main thread. */
    fun decodeSingle(callback: (Result) -> Unit) {
        decodeCallback = callback
        // The callback is set before the listener is added, so the first delivered frame already
        // sees it.
        camera.addPreviewCallback(frameListener)
    }
}
