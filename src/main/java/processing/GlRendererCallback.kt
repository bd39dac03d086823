package processing

import camera.SessionHolder
import concurrent.Completer

/** Initializes [holder]'s renderer for [input] on the GL thread, then completes [completer]. */
class GlRendererCallback(
    val holder: GlRendererHolder,
    val input: SessionHolder,
    val completer: Completer,
) : Runnable {
    override fun run() {
        try {
            holder.renderer.init()
            completer.set(null)
        } catch (e: RuntimeException) {
            completer.setException(e)
        }
    }
}
