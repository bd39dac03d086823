package collection

import tuple.Pair2

object MapUtils {
    /** A map of the pairs, in their order. */
    @JvmStatic
    fun mapOf(vararg pairs: Pair2): Map<String, Any?> = pairs.toMap()
}
