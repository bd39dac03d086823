package keyevent

/** Told whether a key event was handled. */
fun interface KeyEventHandler {
    fun onHandled(handled: Boolean)
}
