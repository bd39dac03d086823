package compat

import android.content.ClipData
import view.ContentInfoBuilderLegacy

/**
 * Content an input method commits ([content], an inputmethod.InputContentInfo), and the builder
 * of the content a view receives from a clip and its source.
 */
class InputContentHolder(clip: ClipData, source: Int) : ContentInfoBuilderLegacy() {
    var content: Any? = null

    init {
        this.clip = clip
        this.source = source
    }
}
