package com.syvonix.lib.applet.utils

import android.os.AsyncTask as PlatformAsyncTask

/**
 * What a task's block sees of the task running it.
 */
interface AsyncContext

/**
 * Runs task on a background thread. onStart runs on the main thread before it, then onSuccess
 * with its result or onError with what it threw, then onFinally.
 */
class AsyncTask<T> internal constructor(
    private val task: AsyncContext.() -> T
) : PlatformAsyncTask<Unit, Unit, Unit>(), AsyncContext {

    private var start: (() -> Unit)? = null
    private var success: ((T) -> Unit)? = null
    private var error: ((Throwable) -> Unit)? = null
    private var finally: (() -> Unit)? = null
    private var result: Result<T>? = null

    fun onStart(block: () -> Unit) = apply { start = block }

    fun onSuccess(block: (T) -> Unit) = apply { success = block }

    fun onError(block: (Throwable) -> Unit) = apply { error = block }

    fun onFinally(block: () -> Unit) = apply { finally = block }

    fun start(): AsyncTask<T> = apply { executeOnExecutor(THREAD_POOL_EXECUTOR) }

    override fun onPreExecute() {
        start?.invoke()
    }

    override fun doInBackground(vararg params: Unit) {
        result = runCatching { task() }
    }

    override fun onPostExecute(unit: Unit) {
        result?.onSuccess { success?.invoke(it) }?.onFailure { error?.invoke(it) }
        finally?.invoke()
    }

    override fun onCancelled() {
        finally?.invoke()
    }
}

fun <T> async(task: AsyncContext.() -> T): AsyncTask<T> = AsyncTask(task)
