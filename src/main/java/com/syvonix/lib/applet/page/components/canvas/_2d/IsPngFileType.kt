/*
 * The match is exact and case-sensitive, so "PNG" returns false.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class IsPngFileType(private val fileType: String) : Function0<Boolean> {
    override fun invoke(): Boolean = fileType == "png"
}
