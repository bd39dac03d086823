package processor

import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Log
import android.view.Surface
import opengl.GlRenderer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** Takes camera frames into a GL texture and hands them to its output surfaces, on one GL thread. */
open class DefaultProcessor(val glExecutor: Executor, val glHandler: Handler) : SurfaceTexture.OnFrameAvailableListener {
    val renderer = GlRenderer()
    var inputSurfaceCount = 0
    val outputSurfaces = HashMap<ProcessorOutput, Surface>()

    /** Runs [task] on the GL thread; when it can't be queued, runs [onFailure] instead. */
    fun executeSafely(task: Runnable, onFailure: Runnable) {
        try {
            glExecutor.execute(task)
        } catch (e: RejectedExecutionException) {
            Log.w("DefaultProcessor", "Unable to executor runnable", e)
            onFailure.run()
        }
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
    }
}
