package widget

import android.graphics.Typeface

/** Told when a typeface has loaded, or null when it failed. */
fun interface TypefaceTarget {
    fun onTypefaceLoaded(typeface: Typeface?)
}
