package callback

import camera.FrameOptions
import camera.SurfaceRequest
import function.ResultConsumer
import opengl.FrameMode
import processor.DefaultProcessor

/** Told what is known of an input's frames: the renderer reads YUV for an HDR input that supports it. */
class InfoListener(
    val kind: Int,
    val processor: DefaultProcessor,
    val request: SurfaceRequest,
) : ResultConsumer<FrameOptions> {
    override fun accept(value: FrameOptions) {
        processor.renderer.inputFormat =
            if (request.dynamicRange.isHdr() && value.supportsYuv) FrameMode.YUV else FrameMode.DEFAULT
    }
}
