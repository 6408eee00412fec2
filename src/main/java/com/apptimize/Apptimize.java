/*
 * Declares the callback that reports which variant of a test ran.
 */
package com.apptimize;

public final class Apptimize {
    /** Told which variant of an experiment ran. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName);
    }
}
