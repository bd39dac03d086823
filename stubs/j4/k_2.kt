// Stand-in for the obfuscated outside j4.k_2 (not served), written from its callers.
package j4

object k_2 {
    /** A set of the given elements, in their order. */
    fun <T> d(vararg elements: T): Set<T> = elements.toSet()
}
