package listenable

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/**
 * A result that completes once, with a value or a failure; listeners run on their executor when
 * it completes, or at once when it already has.
 */
open class ListenableResult {
    val future = CompletableFuture<Any?>()

    fun addListener(listener: Runnable, executor: Executor) {
        future.whenComplete { _, _ -> executor.execute(listener) }
    }

    /** The value; a failure is thrown as it was set. Blocks until complete. */
    fun get(): Any? = try {
        future.get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}
