/*
 * Optional link and extras are set first, and build then returns the result.
 */
package view

import android.net.Uri
import android.os.Bundle

/** Builds a [ContentInfoCompat]. */
interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): ContentInfoCompat
}
