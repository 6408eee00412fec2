/*
 * Puts tracked types in the queue's buffer, unseen in getEvents() until flushed.
 */
package com.apptimize;

final class EventTracker {
    private final EventQueue eventQueue;

    EventTracker(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    void track(EventType type) {
        this.eventQueue.getBuffer().add(type);
    }
}
