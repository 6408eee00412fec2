/*
 * Builds one EventTracker over the given queue at construction, so everything it tracks lands in
 * that queue's buffer; each registry also gets its own SessionInfo.
 */
package com.apptimize;

/** The running session: its info and the tracker that feeds the caller's event queue. */
public class SessionRegistry {
    static int counter;
    private final SessionInfo sessionInfo = new SessionInfo();
    private final EventTracker eventTracker;

    public SessionRegistry(EventQueue eventQueue) {
        this.eventTracker = new EventTracker(eventQueue);
    }

    public SessionInfo getSessionInfo() {
        return this.sessionInfo;
    }

    EventTracker getEventTracker() {
        return this.eventTracker;
    }
}
