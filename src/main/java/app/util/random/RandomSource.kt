package app.util.random

import java.util.Random

/** Gives the Random to draw from. */
abstract class RandomSource {
    abstract fun random(): Random
}

/** One Random per thread. */
class RandomThreadLocal(val kind: Int) : ThreadLocal<Random>() {
    override fun initialValue() = Random()
}
