// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves.
// It is the phone's speaker: it keeps the playing state and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    /**
     * The state stays playing until stop is called, whereas Nokia's Sound stops by itself when
     * playback ends.
     */
    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
