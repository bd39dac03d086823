package appcompat

import view.ContentInfoCompat

/** Takes content given to a view; returns what it did not take, or null when it took everything. */
fun interface ContentReceiver {
    fun onReceiveContent(payload: ContentInfoCompat): ContentInfoCompat?
}
