package dual

import android.graphics.SurfaceTexture
import android.view.Surface
import function.ResultConsumer

/** Told when the camera is done with one of the two input surfaces: releases it and its texture. */
class DualInputSurfaceListener(
    val processor: DualProcessor,
    val texture: SurfaceTexture,
    val surface: Surface,
) : ResultConsumer<Any?> {
    override fun accept(value: Any?) {
        texture.setOnFrameAvailableListener(null)
        texture.release()
        surface.release()
        processor.inputSurfaceCount--
    }
}
