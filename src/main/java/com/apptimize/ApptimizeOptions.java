package com.apptimize;

/** The caller's options, handed to ExperimentManager. */
public class ApptimizeOptions {
}
