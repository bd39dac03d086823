package messaging

/** Told of the reply to a key event sent out. */
fun interface ReplyListener {
    fun onKeyEventHandled(o: Any?)
}
