package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for disabling necessary mouse shortcuts on Linux
 * machines.
 */
public class LinuxMouseWrapper {
    private static final Logger logger = LoggerFactory.getLogger(LinuxMouseWrapper.class);

    /**
     * Default constructor.
     */
    public LinuxMouseWrapper() {

    }

    /**
     * Disables the mouse modifier key using xmodmap, gconftool-2 and gsettings commands.
     */
    public final void disableMouseModifier() {
        // disables gnome 2
        runCommand("xmodmap -e \"pointer = 1 2 99\"");
        // Setting the modifier to Super moves window dragging away from the default modifier.
        runCommand("gconftool-2 --set /apps/metacity/general/mouse_button_modifier --type string '<Super>'");        
        
        
        //disable gnome 3
        runCommand("gsettings set org.gnome.desktop.wm.preferences mouse-button-modifier \"['disabled']\" ");
        
    }

    /**
     * Restores any settings that have been modified as part of disableMouseModifer
     */
    public final void restoreMouseSettings() {        
        
        runCommand("xmodmap -e \"pointer = default\""); //reenabling
        
        runCommand("gconftool-2 --unset /apps/metacity/general/mouse_button_modifier");
        
        //gnome 3
        runCommand("gsettings reset org.gnome.desktop.wm.preferences mouse-button-modifier");
        
        
    }
    
    /**
     * A common method to run system commands.
     * @param command string containing the sequence of commands to be executed
     * @return returns the result of the command execution.
     */
    private String runCommand(String command) {
        String responseString = "";
        Process process;
        logger.info("Command " + command);
        try {
            process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command});
            // stderr is read first; any text there replaces the stdout with an "ERROR" string.
            String errorMessage = getOutputFromInputStream(process.getErrorStream());
            if (errorMessage.trim().length() > 0) {
                responseString = "ERROR" + errorMessage;
                logger.info(responseString);
            } else {
                responseString = getOutputFromInputStream(process.getInputStream());
                logger.info("SUCCESS " + responseString);
            }
        } catch (IOException ex) {
            // Only failures to start the process are caught; the caller gets "NO EXECUTION" rather
            // than an exception.
            responseString = "NO EXECUTION";
            logger.error("IOException in executeRunTimeCommand in LinuxMouseWrapper : {}", ex.getMessage());
        }
        return responseString;
    }

    /**
     * Reads the output stream returned from the execution of a system command.
     * @param is input stream returned as result by {@code java.lang.Runtime.exec} 
     * @return returns string representation of the an input stream parameter
     */
    private static String getOutputFromInputStream(InputStream is) {

        String result = "";
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int i = 0;
            while ((i = is.read(buff)) >= 0) {
                out.write(buff, 0, i);
            }
            // Bytes are decoded with the platform default charset.
            result = new String(out.toByteArray());
            out = null;
            buff = null;
        } catch (IOException ex) {
            logger.error("IOException in getOutput in LinuxMouseWrapper : {}", ex.getMessage());
        }
        return result;
    }
}
