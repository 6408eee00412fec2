/*
 * Builds an experiment from an anonymous class, which is not public, so its variantB is no public
 * class's method and the tests expect only baseline to run.
 */
package com.apptimize.outside;

import com.apptimize.ApptimizeTest;

import java.util.List;

/** A caller's experiment declared in a class of its own package that the library can't reach. */
public final class OutsideCaller {
    public static ApptimizeTest experiment(List<String> ran) {
        return new ApptimizeTest() {
            public void baseline() {
                ran.add("baseline");
            }

            public void variantB() {
                ran.add("variantB");
            }
        };
    }
}
