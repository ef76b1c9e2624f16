package com.melvivik.testnav.model;

/**
 * The volume level and mute state of the default audio output.
 */
public class AudioState
{
    private Integer level;
    private Boolean mute;

    public final Integer getLevel()
    {
        return level;
    }

    public final void setLevel(Integer level)
    {
        this.level = level;
    }

    public final Boolean getMute()
    {
        return mute;
    }

    public final void setMute(Boolean mute)
    {
        this.mute = mute;
    }
}
