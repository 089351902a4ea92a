package com.samsung.util;

/**
 * Stand-in for a handset's clip player (com.samsung.util.AudioClip), which no registry serves.
 * It keeps the clip it is given and whether it is playing; it makes no sound.
 */
public class AudioClip
{
    private final int type;
    private final byte[] data;
    private boolean playing;
    private int loops;
    private int volume;

    public AudioClip(int type, byte[] data, int offset, int length)
    {
        this.type = type;
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loops, int volume)
    {
        this.loops = loops;
        this.volume = volume;
        this.playing = true;
    }

    public void stop()
    {
        this.playing = false;
    }

    public boolean isPlaying()
    {
        return this.playing;
    }
}
