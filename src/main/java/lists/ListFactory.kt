/*
 * A single-method factory whose one call returns a list as Any.
 */
package lists

fun interface ListFactory {
    fun createList(): Any
}
