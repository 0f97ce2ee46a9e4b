/*
 * Stand-in for the Nokia device API (com.nokia.mid.ui.DeviceControl), which no registry serves: a
 * device, not rebuilt. It holds only what Game calls; the host has no vibrator to start.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    /** The host has no vibrator: the request is taken and nothing vibrates. */
    public static void startVibra(int frequency, long duration) {
    }
}
