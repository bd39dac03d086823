/*
 * Checks that ThreadLocalRandomSource gives the same Random to repeated calls on one thread and a
 * different one to another thread.
 */
package app.util.random

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.Random

class ThreadLocalRandomSourceTest {

    @Test
    fun givesOneRandomPerThread() {
        val source = ThreadLocalRandomSource()
        var other: Random? = null
        // join() makes the other thread's write to other visible here before the asserts read it.
        Thread { other = source.random() }.apply { start(); join() }
        assertSame(source.random(), source.random())
        assertNotSame(source.random(), other)
    }
}
