/*
 * Two scroll callbacks: one fires at a limit, the other during progress.
 */
package scroll

interface ScrollFeedbackListener {
    fun onScrollLimit(visible: Int, total: Int, first: Int, direction: Boolean)

    fun onScrollProgress(visible: Int, total: Int, first: Int, direction: Int)
}
