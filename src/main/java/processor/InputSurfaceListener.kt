package processor

import android.graphics.SurfaceTexture
import android.view.Surface
import camera.SurfaceRequest
import function.ResultConsumer

/** Told when the camera is done with an input surface: releases it and its texture. */
class InputSurfaceListener(
    val processor: DefaultProcessor,
    val request: SurfaceRequest,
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
