package futures

import camera.CameraCallback
import listenable.ListenableResult

/** Run once [result] is complete: hands its value or its failure to [callback]. */
class FutureCallbackRunnable(
    val kind: Int,
    val result: ListenableResult,
    val callback: CameraCallback,
) : Runnable {
    override fun run() {
        val value = try {
            result.get()
        } catch (t: Throwable) {
            callback.onFailure(t)
            return
        }
        callback.onSuccess(value)
    }
}
