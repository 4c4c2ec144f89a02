/*
 * Keeps the Runnable it was built with, readable within the package.
 */
package com.evretec.coughing.sounds;

/**
 * Holds the task that makes the time text blink.
 */
public class BlinkScheduler {

    final Runnable task;

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }
}
