package com.apptimize;

/** The key of one scope of values; the caller keeps the instance. */
public class ScopeKey {
}
