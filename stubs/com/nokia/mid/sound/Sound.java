package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound, which no registry serves. It stands for the phone's speaker, a
 * device, so it takes the tone data and plays nothing.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
