package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

abstract class Lifecycle {
    enum class State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        fun isAtLeast(state: State): Boolean = this >= state
    }

    abstract val currentState: State

    abstract fun addObserver(observer: LifecycleObserver)

    abstract fun removeObserver(observer: LifecycleObserver)
}

interface LifecycleObserver {
    fun onCreate()

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()
}

/**
 * Observer with empty callbacks, so subclasses override only the events they need.
 */
open class LifecycleObserverAdapter : LifecycleObserver {
    override fun onCreate() {}

    override fun onStart() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}
}

/**
 * Observers added later hear only the events after they were added. Observers may remove
 * themselves while an event is dispatched.
 */
class LifecycleRegistry : Lifecycle() {
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    @Volatile
    override var currentState: State = State.INITIALIZED
        private set

    override fun addObserver(observer: LifecycleObserver) {
        observers.addIfAbsent(observer)
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    internal fun dispatch(state: State, event: (LifecycleObserver) -> Unit) {
        currentState = state
        observers.forEach(event)
        if (state == State.DESTROYED) {
            observers.clear()
        }
    }
}
