/*
 * A callback given an integer of events and one untyped argument.
 */
package events

fun interface EventListener {
    fun onEvent(events: Int, args: Any?)
}
