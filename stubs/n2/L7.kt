// Stand-in for the obfuscated outside n2.L7 (not served), written from its callers.
package n2

import java.util.Locale

object L7 {
    /** The value rounded to one decimal, e.g. 2.04 gives 2.0. */
    fun b(value: Float): Float = String.format(Locale.US, "%.1f", value).toFloat()
}
