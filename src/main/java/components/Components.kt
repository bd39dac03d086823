package components

/** Gives the component registered for a type. */
interface Container {
    fun <T> get(type: Class<T>): T
}

/** Builds a holder from the components of a container. */
fun interface HolderFactory {
    fun createHolder(container: Container): Any
}
