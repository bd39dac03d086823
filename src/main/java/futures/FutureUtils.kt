package futures

import listenable.ListenableResult
import java.util.concurrent.Executor

object FutureUtils {
    /**
     * The result of [step] applied to [input]'s value, on [executor] once the input is complete.
     * A failure of the input or of the step fails the returned result.
     */
    @JvmStatic
    fun transformAsync(input: ListenableResult, step: Listener, executor: Executor): ListenableResult {
        val output = ListenableResult()
        input.addListener({
            try {
                val next = step.apply(input.get())
                next.future.whenComplete { value, error ->
                    if (error != null) output.future.completeExceptionally(error)
                    else output.future.complete(value)
                }
            } catch (t: Throwable) {
                output.future.completeExceptionally(t)
            }
        }, executor)
        return output
    }

    @JvmStatic
    fun immediateFuture(value: List<*>): ListenableResult =
        ListenableResult().apply { future.complete(value) }
}
