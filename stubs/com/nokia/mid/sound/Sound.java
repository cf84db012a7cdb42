/*
 * Stand-in for Sound of the Nokia UI API, the phone maker's device API, which no package registry
 * serves. It stands for the phone's buzzer: play and stop print one line naming the call and the
 * tone's byte count, so a run shows what the phone would do.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final int size;

    public Sound(byte[] data, int type) {
        size = data.length;
    }

    public void play(int loop) {
        System.out.println("Sound.play " + size + " bytes " + loop);
    }

    public void stop() {
        System.out.println("Sound.stop " + size + " bytes");
    }
}
