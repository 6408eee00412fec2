/*
 * Abstract callback handed a Method, an object and an argument array.
 */
package com.apptimize;

import java.lang.reflect.Method;

abstract class BaseMethodHook {
    public abstract void invoke(Method method, Object thiz, Object[] args);
}
