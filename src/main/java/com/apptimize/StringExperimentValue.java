/*
 * A String stored value plus a qualifier, null meaning none, that the tests compare with a
 * variable's qualifier.
 */
package com.apptimize;

public class StringExperimentValue extends ExperimentValue {
    private final String qualifier;

    public StringExperimentValue(String value, boolean isDefault, String qualifier) {
        super(value, isDefault);
        this.qualifier = qualifier;
    }

    public String getQualifier() {
        return this.qualifier;
    }
}
