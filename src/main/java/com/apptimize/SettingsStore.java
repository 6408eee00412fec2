package com.apptimize;

/** The caller's settings, handed to ExperimentManager. */
public class SettingsStore {
}
