/*
 * Small string helpers for building and quoting keys.
 */
package com.apptimize;

final class StringUtils {
    /**
     * Joins the non-null parts with no separator: buildKey("a", null, "b") gives "ab".
     */
    static String buildKey(String... parts) {
        StringBuilder key = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                key.append(part);
            }
        }
        return key.toString();
    }

    static String describe(String key) {
        return "\"" + key + "\"";
    }
}
