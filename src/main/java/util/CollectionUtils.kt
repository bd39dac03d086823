package util

/** Collection helpers. */
object CollectionUtils {

    /** A new ArrayList holding the list's elements. */
    @JvmStatic
    fun <T> toArrayList(list: List<T>): ArrayList<T> = ArrayList(list)
}
