/*
 * Pins ExperimentManager's behavior through its methods under Robolectric: variant dispatch and
 * fallback, variable reads and mismatch events, doubles, scopes, event history, listeners,
 * property parsing, the method hook and ViewHelper. Each test gets a fresh manager over a new
 * store, and eventQueue is both the SessionRegistry's queue and the manager's, so mismatches the
 * tracker buffers reach eventQueue only on flushQueues.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.apptimize.outside.OutsideCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    /**
     * JUnit makes a new instance per test method, so both queues start empty each time.
     */
    private final EventQueue eventQueue = new EventQueue();
    private final EventQueue uploadQueue = new EventQueue();
    private ExperimentManager manager;

    public static class Checkout implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();
        /**
         * A single shared instance lets a test use assertSame on the throwable runExperiment
         * returns.
         */
        static final IllegalStateException FAILURE = new IllegalStateException("variant failed");

        public void baseline() {
            ran.add("baseline");
        }

        public void variantB() {
            ran.add("variantB");
        }

        public void failing() {
            throw FAILURE;
        }

        public void erroring() {
            throw new AssertionError("variant error");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    @Before
    public void setUp() {
        manager = new ExperimentManager(new ExperimentStore(), new SettingsStore(), new SessionRegistry(eventQueue),
                RuntimeEnvironment.getApplication(), "app-key", eventQueue, uploadQueue, new ApptimizeOptions());
    }

    /**
     * Stores a non-default, unqualified TestMethodRef under the same name later passed to
     * runExperiment.
     */
    private void storeVariant(String testName, String methodName) {
        manager.putValue(testName, new TestMethodRef(testName, methodName, false, null));
    }

    private static Properties properties(String value) {
        Properties properties = new Properties();
        properties.setProperty("", value); // every key of the encoded strings is empty
        return properties;
    }

    @Test
    public void runExperimentRunsTheStoredVariant() {
        Checkout test = new Checkout();
        storeVariant("checkout", "variantB");
        // A variant that completes normally is expected to yield null.
        assertNull(manager.runExperiment("checkout", test));
        assertEquals(Arrays.asList("variantB"), test.ran);
    }

    @Test
    public void runNamedTestRunsTheNamedVariant() {
        Checkout test = new Checkout();
        assertNull(manager.runNamedTest(test, "checkout", "variantB"));
        assertEquals(Arrays.asList("variantB"), test.ran);
    }

    @Test
    public void variantsFallBackToBaselineOrReturnTheirFailure() {
        Checkout test = new Checkout();
        // Three fallbacks to baseline: nothing stored, a stored name with no such method, and a
        // method declaring a checked exception.
        manager.runExperiment("none stored", test);
        storeVariant("missing", "variantZ");
        manager.runExperiment("missing", test);
        storeVariant("checked", "checked");
        manager.runExperiment("checked", test);
        List<String> outside = new ArrayList<>();
        // The experiment's class is anonymous and so not public, so variantB is expected to be
        // passed over for baseline.
        manager.runNamedTest(OutsideCaller.experiment(outside), "outside", "variantB");
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), test.ran);
        assertEquals(Arrays.asList("baseline"), outside);

        storeVariant("failing", "failing");
        // A RuntimeException from the variant comes back as the return value; failing throws
        // before touching ran.
        assertSame(Checkout.FAILURE, manager.runExperiment("failing", test));
        storeVariant("erroring", "erroring");
        // An Error must propagate; fail() also throws AssertionError, but with a null message, so
        // the message check still catches a call that returned.
        try {
            manager.runExperiment("erroring", test);
            fail();
        } catch (AssertionError expected) {
            assertEquals("variant error", expected.getMessage());
        }
        // The three baseline runs; neither failing variant added an entry.
        assertEquals(3, test.ran.size());
    }

    @Test
    public void getVariableReadsTheStoredValue() {
        manager.putValue("color", "red");
        assertEquals("red", manager.getVariable(new ApptimizeVar<>("color", String.class, "blue", null)));
        // Nothing is stored under "shade", so the variable's default comes back.
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("shade", String.class, "blue", null)));
    }

    @Test
    public void getVariableGivesTheDefaultOnADefaultValueOrAQualifierMismatch() {
        manager.putValue("default", new StringExperimentValue("red", true, null));
        manager.putValue("plain", "red");
        manager.putValue("qualified", new StringExperimentValue("red", false, "q1"));
        // Only the last read returns "red": a value flagged default, an unqualified value read
        // with q1, and q1 read as q2 all give the default.
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("default", String.class, "blue", null)));
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("plain", String.class, "blue", "q1")));
        assertEquals("blue", manager.getVariable(new ApptimizeVar<>("qualified", String.class, "blue", "q2")));
        assertEquals("red", manager.getVariable(new ApptimizeVar<>("qualified", String.class, "blue", "q1")));
        // The four reads are expected to track exactly two mismatches, visible only after the
        // flush.
        manager.flushQueues();
        assertEquals(Arrays.asList(EventType.VARIABLE_MISMATCH, EventType.VARIABLE_MISMATCH), eventQueue.getEvents());
    }

    @Test
    public void flushQueuesMovesTrackedMismatchesIntoTheEventQueue() {
        manager.putValue("count", "three");
        // A String stored for an Integer variable gives the default 1 and buffers a mismatch.
        assertEquals(Integer.valueOf(1), manager.getVariable(new ApptimizeVar<>("count", Integer.class, 1, null)));
        assertTrue(eventQueue.getEvents().isEmpty());
        manager.flushQueues();
        // The second flush finds the buffer already cleared, so one event remains; uploadQueue
        // gets none.
        manager.flushQueues();
        assertEquals(Arrays.asList(EventType.VARIABLE_MISMATCH), eventQueue.getEvents());
        assertTrue(uploadQueue.getEvents().isEmpty());
    }

    @Test
    public void keepsDoublesAndRemovesKeys() {
        ApptimizeVar<Double> price = new ApptimizeVar<>("price", Double.class, 0.0, null);
        manager.setDouble("price", 2.5);
        assertEquals(2.5, manager.getVariable(price), 0);
        // Both setters write the same key, so the later 3.5 replaces 2.5.
        manager.setCachedDouble("price", 3.5);
        assertEquals(3.5, manager.getVariable(price), 0);
        manager.removeKey("price");
        // With the key gone the read falls back to the default 0.0.
        assertEquals(0.0, manager.getVariable(price), 0);
    }

    @Test
    public void keepsValuesPerScope() {
        ScopeKey scope = new ScopeKey();
        ScopeKey other = new ScopeKey();
        manager.putScopedValue(scope, "a", 1);
        manager.putScopedValues(scope, Collections.singletonMap("b", 2));
        manager.putScopedValue(other, "a", 3);
        // Both writes to scope share one map of two entries, while other keeps its own "a".
        assertEquals(2, manager.getScopedValues(scope).size());
        assertEquals(2, manager.getScopedValues(scope).get("b"));
        manager.removeScope(scope);
        // Removing a scope drops its whole map, so the read gives null.
        assertNull(manager.getScopedValues(scope));
        assertEquals(3, manager.getScopedValues(other).get("a"));
    }

    @Test
    public void trackEventKeepsEachEventInOrder() {
        manager.trackEvent("purchase", EventCategory.CUSTOM, Collections.singletonMap("amount", 5));
        manager.trackEvent("purchase", EventCategory.CUSTOM, Collections.emptyMap());
        // The history is a LinkedHashMap keyed by rising ids, so values() follow tracking order.
        List<Map<String, Object>> events = new ArrayList<>(manager.getHistory().values());
        assertEquals(2, manager.getHistory().size());
        assertEquals(5, events.get(0).get("amount"));
        assertEquals("purchase", events.get(1).get("name"));
        // Name and category are expected on every event, even one tracked with no attributes.
        assertEquals(EventCategory.CUSTOM, events.get(1).get("category"));
    }

    @Test
    public void recordsWhichVariantRanAndTellsListeners() {
        List<String> told = new ArrayList<>();
        manager.addExperimentListener((testName, variantName) -> told.add(testName + ":" + variantName));
        storeVariant("checkout", "variantB");
        manager.runExperiment("checkout", new Checkout());
        // One run is expected to notify the listener once and record variantB as checkout's
        // variant.
        assertEquals(Arrays.asList("checkout:variantB"), told);
        assertEquals("variantB", manager.getTestInfos().get("checkout").getVariantName());
        assertEquals(manager.getUserId(), manager.getUserId());
    }

    @Test
    public void readsConfigurationProperties() throws ConfigException {
        Properties properties = properties(" 42 ");
        ExperimentManager.validateProperties(properties);
        // Surrounding spaces are expected to be trimmed: " 42 " reads as 42L and as "42" from each
        // string getter.
        assertEquals(Long.valueOf(42), ExperimentManager.getAccountId(properties));
        assertEquals("42", ExperimentManager.getEnvironment(properties));
        assertEquals("42", ExperimentManager.getServerEnvironment(properties));
        assertEquals("42", ExperimentManager.getPropertyValue(properties));
        // A value other than "true" is expected to read as FALSE.
        assertEquals(Boolean.FALSE, ExperimentManager.getBooleanFlag(properties));
        assertTrue(ExperimentManager.isEnabled(properties("true")));
        assertNull(ExperimentManager.getEnvironment(new Properties()));
    }

    @Test
    public void refusesUnknownPropertiesAndBadAccountIds() {
        Properties unknown = new Properties();
        unknown.setProperty("unknown", "1");
        try {
            // Catching Exception lets assertTrue flag a wrong exception type, while fail()'s
            // AssertionError is an Error and escapes the catch.
            ExperimentManager.validateProperties(unknown);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConfigException);
        }
        try {
            ExperimentManager.getAccountId(properties("not a number"));
            fail();
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void methodHookMarksItsTrigger() {
        // The flag is static and outlives each test, so it is cleared first to show this call set
        // it.
        Flags.hookTriggered = false;
        new ExperimentMethodHook().invoke(null, null, null);
        assertTrue(Flags.hookTriggered);
    }

    @Test
    public void viewHelperTracksTheLaidOutSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        ViewHelper helper = new ViewHelper(view);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.layoutTracker.getWidth() > 0);
        assertEquals(view.getHeight(), helper.layoutTracker.getHeight());
    }
}
