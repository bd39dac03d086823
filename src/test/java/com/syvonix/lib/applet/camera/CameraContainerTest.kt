/*
 * Drives the page's camera APIs through the page web view's JS bridge. The tests register a back
 * camera in Robolectric's camera manager and grant or refuse the applet's camera scope. They then
 * check the camera views that appear under the page's camera container. insertCamera and showing a
 * hidden camera answer only once the new view's surface exists. So those tests send the call, fire
 * the surface-created callbacks by hand, and only then read the answer from the recorded scripts.
 * The last test feeds a rendered QR code through the decoder and the scan result handler into an
 * onCameraScanCode page event.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.camera.container.CameraContainer
import com.syvonix.lib.applet.camera.container.ScanResultHandler
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.testing.AppletRuntime
import com.syvonix.lib.applet.testing.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The page's insertCamera, updateCamera and removeCamera on the device camera; a refused camera scope; scanning. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraContainerTest.SurfaceViewWithSurface::class])
class CameraContainerTest {

    /** A surface view whose holder has a surface once created, as a device's has. */
    @Implements(SurfaceView::class)
    class SurfaceViewWithSurface : ShadowSurfaceView() {
        /**
         * One holder per shadowed view; it hands out a single surface, made on the first request
         * and reused after that.
         */
        private val holder = object : FakeSurfaceHolder() {
            private val made by lazy { Surface(SurfaceTexture(0)) }
            override fun getSurface(): Surface = made
        }

        @Implementation
        override fun getHolder(): SurfaceHolder = holder
    }

    @get:Rule
    val runtime = AppletRuntime()

    /**
     * Each call takes the next id above 100, so each answer script can be told apart by its own
     * id.
     */
    private var callbackId = 100

    /** The camera HAL's format of JPEG streams. */
    private val HAL_PIXEL_FORMAT_BLOB = 0x21

    /**
     * Throws until a page exists, so it is used only after launch.
     */
    private val pageCore get() = runtime.host.pageView!!.pageCore

    /** Calls a page API as the page's script would and answers its result. */
    private fun pageInvoke(event: String, params: String): JSONObject {
        val id = ++callbackId
        // The page view's web view carries the bridge the page's script would call.
        val page = AppletRuntime.findWebView(runtime.host.pageView!!)!!
        val bridge = shadowOf(page).getJavascriptInterface(AppletRuntime.JS_INTERFACE) as JSBridgeInterface
        bridge.invokeHandler(event, params, id)
        // The answer arrives as a script that calls the page callback with this id and the JSON
        // result.
        val prefix = "PageJSBridge.invokeCallbackHandler($id,"
        var answer: String? = null
        runtime.waitUntil {
            answer = RecordingWebView.scripts.firstOrNull { it.contains(prefix) }
            answer != null
        }
        // Cuts away the prefix and the last closing parenthesis, leaving the JSON result.
        return JSONObject(answer!!.substringAfter(prefix).substringBeforeLast(")"))
    }

    private fun setCameraScope(status: AppletScopeBean.Status) =
        AppletScopeManager(runtime.activity, runtime.host.appId).updateAppletScope(AppletScopeBean("scope.camera", status))

    private fun addBackCamera() {
        // Camera 0 faces back with a digital zoom of up to 4, a 640x480 YUV size and a 1280x960
        // JPEG size; insertCamera reports that 4 as maxZoom.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
            .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1280, 960))
            .build())
        // Fully qualified because this package's own CameraManager is the one used to read the
        // current camera.
        val manager = runtime.activity.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        shadowOf(manager).addCamera("0", chars)
    }

    /**
     * Walks depth first from the page's camera container and collects every CameraView at any
     * depth.
     */
    private fun cameraViews(): List<CameraView> {
        val found = ArrayList<CameraView>()
        fun walk(v: View) {
            if (v is CameraView) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(pageCore.cameraContainer)
        return found
    }

    /**
     * Places the camera 200x150 at the top left of webview 3; only hide varies between calls.
     */
    private fun insertParams(hide: Boolean = false) =
        """{"cameraId":1,"webviewId":3,"mode":"normal","devicePosition":"back","flash":"off","hide":$hide,""" +
            """"position":{"left":0,"top":0,"width":200,"height":150}}"""

    /** Sends a page API call; its answer is read with [answerOf]. */
    private fun pageSend(event: String, params: String): Int {
        val id = ++callbackId
        val page = AppletRuntime.findWebView(runtime.host.pageView!!)!!
        (shadowOf(page).getJavascriptInterface(AppletRuntime.JS_INTERFACE) as JSBridgeInterface).invokeHandler(event, params, id)
        // Lets the main looper handle the call but doesn't wait for its answer, which for
        // insertCamera needs the surface first.
        runtime.idle()
        return id
    }

    private fun answerOf(id: Int): JSONObject {
        val prefix = "PageJSBridge.invokeCallbackHandler($id,"
        // Waits for this id's answer script, then cuts the JSON out as pageInvoke does.
        runtime.waitUntil { RecordingWebView.scripts.any { it.contains(prefix) } }
        return JSONObject(RecordingWebView.scripts.first { it.contains(prefix) }.substringAfter(prefix).substringBeforeLast(")"))
    }

    /** The surface of the camera view that was just added is created, as the window would. */
    private fun createSurface() {
        // The view is added asynchronously; single() then fails if more than one camera view
        // exists.
        runtime.waitUntil { cameraViews().isNotEmpty() }
        val holder = cameraViews().single().holder as ShadowSurfaceView.FakeSurfaceHolder
        // Fires the callbacks the camera view registered, as the window does when a surface
        // appears, and the camera opens from there.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    @Test
    fun insertsUpdatesAndRemovesACamera() {
        runtime.launch()
        addBackCamera()
        // The test grants both the applet's camera scope and the Android permission; the
        // refused-scope test shows that the scope alone can fail the call.
        setCameraScope(AppletScopeBean.Status.ALLOW)
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.CAMERA)

        val insert = pageSend("insertCamera", insertParams())
        createSurface()
        val inserted = answerOf(insert)
        assertEquals("insertCamera:ok", inserted.getString("errMsg"))
        // 4.0 is the maximum digital zoom set in addBackCamera.
        assertEquals(4.0, inserted.getDouble("maxZoom"), 0.01)
        val camera = CameraManager[runtime.host].getCurrentCamera()!!
        // Zoom is set only after the camera reports started, since the device opens
        // asynchronously.
        runtime.waitUntil { camera.isStarted }
        assertEquals("setZoom:ok", pageInvoke("updateCamera", """{"cname":"setZoom","webviewId":3,"zoom":2}""").getString("errMsg"))

        // Hiding the camera takes its view away; showing it again opens a new one.
        pageSend("updateCamera", """{"cname":"updateCamera","webviewId":3,"hide":true}""")
        // pageSend has already idled, so the hidden camera's view is gone by now.
        assertTrue(cameraViews().isEmpty())
        val show = pageSend("updateCamera", """{"cname":"updateCamera","webviewId":3,"hide":false}""")
        // Showing again adds a new view, which needs its own surface before the answer arrives.
        createSurface()
        assertEquals("updateCamera:ok", answerOf(show).getString("errMsg"))

        assertEquals("removeCamera:ok", pageInvoke("removeCamera", """{"webviewId":3}""").getString("errMsg"))
        assertTrue(cameraViews().isEmpty())
        // No camera belongs to webview 9, so removal answers a bare fail.
        assertEquals("removeCamera:fail", pageInvoke("removeCamera", """{"webviewId":9}""").getString("errMsg"))
    }

    @Test
    fun anUpdateThatChangesNothingIsAnswered() {
        runtime.launch()
        addBackCamera()
        setCameraScope(AppletScopeBean.Status.ALLOW)
        shadowOf(runtime.activity.application).grantPermissions(Manifest.permission.CAMERA)

        val insert = pageSend("insertCamera", insertParams())
        createSurface()
        assertEquals("insertCamera:ok", answerOf(insert).getString("errMsg"))
        // Flash is already off, so the update changes nothing and still answers ok.
        val update = """{"cname":"updateCamera","webviewId":3,"flash":"off"}"""
        assertEquals("updateCamera:ok", pageInvoke("updateCamera", update).getString("errMsg"))
    }

    @Test
    fun insertCameraIsRefusedWithoutTheCameraScope() {
        runtime.launch()
        addBackCamera()
        setCameraScope(AppletScopeBean.Status.DISALLOW)
        // A refused call answers without any surface, so pageInvoke can wait for the answer
        // directly.
        val result = pageInvoke("insertCamera", insertParams())
        assertEquals("insertCamera:fail auth deny", result.getString("errMsg"))
        assertTrue(cameraViews().isEmpty())
    }

    @Test
    fun aScannedFrameReachesThePageAsOnCameraScanCode() {
        runtime.launch()
        // A 200x200 module matrix of the text "scan-me 42".
        val matrix = QRCodeWriter().encode("scan-me 42", BarcodeFormat.QR_CODE, 200, 200)
        // Row-major pixels: index i is column i % 200 and row i / 200; set modules are opaque
        // black and the rest are -1, opaque white.
        val pixels = IntArray(200 * 200) { if (matrix.get(it % 200, it / 200)) 0xFF000000.toInt() else -1 }
        val result = BarcodeDecoder().decode(200, 200, pixels)
        assertNotNull(result)
        // Passes the result to the page as a real scan would.
        ScanResultHandler(pageCore).onResult(result!!)
        runtime.idle()
        val event = RecordingWebView.scripts.firstOrNull { it.contains("onCameraScanCode") }
        // If the event is missing, the last five scripts are shown in the failure message.
        assertNotNull(RecordingWebView.scripts.takeLast(5).toString(), event)
        assertTrue(event!!.contains("scan-me 42"))
        assertTrue(event.contains("QR_CODE"))
        // An all-white frame holds no code, so the decoder answers null.
        assertNull(BarcodeDecoder().decode(200, 200, IntArray(200 * 200) { -1 }))
    }
}
