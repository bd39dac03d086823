package activity

import androidx.fragment.app.N_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Told of an owner's lifecycle events. */
fun interface HostCallback {
    fun onStateChanged(event: Lifecycle.Event)
}

/** Passes [owner]'s lifecycle events on to [callback]. */
class LifecycleDispatchObserver(val kind: Int, val callback: HostCallback?, val owner: N_2) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        callback?.onStateChanged(event)
    }
}
