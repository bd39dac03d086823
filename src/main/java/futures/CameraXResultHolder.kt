package futures

import listenable.ListenableResult

/** An already completed result: a failure when [error] is set, else empty. */
class CameraXResultHolder(val kind: Int, val error: Throwable?) : ListenableResult() {
    init {
        if (error != null) future.completeExceptionally(error) else future.complete(null)
    }

    companion object {
        @JvmField
        val EMPTY = CameraXResultHolder(0, null)
    }
}
