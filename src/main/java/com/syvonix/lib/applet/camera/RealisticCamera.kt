/*
 * Runs one camera2 device on a single background thread and feeds its images to several consumers.
 * open() records the camera id, status and listener, then posts a close-and-reopen. Once the
 * device opens, a capture session is built with three outputs: the component's surface, a YUV
 * frame reader and a JPEG reader. A repeating preview request targets the surface and the frame
 * reader. Each frame is copied to NV21 and handed to the preview listeners, the barcode decoder
 * and the Bitmap frame callback. takePicture sends one still request to the JPEG reader, and the
 * result is written to a cache file.
 */
package com.syvonix.lib.applet.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.util.SparseIntArray
import com.syvonix.lib.applet.camera.util.CameraHelper.CameraIdPair
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The device camera (camera2): previews into the component's surface, reads frames for the
 * preview listeners, the scan decoder and the frame callback, and takes JPEG pictures.
 */
class RealisticCamera(
    private val context: Context,
    private val component: CameraComponent
) : Camera<String> {

    /**
     * This is the platform camera2 manager, not this package's CameraManager of the same name.
     */
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
    private val values = SparseIntArray()

    /**
     * The device, the session and both readers exist together once a session is configured, and
     * closeDevice clears all four.
     */
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var frameReader: ImageReader? = null
    private var jpegReader: ImageReader? = null
    private var statusListener: Camera.OnStatusListener? = null
    private val previewCallbacks = CopyOnWriteArrayList<Camera.PreviewFrameListener>()
    private var scanResultListener: Camera.ScanResultListener? = null
    private var frameCallback: Camera.Callback<Bitmap>? = null
    private var pictureCallback: Camera.Callback<File>? = null
    private val decoder by lazy { BarcodeDecoder() }
    private var cropRegion: Rect? = null
    /**
     * Each openDevice and each closeDevice increments this. An onOpened whose captured token no
     * longer matches belongs to an open that was superseded, so that device is closed at once.
     */
    private var openToken = 0

    /**
     * Written on the camera thread but read from any thread through isStarted and the other flags,
     * so the volatile makes those reads see the latest write.
     */
    @Volatile
    private var state = STATE_CLOSED

    override var status = Camera.CameraStatus()
        private set

    /**
     * Maps every camera id to its LENS_FACING value and takes the first back-facing and the first
     * front-facing id. If none is found, or the query throws, the result falls back to "0" and
     * "1".
     */
    override val positions: CameraIdPair<String> by lazy {
        val facings = try {
            manager.cameraIdList.associateWith { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) }
        } catch (e: Exception) {
            emptyMap()
        }
        fun find(facing: Int) = facings.entries.firstOrNull { it.value == facing }?.key
        CameraIdPair(find(CameraCharacteristics.LENS_FACING_BACK) ?: "0", find(CameraCharacteristics.LENS_FACING_FRONT) ?: "1")
    }

    override var cameraId: String = ""
        private set

    /**
     * There is no separate focus tracking here: the camera counts as focused exactly while the
     * preview is running.
     */
    override val isFocused: Boolean get() = state == STATE_STARTED
    override val isStarted: Boolean get() = state == STATE_STARTED
    override val isPaused: Boolean get() = state == STATE_PAUSED
    override val isClosed: Boolean get() = state == STATE_CLOSED

    /** Keeps an int (a camera, webview or page id) under a resource id. */
    fun storeInt(idRes: Int, value: Int) {
        values.put(idRes, value)
    }

    /** Opens the camera with the status and starts the preview; each status goes to the listener. */
    fun open(cameraId: String, status: Camera.CameraStatus, listener: Camera.OnStatusListener) {
        this.cameraId = cameraId
        this.status = status
        this.statusListener = listener
        // Closing first releases any previous device and bumps openToken, so a reopen with a new
        // cameraId never leaves the old device open.
        handler.post { closeDevice(); openDevice() }
    }

    @SuppressLint("MissingPermission")
    private fun openDevice() {
        // Example: open A takes token 1, then a reopen runs closeDevice (token 2) and open B
        // (token 3). A's late onOpened sees 1 ≠ 3 and closes its device.
        val token = ++openToken
        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    if (token != openToken) {
                        camera.close()
                        return
                    }
                    device = camera
                    createSession()
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // Only the current device tears down shared state, so a late callback from a
                    // replaced device leaves the new one alone.
                    if (device == camera) closeDevice()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (device == camera) closeDevice()
                }
            }, handler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createSession() {
        try {
            configureSession()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed session setup closes the device, which resets state to closed.
            closeDevice()
        }
    }

    private fun configureSession() {
        val camera = device ?: return
        val chars = manager.getCameraCharacteristics(cameraId)
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        // A missing max-zoom key counts as 1x.
        val maxDigitalZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1F
        // maxZoomScale is (maxZoom + 1) / 10, so a 4x digital zoom gives 39.
        status.setMaxZoom((maxDigitalZoom * 10).roundToInt() - 1)
        val frame = status.getFrameSizeFor(context)
        // The YUV size is the supported size nearest to the status frame size; see closest for the
        // matching.
        val frameSize = closest(map.getOutputSizes(ImageFormat.YUV_420_888), frame.width, frame.height)
        // The still size is the largest supported JPEG area. The frame size is used only when no
        // JPEG sizes exist.
        val jpegSize = map.getOutputSizes(ImageFormat.JPEG).maxByOrNull { it.width.toLong() * it.height }
            ?: frameSize
        // Two buffers plus acquireLatestImage mean that older pending frames are dropped rather
        // than queued.
        frameReader = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ reader -> reader.acquireLatestImage()?.let { onFrame(it) } }, handler)
        }
        jpegReader = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 1).apply {
            setOnImageAvailableListener({ reader -> reader.acquireLatestImage()?.let { onPicture(it) } }, handler)
        }
        // A request can only target surfaces the session was configured with. The preview uses the
        // first two surfaces and a still capture uses only the JPEG one.
        val surfaces = listOf(component.surface, frameReader!!.surface, jpegReader!!.surface)
        @Suppress("DEPRECATION")
        camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                session = s
                // The status listener hears about the session only after the preview has started.
                startPreview()
                notifyStatus()
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {
                s.close()
            }
        }, handler)
    }

    private fun startPreview() {
        val camera = device ?: return
        val s = session ?: return
        try {
            // The request is rebuilt from current settings each time. setRepeatingRequest replaces
            // the previous request, which is how flash and zoom changes take effect.
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(component.surface)
            builder.addTarget(frameReader!!.surface)
            applySettings(builder)
            s.setRepeatingRequest(builder.build(), null, handler)
            state = STATE_STARTED
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applySettings(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        // Flash for pictures is driven by the auto-exposure mode. "torch" keeps plain AE on and
        // lights the torch through FLASH_MODE instead.
        builder.set(CaptureRequest.CONTROL_AE_MODE, when (status.flashMode) {
            "auto" -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
            "on" -> CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
            else -> CaptureRequest.CONTROL_AE_MODE_ON
        })
        builder.set(CaptureRequest.FLASH_MODE,
            if (status.flashMode == "torch") CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        // The crop region set by zoomToLevel is the digital zoom. Without it the full sensor area
        // is used.
        cropRegion?.let { builder.set(CaptureRequest.SCALER_CROP_REGION, it) }
    }

    private fun notifyStatus() {
        // Reads the status reference now, so a later open() replacing status does not change what
        // this post delivers.
        val current = status
        MainThreadHandler.getHandler().post { statusListener?.onStatusChanged(current) }
    }

    /**
     * The session is closed before its device, then the readers. Bumping openToken makes any
     * pending onOpened from an earlier open discard its device.
     */
    private fun closeDevice() {
        session?.close()
        session = null
        device?.close()
        device = null
        frameReader?.close()
        frameReader = null
        jpegReader?.close()
        jpegReader = null
        state = STATE_CLOSED
        openToken++
    }

    override fun start() {
        handler.post {
            // With no device the camera is opened. With a session the preview restarts. If a
            // device is open but its session is still configuring, nothing happens because
            // onConfigured starts the preview.
            when {
                device == null -> openDevice()
                session != null -> startPreview()
            }
        }
    }

    override fun pause() {
        handler.post {
            if (state == STATE_STARTED) {
                try {
                    // Pausing stops only the repeating request and keeps the device and session,
                    // so resume just rebuilds the request.
                    session?.stopRepeating()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                state = STATE_PAUSED
            }
        }
    }

    override fun resume() {
        handler.post {
            if (state == STATE_PAUSED) startPreview()
        }
    }

    override fun stop() {
        handler.post { closeDevice() }
    }

    override fun setFlashMode(mode: String) {
        status.flashMode = mode
        handler.post { if (state == STATE_STARTED) startPreview() }
    }

    override fun zoomToLevel(level: Float): Float {
        // Example: active array 4000x3000 at scale 2 gives a 2000x1500 crop at left 1000, top 750,
        // that is Rect(1000, 750, 3000, 2250). If the array size is unavailable, the scale is
        // still returned but no crop is applied.
        val scale = status.setZoom(status.zoomToIndex(level))
        val active = try {
            manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        } catch (e: Exception) {
            null
        }
        if (active != null) {
            val w = (active.width() / scale).toInt()
            val h = (active.height() / scale).toInt()
            val left = (active.width() - w) / 2
            val top = (active.height() - h) / 2
            cropRegion = Rect(left, top, left + w, top + h)
            handler.post { if (state == STATE_STARTED) startPreview() }
        }
        return scale
    }

    override fun takePicture(callback: Camera.Callback<File>) {
        handler.post {
            val camera = device
            val s = session
            val reader = jpegReader
            if (camera == null || s == null || reader == null) {
                callback.onFailure(IllegalStateException("camera is not started"))
                return@post
            }
            try {
                // onPicture consumes this callback. A second takePicture before the first image
                // arrives replaces it.
                pictureCallback = callback
                val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                builder.addTarget(reader.surface)
                applySettings(builder)
                builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
                s.capture(builder.build(), null, handler)
            } catch (e: Exception) {
                pictureCallback = null
                callback.onFailure(e)
            }
        }
    }

    private fun jpegOrientation(): Int {
        val chars = manager.getCameraCharacteristics(cameraId)
        val sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        @Suppress("DEPRECATION")
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager)
            .defaultDisplay.rotation * 90
        val front = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        // Example: sensor 90 with the display at 90 gives 0 for a back camera, (90-90+360)%360,
        // and 180 for a front camera, (90+90)%360.
        return if (front) (sensor + rotation) % 360 else (sensor - rotation + 360) % 360
    }

    private fun onPicture(image: Image) {
        val callback = pictureCallback
        // The callback is cleared before writing, so each picture reaches at most one callback.
        pictureCallback = null
        try {
            // A JPEG image has a single plane holding the compressed bytes.
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            file.writeBytes(bytes)
            callback?.onSuccess(file)
        } catch (e: Exception) {
            callback?.onFailure(e)
        } finally {
            image.close()
        }
    }

    private fun onFrame(image: Image) {
        val scan = scanResultListener?.takeIf { status.isScanMode }
        val frame = frameCallback
        // With no consumer, the image is closed at once so the reader's two slots stay free.
        if (previewCallbacks.isEmpty() && scan == null && frame == null) {
            image.close()
            return
        }
        val width = image.width
        val height = image.height
        // The image is closed even if conversion throws. After this the NV21 array is an
        // independent copy.
        val nv21 = try { toNv21(image) } finally { image.close() }
        previewCallbacks.forEach { it.onPreviewFrame(this, nv21, width, height) }
        if (scan != null) {
            // Luminance only: each Y byte becomes a grey ARGB pixel.
            val pixels = IntArray(width * height) { 0xFF shl 24 or ((nv21[it].toInt() and 0xFF) * 0x010101) }
            // A frame with no decodable code produces no result and no call.
            decoder.decode(width, height, pixels)?.let { scan.onResult(it) }
        }
        if (frame != null) {
            val out = ByteArrayOutputStream()
            // The frame callback gets a Bitmap by re-encoding the NV21 data as JPEG at quality 90
            // and decoding it. If decoding fails, the callback is skipped.
            YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, out)
            val bytes = out.toByteArray()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { frame.onSuccess(it) }
        }
    }

    override fun addPreviewCallback(callback: Camera.PreviewFrameListener) {
        previewCallbacks.addIfAbsent(callback)
    }

    override fun removePreviewCallback(callback: Camera.PreviewFrameListener) {
        previewCallbacks.remove(callback)
    }

    override fun setScanResultListener(listener: Camera.ScanResultListener) {
        scanResultListener = listener
    }

    override fun setFrameCallback(callback: Camera.Callback<Bitmap>) {
        frameCallback = callback
    }

    override fun saveMetadata(file: File, metadata: JSONObject) {
        val exif = ExifInterface(file.absolutePath)
        // Every metadata key is written as an EXIF attribute, with its value converted to a string
        // by optString.
        metadata.keys().forEach { exif.setAttribute(it, metadata.optString(it)) }
        exif.saveAttributes()
    }

    override fun setFrameSize(size: String) {
        // configureSession reads the new size through status.getFrameSizeFor, so the session and
        // readers are rebuilt when a device is open.
        status.frameSize = size
        handler.post {
            if (device != null) {
                session?.close()
                session = null
                frameReader?.close()
                jpegReader?.close()
                createSession()
            }
        }
    }

    companion object {
        private const val STATE_CLOSED = 0
        private const val STATE_STARTED = 1
        private const val STATE_PAUSED = 2

        /** One camera thread for every camera of the process. */
        private val handler by lazy { Handler(HandlerThread("RealisticCamera").apply { start() }.looper) }

        /** The supported size nearest to width x height, in either orientation. */
        private fun closest(sizes: Array<Size>, width: Int, height: Int): Size {
            // Puts the longer side first, so a 720x1280 request is matched as 1280x720 by the
            // summed width and height distance. If sizes is empty, the request itself is returned.
            val w = maxOf(width, height)
            val h = minOf(width, height)
            return sizes.minByOrNull { abs(it.width - w) + abs(it.height - h) } ?: Size(w, h)
        }

        /** Copies a YUV_420_888 image into NV21 bytes (Y plane, then interleaved V and U). */
        private fun toNv21(image: Image): ByteArray {
            val width = image.width
            val height = image.height
            // The Y plane takes width*height bytes and the chroma takes half that. For example,
            // 640x480 needs 307200 + 153600 = 460800 bytes.
            val out = ByteArray(width * height * 3 / 2)
            val y = image.planes[0]
            var pos = 0
            for (row in 0 until height) {
                for (col in 0 until width) {
                    // Indexing through rowStride and pixelStride skips any row padding and
                    // interleaving in the plane buffers.
                    out[pos++] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
                }
            }
            val u = image.planes[1]
            val v = image.planes[2]
            // Chroma is subsampled 2x2, so there is one V and U pair per two rows and two columns,
            // written V first as NV21 requires.
            for (row in 0 until height / 2) {
                for (col in 0 until width / 2) {
                    out[pos++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                    out[pos++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
                }
            }
            return out
        }
    }
}
