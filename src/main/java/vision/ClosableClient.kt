package vision

/** A client to close once its task has ended. */
fun interface ClosableClient {
    fun close()
}
