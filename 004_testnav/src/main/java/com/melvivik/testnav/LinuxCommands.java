/*
 * Verifies that a fixed set of executable paths exists on disk. A static list of path wrappers is
 * filled once when the class loads. checkRequiredCommands walks that list in insertion order and
 * returns false on the first absent path or on any exception, and true otherwise.
 */
package com.melvivik.testnav;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the Linux commands TestNav relies on are installed
 */
public class LinuxCommands {
    private static final Logger log = LoggerFactory.getLogger(LinuxCommands.class);
    /**
     * Filled only by the static block below and not changed afterwards; every call checks the same
     * nine paths.
     */
    private static final List<Command> commands = new ArrayList<Command>();
    
    // Commands that must be present on the system
    static {
    	commands.add(new Command("/bin/uname"));
    	commands.add(new Command("/usr/bin/gconftool-2"));
    	commands.add(new Command("/usr/bin/gsettings"));
    	commands.add(new Command("/usr/bin/dconf"));
    	commands.add(new Command("/usr/bin/setsid"));  
    	commands.add(new Command("/usr/bin/xprop"));
    	commands.add(new Command("/usr/bin/awk"));
    	commands.add(new Command("/usr/bin/xmodmap"));
    	commands.add(new Command("/usr/bin/dbus-monitor"));
    }
    
    /**
     * Stops at the first missing path, so only that one is logged even if later ones are also
     * absent; for example, if the second and fifth paths are missing, only the second is reported.
     */
    public static boolean checkRequiredCommands() {
    	boolean status = true;
    	try {    		
    		for (Command command : commands) {    			
	    		// Only existence is tested, not whether the file can be executed.
	    		if (!(new File(command.getCommand())).exists()) { 
	    			log.error("Required command {} not found on system", command.getCommand());
	    			status = false;
	    			break;
	    		} else {
	    			// Per-path confirmation is logged only in debug mode.
	    			if(AppContext.getInstance().isDebugMode()) {
	    				log.debug("Validated command " + command.getCommand());
	    			}
	    		}
    		}
    	} catch (Exception e) {
    		// Any exception, from the file check or from AppContext, turns the result into false
    		// instead of leaving the method.
    		log.error("Exception while execution Linux OS command : {}", e.getMessage());
    		status = false;
    	}
    	
    	return status;
    }
    
    /**
     * Holds one path, fixed by the constructor.
     */
    static final class Command {
    	private String command;
    	
    	public Command(String command) {
    		this.command = command;
    	}
    	public final String getCommand() {
			return command;
		}
    }
}
