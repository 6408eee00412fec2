/*
 * Holds everything in plain in-memory collections: experiment values by key, a value map per
 * scope, the latest variant info per test, and a numbered event history. putValue makes every
 * stored entry an ExperimentValue, and recordAccess turns a stored TestMethodRef into an info
 * record plus listener calls.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The caller's values, scoped values, experiment records and event history, in memory. */
public class ExperimentStore {
    private final Map<String, ExperimentValue> values = new HashMap<>();
    /**
     * ScopeKey defines no equals or hashCode, so each instance is its own scope.
     */
    private final Map<ScopeKey, Map<String, Object>> scopes = new HashMap<>();
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
    private final Map<Long, Map<String, Object>> history = new LinkedHashMap<>();
    private final List<Apptimize.OnExperimentRunListener> listeners = new ArrayList<>();
    /**
     * One random id per store, fixed for its lifetime.
     */
    private final String userId = UUID.randomUUID().toString();
    private long nextEventId;

    ExperimentValue getValue(String key) {
        return this.values.get(key);
    }

    void putValue(String key, Object value) {
        // Raw objects are wrapped as non-default, so putValue("discount", 0.15) stores
        // ExperimentValue(0.15, false); an ExperimentValue subclass such as TestMethodRef keeps
        // its own flag.
        this.values.put(key, value instanceof ExperimentValue ? (ExperimentValue) value : new ExperimentValue(value, false));
    }

    void removeKey(String key) {
        this.values.remove(key);
    }

    void setDouble(String key, double value) {
        putValue(key, value);
    }

    void setCachedDouble(String key, double value) {
        putValue(key, value);
    }

    void recordAccess(String key) {
        ExperimentValue value = this.values.get(key);
        // Other kinds of value do nothing; a TestMethodRef replaces the test's info and calls each
        // listener in the order added.
        if (value instanceof TestMethodRef) {
            TestMethodRef ref = (TestMethodRef) value;
            this.testInfos.put(ref.getTestName(), new ApptimizeTestInfo(ref.getTestName(), ref.getMethodName()));
            for (Apptimize.OnExperimentRunListener listener : this.listeners) {
                listener.onExperimentRun(ref.getTestName(), ref.getMethodName());
            }
        }
    }

    void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.listeners.add(listener);
    }

    Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.testInfos;
    }

    void putScopedValue(ScopeKey scope, String name, Object value) {
        this.scopes.computeIfAbsent(scope, k -> new HashMap<>()).put(name, value);
    }

    void putScopedValues(ScopeKey scope, Map<String, Object> newValues) {
        this.scopes.computeIfAbsent(scope, k -> new HashMap<>()).putAll(newValues);
    }

    Map<String, Object> getScopedValues(ScopeKey scope) {
        // The live map, or null for a scope never written or since removed.
        return this.scopes.get(scope);
    }

    void removeScope(ScopeKey scope) {
        this.scopes.remove(scope);
    }

    void trackEvent(String eventName, EventCategory category, Map<String, Object> attributes) {
        // Name and category go into the caller's map itself, which is then stored; ids count up
        // from 0 and the linked map keeps insertion order.
        attributes.put("name", eventName);
        attributes.put("category", category);
        this.history.put(this.nextEventId++, attributes);
    }

    Map<Long, Map<String, Object>> getHistory() {
        return this.history;
    }

    String getUserId() {
        return this.userId;
    }
}
