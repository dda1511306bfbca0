/*
 * Process-wide publish and subscribe built on java.util.Observable. postEvent marks the state as
 * changed and notifies every registered observer synchronously, on the caller's thread.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import java.util.Observable;
import java.util.Observer;

public class EventBus extends Observable {
    private static final EventBus sInstance = new EventBus();

    public static EventBus get() {
        return sInstance;
    }

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void unRegister(Observer observer) {
        deleteObserver(observer);
    }

    public void postEvent(EventMsg msg) {
        // Without setChanged, notifyObservers would notify no one.
        setChanged();
        notifyObservers(msg);
    }
}
