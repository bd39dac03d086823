// Stands in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, an AAR): the owner's state, handed to its observers.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, ObserverState> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        ObserverState entry = new ObserverState(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, entry);
        sync(entry);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    /** Moves to the event's state; each observer gets the events on the way, in the order it was added. */
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        // Observers move in the order they were added even when the state falls; the library moves
        // down newest first and checks for the main thread, which this stub does not.
        for (ObserverState entry : new ArrayList<>(observers.values())) {
            if (observers.get(entry.key) == entry) sync(entry);
        }
    }

    private void sync(ObserverState entry) {
        while (entry.state.compareTo(state) < 0 && observers.get(entry.key) == entry) {
            Event event = Event.upFrom(entry.state);
            entry.state = event.getTargetState();
            entry.observer.onStateChanged(owner, event);
        }
        while (entry.state.compareTo(state) > 0 && observers.get(entry.key) == entry) {
            Event event = Event.downFrom(entry.state);
            entry.state = event.getTargetState();
            entry.observer.onStateChanged(owner, event);
        }
    }

    private static final class ObserverState {
        final LifecycleObserver key;
        final LifecycleEventObserver observer;
        State state;

        ObserverState(LifecycleObserver key, State state) {
            this.key = key;
            this.observer = Lifecycling.lifecycleEventObserver(key);
            this.state = state;
        }
    }
}
