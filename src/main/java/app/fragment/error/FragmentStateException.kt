/*
 * Base runtime exception that keeps the fragment it concerns together with the message.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

abstract class FragmentStateException(
    fragment: Fragment, message: String?
) : RuntimeException(message) {
    val fragment: Fragment

    init {
        this.fragment = fragment
    }
}
