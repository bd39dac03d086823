/*
 * A single-method predicate over a view that gives true on a match.
 */
package predicates

import android.view.View

fun interface ViewMatcher {
    fun matchesAnyClass(view: View): Boolean
}
