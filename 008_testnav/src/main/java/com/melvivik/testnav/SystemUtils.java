package com.melvivik.testnav;

/**
 * Checks on the system around the application.
 */
public class SystemUtils
{
    /**
     * Audio can be controlled when pactl runs and reaches a sound server.
     *
     * @return true if "pactl info" answers without an error
     */
    public static boolean isAudioAvailable()
    {
        return new Bootstrap().execute("pactl info").getError().trim().isEmpty();
    }
}
