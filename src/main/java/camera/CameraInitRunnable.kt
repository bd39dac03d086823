// Stand-in for CameraX's camera initialization (library internals that are not served): a plain
// stand-in for the camera device; the attempt completes at once.
package camera

import android.content.Context
import concurrent.Completer
import java.util.concurrent.Executor

/**
 * Initializes the camera for [request]. A plain stand-in for the camera device: there is nothing
 * to open, so the attempt completes [completer] at once.
 */
class CameraInitRunnable(
    val request: ProviderRequest,
    val context: Context,
    val executor: Executor,
    val attempt: Int,
    val completer: Completer,
    val startTime: Long,
) : Runnable {
    override fun run() {
        completer.set(null)
    }
}
