/*
 * Category tag stored with each tracked event; CUSTOM is the only one.
 */
package com.apptimize;

public enum EventCategory {
    CUSTOM
}
