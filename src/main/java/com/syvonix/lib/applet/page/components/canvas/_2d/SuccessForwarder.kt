/*
 * Passes the produced file straight to the onSuccess callback and adds no other handling.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class SuccessForwarder(private val onSuccess: (File) -> Unit) : Function1<File, Unit> {
    override fun invoke(file: File) {
        onSuccess(file)
    }

}
