package callback

import camera.SurfaceRequest
import io.flutter.view.TextureRegistry.SurfaceProducer

/** The preview surface producer's callback for [request]. */
class SurfaceCallback(val kind: Int, val request: SurfaceRequest) : SurfaceProducer.Callback
