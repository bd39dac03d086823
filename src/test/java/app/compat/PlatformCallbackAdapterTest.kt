/*
 * Checks three PlatformCallbackAdapter roles with fakes: a SurfaceProducer that records sizes, a
 * TextView matched by its class, and lambda handlers that record what they receive as strings.
 */
package app.compat

import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.TextView
import camera.SurfaceRequest
import com.google.android.gms.tasks.Task
import io.flutter.view.TextureRegistry.SurfaceProducer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.SurfaceOptions
import vision.ClosableClient

/** The adapter's roles that run without an engine: preview surface, view matcher, task listeners. */
@RunWith(RobolectricTestRunner::class)
class PlatformCallbackAdapterTest {

    @Test
    fun previewRequestGetsTheProducersSurfaceAtItsSize() {
        val sizes = mutableListOf<Size>()
        val made = Surface(SurfaceTexture(0))
        val producer = object : SurfaceProducer {
            override fun setCallback(callback: SurfaceProducer.Callback) {}
            override fun setSize(width: Int, height: Int) { sizes += Size(width, height) }
            override fun getSurface(): Surface = made
        }
        val request = SurfaceRequest(Size(1280, 720))
        // The adapter is expected to set the producer to the request's 1280 by 720 size once and
        // to give the request the producer's surface.
        PlatformCallbackAdapter(SurfaceOptions(), producer).onSurfaceRequested(request)
        assertEquals(listOf(Size(1280, 720)), sizes)
        assertSame(made, request.surface)
    }

    @Test
    fun matchesAViewOfAnyListedClass() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // A TextView is a View, so the list with View matches and the list with only String does
        // not.
        assertTrue(PlatformCallbackAdapter(0, arrayOf<Class<*>>(String::class.java, View::class.java)).matchesAnyClass(view))
        assertFalse(PlatformCallbackAdapter(0, arrayOf<Class<*>>(String::class.java)).matchesAnyClass(view))
    }

    @Test
    fun taskListenersReachTheirHandlers() {
        val got = mutableListOf<Any?>()
        PlatformCallbackAdapter(4, { o: Any? -> got += "success:$o" }).onSuccess(1)
        // Both kinds pass the value straight to their lambda.
        PlatformCallbackAdapter(0, { o: Any? -> got += "result:$o" }).onSuccess(2)
        val onError = { message: String -> got += message }
        PlatformCallbackAdapter(0, onError).onFailure(IllegalStateException("no module"))
        // A failure with a message passes that message; a failure without one passes the
        // exception's class name instead.
        PlatformCallbackAdapter(0, onError).onFailure(IllegalStateException())
        // onComplete closes the client whatever the task's result.
        PlatformCallbackAdapter(0, ClosableClient { got += "closed" }).onComplete(object : Task<Any>() {})
        assertEquals(listOf("success:1", "result:2", "no module", "java.lang.IllegalStateException", "closed"), got)
    }
}
