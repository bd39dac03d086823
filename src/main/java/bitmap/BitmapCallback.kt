/*
 * Told of a loaded bitmap, which may be null, and where it came from.
 */
package bitmap

import android.graphics.Bitmap
import loading.LoadedFrom

fun interface BitmapCallback {
    fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: LoadedFrom)
}
