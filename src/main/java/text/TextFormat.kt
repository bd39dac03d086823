package text

object TextFormat {
    /** The text without its blank first and last lines and its common indent. */
    @JvmStatic
    fun normalize(text: String): String = text.trimIndent()
}
