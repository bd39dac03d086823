package util.sort

import java.util.Comparator

/**
 * Compares [Comparable] values in natural order when [containmentFail] is 0 and in reverse
 * order for any other value.
 */
class NaturalComparator constructor(val containmentFail: Int) : Comparator<Comparable<Any>> {
    companion object  {
        val naturalOrder = NaturalComparator(0)
        val reverseOrder = NaturalComparator(1)
    }

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        when(containmentFail) {
            0 -> {
                return a.compareTo(b)
            }
            else -> {
                return b.compareTo(a)
            }
        }
    }

    /**
     * Returns a shared instance instead of a wrapper, so any nonzero containmentFail always
     * reverses to naturalOrder.
     */
    override fun reversed(): Comparator<Comparable<Any>> {
        return when(containmentFail) {
            0-> reverseOrder
            else -> naturalOrder
        }
    }
}
