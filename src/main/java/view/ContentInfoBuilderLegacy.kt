/*
 * Keeps each set value in a field, and build passes all four to the ContentInfoCompat constructor.
 */
package view

import android.content.ClipData
import android.net.Uri
import android.os.Bundle

/** Builds a [ContentInfoCompat] from [clip] and [source], set before [build]. */
open class ContentInfoBuilderLegacy : ContentInfoBuilder {
    /**
     * Must be assigned before build, or the lateinit read throws.
     */
    lateinit var clip: ClipData
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build() = ContentInfoCompat(clip, source, linkUri, extras)
}
