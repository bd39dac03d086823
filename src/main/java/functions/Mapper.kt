/*
 * A single-method function from one nullable value to another.
 */
package functions

fun interface Mapper {
    fun map(o: Any?): Any?
}
