/*
 * Shared pool, sized at twice the available processors, that runs the tasks doAsync submits and
 * returns their Futures.
 */
package com.syvonix.lib.applet.modules.ext

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal object TaskExecutor {
    private val executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> = executor.submit(task)
}
