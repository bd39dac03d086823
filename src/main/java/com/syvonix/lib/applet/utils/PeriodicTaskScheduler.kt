package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object PeriodicTaskScheduler {

    private val executor = Executors.newSingleThreadScheduledExecutor()

    /**
     * Runs task on a background thread after initialDelay ms and then every period ms. The task
     * gets the run count, from 0, and a function that stops further runs.
     */
    fun schedule(task: (Long, () -> Unit) -> Unit, initialDelay: Long, period: Long) {
        val count = AtomicLong()
        val disposed = AtomicBoolean()
        val future = AtomicReference<ScheduledFuture<*>?>()
        val dispose = { disposed.set(true); future.get()?.cancel(false); Unit }
        future.set(executor.scheduleWithFixedDelay({
            try {
                task(count.getAndIncrement(), dispose)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }, initialDelay, period, TimeUnit.MILLISECONDS))
        if (disposed.get()) future.get()?.cancel(false)
    }
}
