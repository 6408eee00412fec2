/*
 * Static marker the tests reset and then expect the method hook to set.
 */
package com.apptimize;

final class Flags {
    static boolean hookTriggered;
}
