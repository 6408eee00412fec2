/*
 * Static getters over ApptimizeVar's package-private fields; each reads the field directly, so a
 * null var throws NullPointerException.
 */
package com.apptimize;

final class VariableAccessor {
    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static Class<?> getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getQualifier(ApptimizeVar<?> var) {
        return var.qualifier;
    }
}
