package com.apptimize;

/** What is known of the running session. */
public class SessionInfo {
}
