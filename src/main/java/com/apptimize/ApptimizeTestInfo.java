/*
 * Immutable record of a test name and the variant that ran; ExperimentStore.recordAccess builds
 * one per access, replacing the previous record for that test.
 */
package com.apptimize;

/** An experiment that ran, and the variant that ran. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;

    ApptimizeTestInfo(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return this.testName;
    }

    public String getVariantName() {
        return this.variantName;
    }
}
