/*
 * Switches off and restores mouse-button behaviour for the X pointer map and the GNOME
 * window-manager mouse modifier, using xmodmap and gsettings run through a shell.
 * disableMouseModifiers remaps the pointer buttons and clears the modifier; restoreMouseModifiers
 * puts back the default pointer map and resets only that one gsettings key. Both go through
 * executeCommand, which logs command errors and rethrows failures to launch the shell.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinuxMouseWrapper
{
    /**
     * Entries from this class are logged under the FocusListener logger name, not under
     * LinuxMouseWrapper.
     */
    private static final Logger log = LoggerFactory.getLogger(FocusListener.class);

    /*
     * Disables Mouse Modifiers
     * For Gnome only
     */
    public final void disableMouseModifiers()
    {
        // Physical buttons 1 and 2 keep their logical numbers while the third is mapped to logical
        // button 99.
        executeCommand("/usr/bin/xmodmap -e \"pointer = 1 2 99\"");
        executeCommand("/usr/bin/gsettings set org.gnome.desktop.wm.preferences mouse-button-modifier ''");
    }

    /*
     * Resets the Mouse Modifier settings to their default values
     */
    public final void restoreMouseModifiers()
    {
        // pointer = default undoes the button mapping written by disableMouseModifiers.
        executeCommand("/usr/bin/xmodmap -e \"pointer = default\"");
        // Resets only mouse-button-modifier in wm.preferences.
        executeCommand("/usr/bin/gsettings reset org.gnome.desktop.wm.preferences mouse-button-modifier");
    }

    /**
     * Standard error is read fully and, if non-empty after trimming, logged as a warning without
     * stopping the caller; standard output is read only under debug logging; any throwable is
     * rethrown unchanged.
     */
    private void executeCommand(String command)
    {
        try
        {
            if (AppContext.getInstance().isDebugEnabled())
            {
                log.debug("method=LinuxMouseWrapper.executeCommand, msg=\"Executing command.\", command=\"{}\"", command);
            }

            Process process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", command});
            String errorOutput = readString(process.getErrorStream());

            if (errorOutput.length() > 0)
            {
                log.warn("method=LinuxMouseWrapper.executeCommand, msg=\"Error returned from command.\", command=\"{}\", " +
                        "output=\"{}\"", command, errorOutput);
            }
            else
            {
                if (AppContext.getInstance().isDebugEnabled())
                {
                    String output = readString(process.getInputStream());
                    log.debug("method=LinuxMouseWrapper.executeCommand, msg=\"Command executed successfully.\", " +
                            "command=\"{}\", output=\"{}\"", command, output);
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Byte-by-byte read cast to chars; on an IOException the text read so far is returned,
     * trimmed.
     */
    private static String readString(InputStream input)
    {
        int value;
        StringBuilder output = new StringBuilder();

        try
        {
            while ((value = input.read()) != -1)
            {
                output.append((char)value);
            }
        }
        catch (IOException e)
        {
            log.error("method=LinuxMouseWrapper.readString, msg=\"Error reading input stream.\"", e);
        }

        return output.toString().trim();
    }

    /*
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
