/*
 * Checks that the scanner screen returns a decoded code in two ways: from an image picked through
 * its gallery button, and from a luminance frame pushed straight into the preview listener. Each
 * test draws its code with ZXing's MultiFormatWriter and starts the screen through open(). It then
 * polls with waitFor until the activity is finishing or a toast appears, because the outcome does
 * not arrive within the click or frame call. The answer is read from the shadow's result code and
 * from the "result" and "scanType" extras of its result intent.
 */
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.Camera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The scanner screen: a code in the camera's frames or in a picked image comes back as result and scanType. */
@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its views, including the
     * gallery button and the barcode view, exist before any click or frame.
     */
    private fun open() = Robolectric.buildActivity(CaptureActivity::class.java, Intent(app, CaptureActivity::class.java)).setup().get()

    /**
     * Polls the condition every 20 ms for up to 10 seconds, and fails with "timed out" through
     * check's IllegalStateException when time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Runs whatever has been posted to the main looper between checks, so results
            // delivered on the main thread can finish the activity or show the toast.
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * In the returned matrix, m[x, y] is true where a dark module falls, at w by h pixels.
     */
    private fun matrix(text: String, format: BarcodeFormat, w: Int, h: Int): BitMatrix = MultiFormatWriter().encode(text, format, w, h)

    /** Picks an image through the screen's gallery button. */
    private fun pick(activity: CaptureActivity, image: File) {
        activity.findViewById<View>(R.id.selectImageIv).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    @Test
    fun decodesACodeInAPickedImage() {
        val m = matrix("hello gallery", BarcodeFormat.QR_CODE, 300, 300)
        val image = File(app.cacheDir, "qr.png")
        image.outputStream().use { out ->
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
                // Paints every true cell black and every false cell white, so the 300x300 PNG
                // holds the QR code at one pixel per matrix cell.
                for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
            }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        val activity = open()
        pick(activity, image)
        // Finishing is the sign that the picked image was decoded and a result was set.
        waitFor { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("hello gallery", result.getStringExtra("result"))
        assertEquals("QR_CODE", result.getStringExtra("scanType"))
    }

    @Test
    fun anImageWithoutACodeKeepsTheScannerOpen() {
        val image = File(app.cacheDir, "blank.png")
        image.outputStream().use {
            // A plain white 100x100 image holds no code to find.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val activity = open()
        pick(activity, image)
        // On a failed decode the screen only shows a toast, so the test waits for that toast
        // rather than for finishing.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.fin_applet_scan_image_failed), ShadowToast.getTextOfLatestToast())
        // The scanner stays open so the user can scan again.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun decodesACodeInACameraFrame() {
        val activity = open()
        val barcodeView = activity.findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView
        // Reads the private frameListener and camera fields of BarcodeView by reflection, so a
        // frame can be handed to the listener without a real camera.
        val listener = BarcodeView::class.java.getDeclaredField("frameListener").apply { isAccessible = true }
            .get(barcodeView) as Camera.PreviewFrameListener
        val camera = BarcodeView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(barcodeView) as Camera<*>
        // The matrix is 320 wide and 120 high, the same size as the frame below.
        val m = matrix("12345670", BarcodeFormat.EAN_8, 320, 120)
        // The luminance plane of a preview frame.
        val frame = ByteArray(320 * 120) { if (m[it % 320, it / 320]) 0 else 255.toByte() }
        // The width and height passed must match the array: 320 * 120 = 38400 bytes.
        listener.onPreviewFrame(camera, frame, 320, 120)
        waitFor { activity.isFinishing }
        assertEquals("12345670", shadowOf(activity).resultIntent.getStringExtra("result"))
        assertEquals("EAN_8", shadowOf(activity).resultIntent.getStringExtra("scanType"))
        assertTrue(shadowOf(activity).resultCode == Activity.RESULT_OK)
    }
}
