package errors

/** What runs when GL work can't be queued: nothing more to do. */
class GlRendererErrorHandler(val kind: Int) : Runnable {
    override fun run() {
    }
}
