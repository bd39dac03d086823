// Stand-in for CameraX's SurfaceRequest (library internals that are not served): the surface given
// is kept, and the camera is never done with it.
package camera

import android.util.Size
import android.view.Surface
import function.ResultConsumer
import java.util.concurrent.Executor

/**
 * A camera's request for a surface of [resolution] to draw into; [info] is what is known of the
 * frames, handed to [infoListener] on [infoExecutor]. A plain stand-in for the camera: the surface
 * given is kept, and the camera is never done with it.
 */
class SurfaceRequest(
    val resolution: Size,
    val dynamicRange: DynamicRange = DynamicRange(false),
    val isPrimary: Boolean = true,
) {
    val lock = Any()
    var infoListener: ResultConsumer<FrameOptions>? = null
    var infoExecutor: Executor? = null
    var info: FrameOptions? = null
    var surface: Surface? = null

    fun provideSurface(surface: Surface, executor: Executor, listener: ResultConsumer<Any?>) {
        this.surface = surface
    }

    class DynamicRange(private val hdr: Boolean) {
        fun isHdr() = hdr
    }
}
