package consumer

import android.view.Surface
import function.ResultConsumer

/** Told when the camera is done with [surface]: releases it. */
class SurfaceReleaser(val kind: Int, val surface: Surface) : ResultConsumer<Any?> {
    override fun accept(value: Any?) {
        surface.release()
    }
}
