/*
 * A single-method source of a time value as a Long.
 */
package time

fun interface TimeSource {
    fun getTime(): Long
}
