/*
 * A single-method factory whose one call returns a collection as Any.
 */
package factory

fun interface CollectionFactory {
    fun createCollection(): Any
}
