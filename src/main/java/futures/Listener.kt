package futures

import listenable.ListenableResult

/** The next step of a chain: the result that follows from a value. */
fun interface Listener {
    fun apply(o: Any?): ListenableResult
}
