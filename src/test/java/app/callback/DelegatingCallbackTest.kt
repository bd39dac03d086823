/*
 * Runs DelegatingCallback's provider initialization and frame-mode paths under Robolectric with
 * direct executors, so each callback has finished before the assertions that follow it.
 */
package app.callback

import android.os.Handler
import android.os.Looper
import android.util.Size
import camera.FrameOptions
import camera.ProviderRequest
import camera.SurfaceRequest
import concurrent.Completer
import opengl.FrameMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import processor.DefaultProcessor
import provider.CameraProviderHolder
import java.util.concurrent.Executor

/** The camera provider's callbacks that run without a camera device. */
@RunWith(RobolectricTestRunner::class)
class DelegatingCallbackTest {

    @Test
    fun providerInitializationCompletesItsCompleter() {
        val request = ProviderRequest(Executor { it.run() }, RuntimeEnvironment.getApplication())
        val completer = Completer()
        // Kind 0, given a provider holder and a request, is expected to return the fixed tag and
        // complete with null at once.
        val tag = DelegatingCallback(0, CameraProviderHolder(), request).resolve(completer)
        assertEquals("ProcessCameraProvider-initializeCameraX", tag)
        assertTrue(completer.future.isDone)
        assertEquals(null, completer.get())
    }

    @Test
    fun hdrRequestSwitchesTheRendererToYuvOnlyWhenSupported() {
        val processor = DefaultProcessor(Executor { it.run() }, Handler(Looper.getMainLooper()))
        // init marks the renderer initialized and records this thread as its GL thread; the direct
        // executor keeps later work on the same thread.
        processor.renderer.init()
        val hdr = SurfaceRequest(Size(640, 480), SurfaceRequest.DynamicRange(true))
        // The request asks for HDR, yet options with false leave the format DEFAULT; only true
        // switches it to YUV.
        DelegatingCallback(0, processor, hdr).applyFrameMode(FrameOptions(false))
        assertEquals(FrameMode.DEFAULT, processor.renderer.inputFormat)
        DelegatingCallback(0, processor, hdr).applyFrameMode(FrameOptions(true))
        assertEquals(FrameMode.YUV, processor.renderer.inputFormat)
    }
}
