/*
 * Method hook that ignores the method, receiver and arguments and only sets Flags.hookTriggered to
 * true.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ExperimentMethodHook extends BaseMethodHook {
    @Override
    public void invoke(Method method, Object thiz, Object[] args) {
        Flags.hookTriggered = true;
    }
}
