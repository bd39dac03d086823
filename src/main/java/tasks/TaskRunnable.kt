// Stand-in for CameraX's session-configuration task (library internals that are not served):
// there is no camera session, so it completes at once.
package tasks

import camera2.ExecutorTarget
import concurrent.Completer

/**
 * Applies [target]'s session configuration. A plain stand-in for the camera: there is no session
 * to update, so it completes [completer] at once.
 */
class TaskRunnable(val kind: Int, val target: ExecutorTarget, val completer: Completer) : Runnable {
    override fun run() {
        completer.set(null)
    }
}
