/*
 * The tests expect baseline() to run whenever no usable variant exists.
 */
package com.apptimize;

/**
 * An experiment's code: baseline() plus the implementing public class's own public no-argument
 * variant methods, run by name.
 */
public interface ApptimizeTest {
    void baseline();
}
