package concurrent

/** Starts the work that completes [completer]; returns a tag naming that work. */
fun interface Resolver {
    fun resolve(completer: Completer): Any?
}
