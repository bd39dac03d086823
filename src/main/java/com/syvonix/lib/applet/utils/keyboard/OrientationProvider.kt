/*
 * Keeps a duplicate-free list of AppletCallback observers and passes update() calls on to them
 * only when a value actually changes. Orientation starts from the activity's configuration and
 * state starts at -1, so the first update with any other state is dispatched as onUpdate.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import com.syvonix.lib.applet.modules.ext.dispatch
import com.syvonix.lib.applet.pageview.AppletCallback
import java.util.LinkedList

internal abstract class OrientationProvider(activity: Activity) : ListenerRegistry {

    private val observers = LinkedList<AppletCallback>()

    private var orientation: Int = activity.resources.configuration.orientation
    private var state = -1

    override fun size(): Int {
        return observers.size
    }

    override fun addListener(observer: AppletCallback) {
        if (observers.contains(observer))
            return
        observers.add(observer)
    }

    override fun removeListener(observer: AppletCallback) {
        if (!observers.contains(observer))
            return
        observers.remove(observer)
    }

    fun update(state: Int, orientation: Int, keyboardShown: Boolean) {
        if (orientation != this.orientation) {
            // Observers get the previous and the new orientation because the field is overwritten
            // only after dispatch. An orientation change with the same state triggers
            // onOrientationChanged alone.
            observers.dispatch { it.onOrientationChanged(this.orientation, orientation) }
            this.orientation = orientation
        }
        if (this.state != state) {
            observers.dispatch { it.onUpdate(state, orientation, keyboardShown) }
            this.state = state
        }
    }

    private companion object {

    }

}
