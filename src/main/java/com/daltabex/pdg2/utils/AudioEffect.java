/*
 * One rolled instance of a sound effect, with handle -1 until a native system plays it and neutral
 * defaults.
 */
package com.daltabex.pdg2.utils;

public class AudioEffect {
    public final String effectName;
    public int handle;
    public float volume;
    public float pitch;
    public float pan;
    public float delay;

    public AudioEffect(String name) {
        handle = -1;
        volume = 1;
        pitch = 1;
        pan = 0;
        delay = 0;
        this.effectName = name;
    }


}
