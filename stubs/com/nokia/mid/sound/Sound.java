/*
 * Stand-in for the Nokia sound API (com.nokia.mid.sound.Sound), which no registry serves. It holds
 * only what Game calls and plays the sound's bytes through a MIDP 2 media Player (this program's
 * songs are MIDI).
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private Player player;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Plays the sound loop times, or without end for 0. */
    public void play(int loop) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.setLoopCount(loop > 0 ? loop : -1);
            applyGain();
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Gain 0..255, mapped onto the player's volume 0..100. */
    public void setGain(int gain) {
        this.gain = gain;
        applyGain();
    }

    private void applyGain() {
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(gain * 100 / 255);
            }
        }
    }
}
