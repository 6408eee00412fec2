/*
 * Events pass through two stages: the inner Buffer collects them, and flush() appends them to the
 * list that getEvents() returns live.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Events in the order they were flushed from its buffer. */
public class EventQueue {
    private final List<EventType> events = new ArrayList<>();
    private final Buffer buffer = new Buffer();

    Buffer getBuffer() {
        return this.buffer;
    }

    public List<EventType> getEvents() {
        return this.events;
    }

    /** Holds the pending events until flush() moves them into the queue. */
    final class Buffer {
        private final List<EventType> pending = new ArrayList<>();

        void add(EventType event) {
            this.pending.add(event);
        }

        /**
         * Appending and then clearing means a second flush with nothing new added leaves the list
         * unchanged.
         */
        void flush() {
            events.addAll(this.pending);
            this.pending.clear();
        }
    }
}
