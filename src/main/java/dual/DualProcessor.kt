package dual

import android.graphics.SurfaceTexture
import android.os.Handler
import processor.DefaultProcessor
import java.util.concurrent.Executor

/** A processor with two camera inputs, primary and secondary, each in its own texture. */
class DualProcessor(glExecutor: Executor, glHandler: Handler) : DefaultProcessor(glExecutor, glHandler) {
    var primaryTexture: SurfaceTexture? = null
    var secondaryTexture: SurfaceTexture? = null
}
