// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
// vibra motor, so starting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
