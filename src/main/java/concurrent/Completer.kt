package concurrent

import listenable.ListenableResult

/** Completes the result a [Resolver] was handed; the first completion wins. */
class Completer : ListenableResult() {
    fun set(value: Any?) = future.complete(value)

    fun setException(t: Throwable) = future.completeExceptionally(t)
}
