/*
 * Checks that a fixed set of executables exist, by walking a static list filled once in the class
 * initializer and testing each absolute path with File.exists(). checkCommands stops at the first
 * missing path and returns false. Any exception thrown during the walk, including one from the
 * AppContext debug lookup, also yields false.
 */
package com.melvivik.testnav;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandChecker {
  private static final Logger logger = LoggerFactory.getLogger(CommandChecker.class);

  /**
   * Raw list of Command objects. Order matters only in that the earliest missing path is the one
   * reported.
   */
  private static final List commands = new ArrayList();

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
   * Check if the required OS commands exist on this system.
   * The first missing command is logged. 
   * 
   * @return true if all the OS commands exist, otherwise false.
   */
  public static boolean checkCommands() {
    boolean success=true;

    try {
      for (Iterator it = commands.iterator(); it.hasNext(); ) {
        Command command = (Command) it.next();
        File file=new File(command.getPath());
        if (!file.exists()) {
          logger.error("Required command {} not found on system", command.getPath());
          success=false;
          break;
        }
        // AppContext.getInstance() is consulted on every command found, so a failure there drops
        // into the catch below and fails the whole check.
        if(AppContext.getInstance().isDebugMode()){
          logger.debug("Validated command "+command.getPath());
        }
      }
    } catch (Exception e) {
      logger.error("Exception while execution Linux OS command : {}", e.getMessage());
      success=false;
    }

    return success;
  }

  /**
   * Holds one absolute path string and exposes it through getPath.
   */
  static final class Command {
    private String path;

    public Command(String binPath) {
      this.path=binPath;
    }

    public final String getPath() {
      return this.path;
    }
  }
}
