/*
 * Runs work either on the main thread or on the shared TaskExecutor pool, where the task reaches
 * its receiver only through a WeakReferenceHolder.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val surfaceMap: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else MainHandler.instance.handler().post { f() }
}

fun <T> T.doAsync(
    surfaceMapError: ((Throwable) -> Unit)? = surfaceMap,
    task: WeakReferenceHolder<T>.() -> Unit
): Future<Unit> {
    val weakRef = WeakReferenceHolder(WeakReference(this))
    return TaskExecutor.submit {
        try {
            task.invoke(weakRef)
        } catch (t: Throwable) {
            // Caught errors never reach the returned Future, and passing null for surfaceMapError
            // drops them.
            surfaceMapError?.invoke(t)
        }
    }
}
