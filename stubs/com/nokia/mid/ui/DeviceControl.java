/*
 * Stand-in for DeviceControl of the Nokia UI API, the phone maker's device API, which no package
 * registry serves. It stands for the phone's vibrator and lights: each call prints one line naming
 * itself and its values, so a run shows what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra " + freq + " " + duration);
    }

    public static void flashLights(long duration) {
        System.out.println("DeviceControl.flashLights " + duration);
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }
}
