/*
 * Stores the method name as the String value, so getType reports String and the inherited
 * qualifier and default flag apply; getMethodName casts it back.
 */
package com.apptimize;

/** The variant of an experiment: the name of the test's method to run. */
public class TestMethodRef extends StringExperimentValue {
    private final String testName;

    public TestMethodRef(String testName, String methodName, boolean isDefault, String qualifier) {
        super(methodName, isDefault, qualifier);
        this.testName = testName;
    }

    public String getTestName() {
        return this.testName;
    }

    public String getMethodName() {
        return (String) getValue();
    }
}
