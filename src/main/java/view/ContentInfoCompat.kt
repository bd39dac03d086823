package view

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import appcompat.ContentReceiver

/** Content given to a view: the clip, where it came from, and an optional link and extras. */
class ContentInfoCompat(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?) {
    companion object {
        /** Gives [payload] to [receiver]; returns what it did not take, or null. */
        @JvmStatic
        fun performReceiveContent(receiver: ContentReceiver, payload: ContentInfoCompat): ContentInfoCompat? =
            receiver.onReceiveContent(payload)
    }
}
