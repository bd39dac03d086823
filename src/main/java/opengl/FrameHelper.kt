/*
 * Both checks throw IllegalStateException with a fixed message when the state differs from the one
 * expected.
 */
package opengl

/** State checks for work on a GL renderer. */
object FrameHelper {
    @JvmStatic
    fun checkInitialized(initialized: Boolean, shouldBeInitialized: Boolean) {
        // For example, initialized false with true expected gives the "not initialized" message.
        check(initialized == shouldBeInitialized) {
            if (shouldBeInitialized) "OpenGlRenderer is not initialized" else "OpenGlRenderer is already initialized"
        }
    }

    @JvmStatic
    fun checkGlThread(glThread: Thread) {
        check(glThread === Thread.currentThread()) { "Method call must be called on the GL thread." }
    }
}
