/*
 * A single serialized PublishRelay carries every event; post feeds it and subscribeFor filters it
 * by class.
 */
package com.cynovik.guide.util;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

/**
 * Process-wide event bus: every posted event reaches the subscribers of its class that are
 * subscribed at that moment, on the posting thread. Nothing is kept for later subscribers.
 */
public final class EventBus {
    private static final EventBus sInstance = new EventBus();

    /**
     * Serialized so that posts from several threads reach each subscriber one at a time.
     */
    private final Relay<Object> mRelay = PublishRelay.create().toSerialized();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return sInstance;
    }

    public void post(Object event) {
        mRelay.accept(event);
    }

    public <T> Observable<T> subscribeFor(Class<T> eventClass) {
        // ofType also matches subclasses, so subscribing for Object receives every event.
        return mRelay.ofType(eventClass);
    }
}
