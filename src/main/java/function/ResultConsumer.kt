package function

/** Takes one value. */
fun interface ResultConsumer<T> {
    fun accept(value: T)
}
