/*
 * Runs experiment variants and resolves experiment variables on top of an ExperimentStore, and
 * also validates and reads configuration Properties. runExperiment looks up a stored method
 * reference and hands it to invokeTest, which finds and calls a public no-argument variant method
 * by reflection, or falls back to the test's baseline. getVariable compares the stored value's
 * type and qualifier against the variable and returns the variable's own default when any check
 * fails. The static property helpers use fixed key sets and alias maps built at class load. Most
 * instance methods only pass through to the store. All message text and property names come from
 * the decoded string table.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentManager {
    /**
     * Property names that validateProperties accepts; any other name in the Properties makes
     * validation fail.
     */
    static final Set<String> allowedKeys;
    /**
     * Alias maps used by lookupMapped: a configured value must be one of the four keys, and the
     * matching entry is what gets returned.
     */
    static final Map<String, String> serverEnvironmentAliases;
    static final Map<String, String> environmentAliases;
    /**
     * Table built once at class load, with each element run through decode; code reads it by fixed
     * index, so inserting or reordering entries changes every message and property name that is
     * read.
     */
    private static final String[] encodedStrings = new String[]{decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
    private static final String LOG_TAG = ExperimentManager.class.getSimpleName();
    private final Context appContext;
    private final String appKey;
    private final EventQueue eventQueue;
    private final ApptimizeOptions options;
    private final SessionRegistry session;
    private final SettingsStore settings;
    private final ExperimentStore store;
    /**
     * Second queue, whose buffer flushQueues flushes after eventQueue's buffer.
     */
    private final EventQueue uploadQueue;

    static {
        // Each collection is filled while still mutable and then wrapped unmodifiable, so later
        // callers cannot change the accepted keys or aliases.
        Set<String> keys = new HashSet<>();
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        allowedKeys = Collections.unmodifiableSet(keys);
        Map<String, String> aliases = new HashMap<>();
        aliases.put(decode(toChars("")), decode(toChars("")));
        aliases.put(decode(toChars("")), decode(toChars("")));
        aliases.put(decode(toChars("")), decode(toChars("")));
        aliases.put(decode(toChars("")), decode(toChars("")));
        environmentAliases = Collections.unmodifiableMap(aliases);
        Map<String, String> serverEnvironments = new HashMap<>();
        serverEnvironments.put(decode(toChars("")), decode(toChars("")));
        serverEnvironments.put(decode(toChars("")), decode(toChars("")));
        serverEnvironments.put(decode(toChars("")), decode(toChars("")));
        serverEnvironments.put(decode(toChars("")), decode(toChars("")));
        serverEnvironmentAliases = Collections.unmodifiableMap(serverEnvironments);
    }

    /**
     * Stores each collaborator by reference without null checks; every later call on a null
     * argument fails with a NullPointerException at the point of use.
     */
    public ExperimentManager(ExperimentStore store, SettingsStore settings, SessionRegistry session, Context appContext, String appKey, EventQueue eventQueue, EventQueue uploadQueue, ApptimizeOptions options) {
        int flowCounter = SessionRegistry.counter;
        this.store = store;
        this.settings = settings;
        this.session = session;
        this.appContext = appContext;
        this.appKey = appKey;
        this.eventQueue = eventQueue;
        this.uploadQueue = uploadQueue;
        this.options = options;
        // a set session counter flips the logger flag
        if (flowCounter != 0) {
            Logger.flag = !Logger.flag;
        }
    }

    /**
     * Calls a variant method on the test and reports failures as a return value instead of
     * throwing. It returns null on success and on every fallback to baseline. If the variant
     * throws a RuntimeException, that exception is returned. If it throws anything else, that is
     * rethrown unchecked. A null methodRef uses a default method name from the table.
     */
    public static RuntimeException invokeTest(ApptimizeTest test, TestMethodRef methodRef, String testName, ExperimentStore store) {
        int flowCounter = SessionRegistry.counter;
        String methodName = encodedStrings[22];
        try {
            if (methodRef != null) {
                methodName = methodRef.getMethodName();
            }
            Method method;
            try {
                // getMethod matches only public methods, inherited ones included, with an empty
                // parameter list, so a variant that takes arguments or is not public counts as
                // missing.
                method = test.getClass().getMethod(methodName, new Class[0]);
            } catch (NoSuchMethodException e1) {
                method = null;
                String alternateName = null;
                String baselineActionName = methodName;
                // One alternate name is tried through a single substring replacement; in the
                // second branch the warning below reports the rewritten name instead of the
                // requested one.
                if (methodName.contains(encodedStrings[39])) {
                    alternateName = methodName.replace(encodedStrings[41], encodedStrings[34]);
                } else if (methodName.contains(encodedStrings[24])) {
                    alternateName = methodName.replace(encodedStrings[13], encodedStrings[23]);
                    baselineActionName = alternateName;
                }
                if (alternateName != null) {
                    try {
                        method = test.getClass().getMethod(alternateName, new Class[0]);
                        methodName = alternateName;
                    } catch (NoSuchMethodException e2) {
                        method = null;
                    }
                }
                // No method matched under either name, so baseline runs in its place. Resetting
                // methodName keeps the outer catch's message accurate if baseline itself throws.
                if (method == null) {
                    Logger.warn(LOG_TAG, encodedStrings[12] + baselineActionName + encodedStrings[38] + testName + encodedStrings[15]);
                    methodName = encodedStrings[32];
                    test.baseline();
                    return null;
                }
            }
            if (methodRef != null) {
                Logger.debug(LOG_TAG, encodedStrings[31] + testName + encodedStrings[25] + methodName + encodedStrings[28]);
            }
            // Any declared exception type that is not a RuntimeException subtype, such as
            // Exception, IOException or Error, makes this a baseline run, because the variant
            // could throw something this method does not return.
            for (Class<?> exceptionClass : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionClass)) {
                    Logger.warn(LOG_TAG, encodedStrings[19] + methodName + encodedStrings[30] + testName + encodedStrings[40]);
                    methodName = encodedStrings[20];
                    test.baseline();
                    return null;
                }
                if (flowCounter != 0) {
                    break;
                }
            }
            // An access is recorded only for a resolved method reference and only when a store is
            // present; the key joins a fixed prefix with the test name.
            if (!(methodRef == null || store == null)) {
                store.recordAccess(StringUtils.buildKey(encodedStrings[43], null, testName));
            }
            try {
                method.invoke(test, new Object[0]);
                return null;
            } catch (IllegalAccessException e3) {
                Logger.logException(LOG_TAG, encodedStrings[29] + methodName + encodedStrings[27] + testName + encodedStrings[26], e3);
                methodName = encodedStrings[37];
                test.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                // InvocationTargetException wraps whatever the variant threw. A runtime cause is
                // returned to the caller. Any other cause is rethrown through sneakyThrow, and
                // because it is not a RuntimeException it passes the outer catch.
                if (ex.getCause() instanceof RuntimeException) {
                    Logger.logException(LOG_TAG, encodedStrings[36] + methodName + encodedStrings[14] + testName + encodedStrings[35], ex);
                    return (RuntimeException) ex.getCause();
                }
                Logger.logException(LOG_TAG, encodedStrings[18] + methodName + encodedStrings[33] + testName + encodedStrings[21], ex);
                throw sneakyThrow(ex.getCause());
            }
        } catch (RuntimeException unexpectedException) {
            Logger.logException(LOG_TAG, encodedStrings[42] + methodName + encodedStrings[16] + testName + encodedStrings[17], unexpectedException);
            return unexpectedException;
        }
    }

    /**
     * Builds the method reference directly instead of reading it from the store; because it is
     * non-null, invokeTest still logs it and records the access.
     */
    public RuntimeException runNamedTest(ApptimizeTest atTestInstance, String testName, String actionName) {
        return invokeTest(atTestInstance, new TestMethodRef(testName, actionName, false, null), testName, this.store);
    }

    /**
     * Only a stored TestMethodRef selects a variant. A missing value or another value type leaves
     * methodRef null, so invokeTest falls back to the default method name. If the lookup itself
     * throws, baseline runs here and any RuntimeException it throws is returned.
     */
    public RuntimeException runExperiment(String name, ApptimizeTest atTestInstance) {
        TestMethodRef methodRef = null;
        try {
            ExperimentValue value = this.store.getValue(StringUtils.buildKey(encodedStrings[59], null, name));
            if (value == null) {
                Logger.info(LOG_TAG, encodedStrings[61] + name + encodedStrings[62]);
            }
            if (value instanceof TestMethodRef) {
                methodRef = (TestMethodRef) value;
            } else if (value != null || SessionRegistry.counter != 0) {
                Logger.debug(LOG_TAG, encodedStrings[60] + name + encodedStrings[57]);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, encodedStrings[58], e);
            try {
                atTestInstance.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                return baselineException;
            }
        }
        return invokeTest(atTestInstance, methodRef, name, this.store);
    }

    public ExperimentStore getStore() {
        return this.store;
    }

    public SettingsStore getSettings() {
        return this.settings;
    }

    public SessionInfo getSession() {
        return this.session.getSessionInfo();
    }

    public void removeKey(String key) {
        this.store.removeKey(key);
    }

    public void setCachedDouble(String key, double value) {
        this.store.setCachedDouble(key, value);
    }

    public void setDouble(String key, double value) {
        this.store.setDouble(key, value);
    }

    public void trackEvent(String eventName, EventCategory category, Map<String, Object> attributes) {
        // Copies the caller's map so the store keeps its own; a null map fails here with a
        // NullPointerException from the HashMap constructor.
        attributes = new HashMap<>(attributes);
        this.store.trackEvent(eventName, category, attributes);
    }

    /**
     * Returns the variable's default when nothing is stored, when the stored type differs, or when
     * the qualifier does not match. Each mismatch also tracks one VARIABLE_MISMATCH event. An
     * access is recorded only after all checks pass. The casts to T are unchecked, so a value of
     * the wrong class would only fail where the caller uses it.
     */
    public <T> T getVariable(ApptimizeVar<T> var) {
        int flowCounter = SessionRegistry.counter;
        Object typedVal = VariableAccessor.getDefaultValue(var);
        String key = VariableAccessor.getName(var);
        ExperimentValue val = this.store.getValue(key);
        if (val == null) {
            Logger.info(LOG_TAG, encodedStrings[6] + StringUtils.describe(key) + encodedStrings[3]);
            return (T) typedVal;
        }
        if (!val.getType().equals(VariableAccessor.getType(var))) {
            Logger.warn(LOG_TAG, encodedStrings[11] + StringUtils.describe(key) + encodedStrings[10] + val.getType() + encodedStrings[0]);
            this.session.getEventTracker().track(EventType.VARIABLE_MISMATCH);
            return (T) typedVal;
        }
        // A qualifier is checked only when the variable has one. The stored value must then be a
        // StringExperimentValue with an equal qualifier, and a null stored qualifier counts as a
        // mismatch.
        String qualifier = VariableAccessor.getQualifier(var);
        if (qualifier != null) {
            if (!(val instanceof StringExperimentValue)) {
                Logger.warn(LOG_TAG, encodedStrings[9] + StringUtils.describe(key) + encodedStrings[8]);
                this.session.getEventTracker().track(EventType.VARIABLE_MISMATCH);
                return (T) typedVal;
            }
            String actualQualifier = ((StringExperimentValue) val).getQualifier();
            if (!qualifier.equals(actualQualifier)) {
                Logger.warn(LOG_TAG, encodedStrings[5] + StringUtils.describe(key) + encodedStrings[7] + actualQualifier + encodedStrings[4]);
                this.session.getEventTracker().track(EventType.VARIABLE_MISMATCH);
                return (T) typedVal;
            }
        }
        Object outVal;
        this.store.recordAccess(key);
        // A stored value flagged as default yields the variable's own default, not the stored
        // payload, though the access was still recorded above.
        if (val.isDefault()) {
            outVal = typedVal;
            if (flowCounter != 0) {
                outVal = val.getValue();
            }
        } else {
            outVal = val.getValue();
        }
        Logger.debug(LOG_TAG, encodedStrings[2] + StringUtils.describe(key) + encodedStrings[1] + outVal);
        if (Logger.flag) {
            flowCounter++;
            SessionRegistry.counter = flowCounter;
        }
        return (T) outVal;
    }

    public void putValue(String key, Object value) {
        this.store.putValue(key, value);
    }

    public void putScopedValue(ScopeKey scope, String name, Object value) {
        this.store.putScopedValue(scope, name, value);
    }

    public void putScopedValues(ScopeKey scope, Map<String, Object> newValues) {
        this.store.putScopedValues(scope, newValues);
    }

    public void removeScope(ScopeKey scope) {
        this.store.removeScope(scope);
    }

    public Map<String, Object> getScopedValues(ScopeKey scope) {
        return this.store.getScopedValues(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.store.getHistory();
    }

    public String getUserId() {
        return this.store.getUserId();
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.store.addExperimentListener(listener);
    }

    /**
     * Each property must have a String value and a name in allowedKeys. Values are trimmed in
     * place, so the caller's Properties is changed; for example, an allowed property set to "  x "
     * becomes "x". A ConfigException escapes through sneakyThrow even though the method declares
     * no checked exception.
     */
    public static void validateProperties(Properties properties) {
        try {
            int flowCounter = SessionRegistry.counter;
            Enumeration<?> propNames = properties.propertyNames();
            while (propNames.hasMoreElements()) {
                String thisProp = (String) propNames.nextElement();
                String thisValue = properties.getProperty(thisProp);
                if (thisValue == null || !allowedKeys.contains(thisProp)) {
                    throw new ConfigException(encodedStrings[51] + thisProp);
                }
                properties.setProperty(thisProp, thisValue.trim());
                if (flowCounter != 0) {
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * When the property checked first is present, a raw property value is returned with no alias
     * mapping; otherwise the value goes through environmentAliases.
     */
    public static String getEnvironment(Properties props) {
        if (props.containsKey(encodedStrings[50])) {
            return props.getProperty(encodedStrings[49]);
        }
        return lookupMapped(props, encodedStrings[48], environmentAliases);
    }

    /**
     * Same lookup as getEnvironment, with different property names and the
     * serverEnvironmentAliases table.
     */
    public static String getServerEnvironment(Properties props) {
        if (props.containsKey(encodedStrings[53])) {
            return props.getProperty(encodedStrings[54]);
        }
        return lookupMapped(props, encodedStrings[52], serverEnvironmentAliases);
    }

    /**
     * Returns null when the key is absent and the mapped value when the configured value is an
     * alias key. Any other value, for example a mistyped environment name, raises a
     * ConfigException naming the key and value, rethrown unchecked through sneakyThrow.
     */
    private static String lookupMapped(Properties props, String keyName, Map<String, String> mapping) {
        try {
            if (!props.containsKey(keyName)) {
                return null;
            }
            String value = props.getProperty(keyName);
            if (mapping.containsKey(value)) {
                return mapping.get(value);
            }
            throw new ConfigException(encodedStrings[44] + keyName + encodedStrings[45] + value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when the property is absent. Long.parseLong accepts an optional sign and digits
     * only, so "42" gives 42 while "4.2" or " 42" raises a ConfigException, which unlike the other
     * helpers is declared.
     */
    public static Long getAccountId(Properties properties) throws ConfigException {
        String accountIdString = properties.getProperty(encodedStrings[46]);
        if (accountIdString != null) {
            try {
                return Long.parseLong(accountIdString);
            } catch (NumberFormatException e) {
                throw new ConfigException(encodedStrings[47]);
            }
        }
        return null;
    }

    /**
     * Three states: null when absent, true only for "true" in any letter case, and false for every
     * other present value.
     */
    public static Boolean getBooleanFlag(Properties properties) {
        String value = properties.getProperty(encodedStrings[56]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getPropertyValue(Properties properties) {
        return properties.getProperty(encodedStrings[55]);
    }

    /**
     * Absent means disabled; as with Boolean.valueOf, "TRUE" enables it while "yes" or "1" do not.
     */
    public static boolean isEnabled(Properties properties) {
        String enabledString = properties.getProperty(encodedStrings[63]);
        if (enabledString != null) {
            return Boolean.valueOf(enabledString);
        }
        return false;
    }

    public void flushQueues() {
        this.eventQueue.getBuffer().flush();
        this.uploadQueue.getBuffer().flush();
    }

    public Context getAppContext() {
        return this.appContext;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    // single-character input has its only char masked; empty input comes back empty
    private static char[] toChars(String s) {
        // Input of two or more characters passes through unchanged, so for those only decode
        // alters the characters.
        char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length == 0) {
            return chars;
        }
        chars[0] ^= 0x7c;
        return chars;
    }

    // XORs each char with a five-step repeating mask
    private static String decode(char[] chars) {
        // XOR reverses itself, so masking twice restores the input. The position selects the mask;
        // for example, index 6 gives 6 % 5 = 1 and mask 101. The array is changed in place, and
        // the result is interned so equal strings share one instance.
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown as-is while callers, with T
        // inferred as RuntimeException, need no throws clause; the method never returns, and its
        // return type lets callers write "throw sneakyThrow(x)" so the compiler treats that branch
        // as ending.
        throw (T) thrown;
    }
}
