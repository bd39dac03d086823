/*
 * Returns the Random held by a RandomThreadLocal created once per source, and throws if that value
 * is null.
 */
package app.util.random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {
    val threadLocal: RandomThreadLocal

    override fun random(): Random {
        val random: Random = threadLocal.get()!!
        return random
    }

    init {
        threadLocal = RandomThreadLocal(0)
    }
}
