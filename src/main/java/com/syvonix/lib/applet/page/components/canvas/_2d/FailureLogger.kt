/*
 * Handles a failure by printing its stack trace, then passing the same throwable to the onFail
 * callback.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class FailureLogger(private val onFail: (Throwable) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        onFail(throwable)
    }

}
