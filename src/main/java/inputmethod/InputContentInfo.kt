package inputmethod

import android.content.ClipDescription
import android.net.Uri

/** Rich content an input method commits, over the platform's InputContentInfo. */
class InputContentInfo(private val info: android.view.inputmethod.InputContentInfo) {
    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info

    fun getDescription(): ClipDescription = info.description

    fun contentUri(): Uri = info.contentUri

    fun linkUri(): Uri? = info.linkUri
}
