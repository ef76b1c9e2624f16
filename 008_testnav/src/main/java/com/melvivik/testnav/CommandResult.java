package com.melvivik.testnav;

/**
 * What an external command run by {@link Bootstrap} wrote to its output and error streams.
 */
public final class CommandResult
{
    private final String output;
    private final String error;

    CommandResult(String output, String error)
    {
        this.output = output;
        this.error = error;
    }

    public final String getOutput()
    {
        return output;
    }

    public final String getError()
    {
        return error;
    }
}
