// Stand-in for the Nokia UI API's Sound, which no registry serves. There is no sound hardware
// behind it: it keeps the tune, its type and whether it plays, and makes no noise.
package com.nokia.mid.sound;

public class Sound {

    byte[] data;
    int type;
    int loops;
    boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        this.playing = false;
    }

    public void play(int loops) {
        this.loops = loops;
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }
}
