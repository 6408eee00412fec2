/*
 * Drives ExperimentManager end to end and prints results rather than asserting them: two variants
 * of one experiment, a Double variable read as two types, a tracked event, a queue flush and a
 * laid-out view. The same eventQueue goes to the SessionRegistry and the manager, so what the
 * tracker buffers is what the flush moves into view.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** The library at work, as an app would use it: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static class Checkout implements ApptimizeTest {
        public void baseline() {
            System.out.println("ran: baseline");
        }

        public void greenButton() {
            System.out.println("ran: greenButton");
        }

        public void bigButton() {
            System.out.println("ran: bigButton");
        }
    }

    @Test
    public void run() {
        // Sends android.util.Log output, Logger's included, to standard output under Robolectric.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        EventQueue eventQueue = new EventQueue();
        EventQueue uploadQueue = new EventQueue();
        ExperimentManager manager = new ExperimentManager(new ExperimentStore(), new SettingsStore(),
                new SessionRegistry(eventQueue), app, "example-app-key", eventQueue, uploadQueue, new ApptimizeOptions());

        manager.addExperimentListener((test, variant) -> System.out.println("listener: " + test + " ran " + variant));
        for (String variant : new String[]{"greenButton", "bigButton"}) {
            // Each pass overwrites the "checkout" key, so each run reads the variant stored just
            // before it.
            manager.putValue("checkout", new TestMethodRef("checkout", variant, false, null));
            manager.runExperiment("checkout", new Checkout());
        }

        manager.putValue("discount", 0.15);
        System.out.println("discount: " + manager.getVariable(new ApptimizeVar<>("discount", Double.class, 0.0, null)));
        // Reads the Double under a String type, the mismatch path the tests check with a String
        // read as Integer.
        System.out.println("discount read as text: "
                + manager.getVariable(new ApptimizeVar<>("discount", String.class, "none", null)));

        manager.trackEvent("purchase", EventCategory.CUSTOM, Collections.singletonMap("amount", 20));
        System.out.println("history: " + manager.getHistory());
        System.out.println("events before flush: " + eventQueue.getEvents());
        // getEvents() is the live list, so the two prints differ only by what flushQueues moved
        // from the buffer.
        manager.flushQueues();
        System.out.println("events after flush: " + eventQueue.getEvents());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        ViewHelper helper = new ViewHelper(view);
        activity.setContentView(view);
        // Runs the main looper's pending work so layout and the global-layout callback happen
        // before the size is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("view laid out: " + helper.layoutTracker.getWidth() + "x" + helper.layoutTracker.getHeight());
    }
}
