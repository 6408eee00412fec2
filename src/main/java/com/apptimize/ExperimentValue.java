/*
 * Pairs a stored object with a flag marking it as a default value.
 */
package com.apptimize;

/** A stored value; its type is its value's class. */
public class ExperimentValue {
    private final Object value;
    private final boolean isDefault;

    public ExperimentValue(Object value, boolean isDefault) {
        this.value = value;
        this.isDefault = isDefault;
    }

    /**
     * Calls getClass on the value, so a null value throws NullPointerException.
     */
    public Class<?> getType() {
        return this.value.getClass();
    }

    public Object getValue() {
        return this.value;
    }

    public boolean isDefault() {
        return this.isDefault;
    }
}
