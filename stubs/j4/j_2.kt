// Stand-in for the obfuscated outside j4.j_2 (not served), written from its callers.
package j4

object j_2 {
    /** The elements as a set, in their order. */
    fun <T> n(elements: Iterable<T>): Set<T> = elements.toSet()
}
