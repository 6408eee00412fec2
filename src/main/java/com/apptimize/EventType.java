/*
 * Internal event kinds; VARIABLE_MISMATCH is the only one.
 */
package com.apptimize;

public enum EventType {
    VARIABLE_MISMATCH
}
