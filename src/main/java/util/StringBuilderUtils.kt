package util

object StringBuilderUtils {
    /** The exception thrown for a call that [o] has no handler for. */
    @JvmStatic
    fun newException(o: Any?): RuntimeException = IllegalStateException("No handler for $o")
}
