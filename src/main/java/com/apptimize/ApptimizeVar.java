/*
 * Describes a variable lookup by key, expected type and fallback; its fields are package-private
 * and read through VariableAccessor's static getters.
 */
package com.apptimize;

/** A typed variable: its name, type, default value and optional qualifier (null for none). */
public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String qualifier;

    public ApptimizeVar(String name, Class<T> type, T defaultValue, String qualifier) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.qualifier = qualifier;
    }
}
