package futures

import listenable.ListenableResult

/** Starts a chain of steps from a result. */
object ListenableFutureHolder {
    @JvmStatic
    fun from(result: ListenableResult): ListenableResult = result
}
