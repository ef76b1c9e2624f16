/*
 * Provides the Linux, GNOME-only lock-down hooks for the controller. lockDesktop confirms that a
 * gnome-shell or gnome-session process is running and that the required commands exist. It then
 * has the keyboard and mouse wrappers clear shortcuts, starts the focus monitor and empties the
 * clipboard. unlockDesktop undoes these steps, each in its own try block so one failure does not
 * skip the rest. Volume and mute are read and written through pactl, and enableAssessmentLock
 * starts a once-per-second polling thread that reports changes to the controller; several other
 * interface methods return fixed values or do nothing here.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.BlocklistStatus;
import com.melvivik.testnav.natives.NativeConfig;
import com.melvivik.testnav.natives.NativeProvider;
import com.melvivik.testnav.natives.NativeWindowInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxProvider implements NativeProvider {

    private static final Logger logger = LoggerFactory.getLogger(LinuxProvider.class);

    private final Runtime runtime;
	private final javax.inject.Provider provider;
	private final PageHelper commandRunner;
    /**
     * Created at most once, by enableAssessmentLock, whose null check prevents a second polling
     * thread from starting.
     */
    private Thread volumeThread = null;
    /**
     * Loop condition of the polling thread; set true just before that thread is created.
     */
    private Boolean volumeMonitoring = false;
	
    private final LinuxKeyboardWrapper keyboardWrapper;
    private final LinuxMouseWrapper mouseWrapper;
    private final FocusMonitor focusWatcher;
    private final CommandChecker commandChecker;

	/**
	 * The wrappers and the command checker are built here rather than injected, and the focus
	 * monitor receives this provider so it can call back into it.
	 */
	@Inject
	LinuxProvider(final Runtime runtime, final javax.inject.Provider provider, final PageHelper commandRunner) {
	    this.keyboardWrapper = new LinuxKeyboardWrapper();
        this.mouseWrapper = new LinuxMouseWrapper();
        this.focusWatcher = new FocusMonitor(this);
        this.commandChecker = new CommandChecker();
	    this.runtime = runtime;
	    this.provider = provider;
	    this.commandRunner = commandRunner;
	}

	@Override
	public final int lockDesktop(final NativeConfig nativeConfig) {
		try {
        	// If process listing fails, getRunningProcessNames returns null; iterating over it
        	// then throws, and the catch below turns that into a RuntimeException.
        	String[] osProcessNames = getRunningProcessNames();
            String[] names = {"gnome-shell", "gnome-session"};
            boolean gnomeRunning = false;
            for (String name : osProcessNames) {
                if (name.equalsIgnoreCase(names[0]) || name.equalsIgnoreCase(names[1])) {
                    gnomeRunning = true;
                    break;
                }
            }
        	if (!gnomeRunning) {
        		throw new ApplicationException(3167, "GNOME desktop environment is not active");
        	}
            // Required commands are checked before any setting is changed, so a missing tool
            // leaves the desktop as it was.
            if (commandChecker.checkCommandsExist()) {		
				// Turn off any hot keys we're allowed to
	            keyboardWrapper.disableSecurity();
                mouseWrapper.disableSecurity();

				// Now turn on the focus listener
				focusWatcher.startMonitoring();

				// Clear the clipboard
				clearClipboard2();
	
			} else {
				throw new RuntimeException("Missing required system command(s)");
			}
		} catch (Exception e) {
		    logger.error("Exception in lock in LinuxProvider : {}",e.getMessage());
			throw new RuntimeException(e);
		}

		return 0;
	}

	@Override
	public final int unlockDesktop() {
	    // Restore the mouse settings changed at startup
	    try {
	        mouseWrapper.enableSecurity();
        } catch (Exception e) {
	        logger.error("Exception in unlock (mu.disableSecurity()) in LinuxProvider : {}", e.getMessage());
        }
	    // Restore any hot keys we disabled at startup
		try {
	        keyboardWrapper.enableSecurity();
	    } catch (Exception e) {
	        logger.error("Exception in unlock (kw.disableSecurity()) in LinuxProvider : {}", e.getMessage());
	    }
		// Turn off the focus listener
		try {
	    	focusWatcher.stopMonitoring();
		} catch (Exception e) {
	        logger.error("Exception in unlock (focusListener.disableSecurity()) in LinuxProvider : {}", e.getMessage());
		}
		// Clear the clipboard on the way out
		try {
			clearClipboard2();
		} catch (Exception e) {
			logger.error("Exception in unlock (clearClipboard()) in LinuxProvider : {}", e.getMessage());
		}
		return 0;
	}

	@Override
	public final void setWindowName(String windowTitle) {
		// NO OP on Linux
	}

	@Override
	public final String getWindowTitle() {
		// NO OP on Linux
		return null;
	}

	/**
	 * Replaces the clipboard contents with an empty string; passing a null owner means no
	 * lost-ownership callback is registered.
	 */
	private static void clearClipboard2() {
		StringSelection sel = new StringSelection("");
		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		c.setContents(sel, null);
	}
	
	/**
	 * Pass the name of the window or event that is of interest to the controller
	 * @param nm - String name
	 */
	public static void logMessage(String nm) {
		TestNavController.getInstance().navigate(nm);
	}	

	@Override
	public final String[] getRunningProcessNames() {
        try {
            CommandResult psResult = commandRunner.runCommand("top -b -c -n 1 -w 512");
            String[] psPieces = psResult.getStdout().split("\n");
            int position = 0;
            int firstProcessPosition = 0;
            for (String piece : psPieces) {
                if (piece.trim().length() == 0) {
                    // the column header follows the first blank line, the processes follow the header
                    firstProcessPosition = position + 2;
                    break;
                }
                position++;
            }
            String pidColumn = psPieces[firstProcessPosition - 1];
            // Column offset of the COMMAND heading. Every process row is cut from this offset, and
            // rows too short to reach it are skipped.
            int commandPosition = pidColumn.indexOf("COMMAND");

            Set<String> processNames = new HashSet<>();

            String psLine;
            position = firstProcessPosition;
            while (position < psPieces.length) {
                psLine = psPieces[position];
                if (commandPosition < psLine.length()) {
                    psLine = psLine.substring(commandPosition);
                    // Only the first whitespace-separated token counts. For example,
                    // "/usr/bin/gnome-shell --mode" gives "gnome-shell"; the set drops repeats.
                    String[] pieces = psLine.split("\\s");
                    String path = pieces[0];
                    String processName;
                    if (path.startsWith("/")) {
                        String[] packageParts = path.split("/");
                        processName = (packageParts[(packageParts.length - 1)]);
                    } else {
                        processName = path;
                    }
                    processNames.add(processName);
                }
                position++;
            }
            return processNames.toArray(String[]::new);
        } catch (Exception e) {
            logger.error("msg=\"An error occurred while getting Linux process names.\"", e);
        }
        return null;
	}
	
	@Override
	public final void setFocusLock(boolean flag) {

    }
    
	@Override
	public final void resetFocusHandler(String lockString) {
		// If there is no name, we can't use it.
		String fw = focusWatcher.getFocusedWindow();
		if (fw.equals("NULL")) {
			
		} else {
			logMessage(fw);
		}
	}

	@Override
	public final String getOsBuildVersion() {
		return null;
	}
    
	@Override
	public final NativeWindowInfo[] getNativeWindows() {
	    return null;
	}
	
    @Override
    public final boolean isRoamingEnabled() {
        return false;
    }

    @Override
    public final boolean isHistoryEnabled() {
        return false;
    }

	@Override
	public final boolean isCloudClipboardSupported() {
		return false;
	}

	@Override
	public final BlocklistStatus queryDesktopState(final Integer volumeValue, final Boolean mute) {
		if (isLockSupported()) {
			if (volumeValue != null) {
		        String[] cmd = new String[4];
		        cmd[0] = "pactl";
		        cmd[1] = "set-sink-volume"; 
		        cmd[2] = "@DEFAULT_SINK@";
		        cmd[3] = volumeValue + "%";
		        try {
                    Process p = runtime.exec(cmd);
		            p.exitValue();
		        } catch (Exception oops) {
		        }
			}		
			if (mute != null) {
			    String flag;
			    if (mute) {
			        flag = "1";
			    } else {
			        flag = "0";
			    }
		        String[] cmd = new String[4];
		        cmd[0] = "pactl";
		        cmd[1] = "set-sink-mute"; 
		        cmd[2] = "@DEFAULT_SINK@";
		        cmd[3] = flag;
		        try {
                    Process p = runtime.exec(cmd);
		            p.exitValue();
		        } catch (Exception oops) {
		        }
			}
		}
		return getDesktopState();		
	}
	    
    @Override
    public final BlocklistStatus getDesktopState() {
    	BlocklistStatus mtp = new BlocklistStatus();
    	if (isLockSupported()) {
	        try {
			    String[] cmd = new String[3];
			    cmd[0] = "/bin/sh";
			    cmd[1] = "-c";
			    cmd[2] = "LC_ALL=C pactl info | sed -En 's/Default Sink: (.*)/\\1/p'";
		        Process p = runtime.exec(cmd);
		        String sink = IOUtils.toString(p.getInputStream(), Charset.defaultCharset()).trim();

			    cmd = new String[5];
			    cmd[0] = "env";
			    cmd[1] = "LC_ALL=C";
			    cmd[2] = "pactl";
			    cmd[3] = "list";
			    cmd[4] = "sinks";
		        p = runtime.exec(cmd);
		        String flags = IOUtils.toString(p.getInputStream(), Charset.defaultCharset());
		        
		        List<String> lines = new ArrayList<String>();
		        flags.lines().forEach(consumerLine -> {
		        	lines.add(consumerLine);
		        });
				boolean muteFlagFound = false;
				boolean volumeFlagFound = false;
				boolean sinkFound = false;
		        Boolean muted = null;
		        Integer volume = null;
		        for (String ln : lines) {
		        	ln = ln.trim();
		        	if (!sinkFound && ln.equals("Name: " + sink)) {
		        		sinkFound = true;
		        	} else {
		        		if (sinkFound) {
			        		// Only "yes" or "no" set a value; any other text leaves muted null.
			        		if (!muteFlagFound && ln.startsWith("Mute:")) {
			        			muteFlagFound = true;
								int valuePos = ln.indexOf("Mute:") + 5;
								String mv = ln.substring(valuePos);
								mv = mv.trim().toLowerCase();
								if (mv.equals("no")) {
			        				muted = false;
								} else if (mv.equals("yes")) {
									muted = true;
								}
			        		}
			        		// Reads the first channel's percentage, taken between the first two
			        		// slashes. For "Volume: front-left: 26214 /  40% / -23.88 dB" the text
			        		// is "  40% ", which trims to "40%" and parses to 40.
			        		if (!volumeFlagFound && ln.startsWith("Volume:")) {
			        			volumeFlagFound = true;
								int valuePos1 = ln.indexOf("/") + 1;
								int valuePos2 = ln.indexOf("/", valuePos1);
								String mv1 = ln.substring(valuePos1, valuePos2);
								mv1 = mv1.trim();
								int intPos = mv1.indexOf("%");
								String mv2 = mv1.substring(0, intPos);
								volume = Integer.parseInt(mv2);
			        		}
			        		
			        		// Stops once both values are found; otherwise the scan runs to the end
			        		// of the output, and a missing field stays null.
			        		if (muteFlagFound && volumeFlagFound && sinkFound) {
			        			break;
			        		}
		        		}
		        	}
		        }
		        mtp.setMuted(muted);
		        mtp.setVolume(volume);
		    } catch (Exception oops) {
		    	logger.error("Error getting volume", oops);
		    }
    	}		
    	return mtp;
    }

	@Override
	public final boolean isLockSupported() {
		// Lock support depends only on pactl being present.
		return commandChecker.isPactlAvailable();
	}

	@Override
	public final void enableAssessmentLock() {
		if (isLockSupported()) {
			if (volumeThread == null) {
				volumeMonitoring = true;
				volumeThread = new Thread(new Runnable() {
					@Override
					public final void run() {
				        Integer volume = null;
				        Boolean muted = null;
						while(volumeMonitoring) {
							BlocklistStatus mtp = getDesktopState();
							Integer nowVolume = mtp.getVolume();
							Boolean nowMuted = mtp.isMuted();
							if (volume == null) {
								volume = nowVolume;
							}
							if (muted == null) {
								muted = nowMuted;
							}
							if (nowVolume != null && nowMuted != null
									&& (!muted.equals(nowMuted) || !volume.equals(nowVolume))) {
								muted = mtp.isMuted();
								volume = mtp.getVolume();
			                	TestNavController.getInstance().setLockMode(mtp.getVolume(), mtp.isMuted());
							}
							try {
							    // A one-second pause between pactl queries sets how quickly a
							    // change is noticed; an interrupt only shortens that pause.
							    Thread.sleep(1000);
							} catch (InterruptedException ignored) {}
						}
					}					
				});
				volumeThread.start();
			}		
		}
	}	
	
	@Override
	public final void disableAssessmentLock() {
	}

	@Override
	public final void setAssessmentMode(boolean isEnabled) {
	}

	@Override
	public final boolean isTextSuggestionsEnabled() {
		return false;
	}

	@Override
	public final void setTextSuggestionsEnabled(final boolean enabled) {
		// Always throws, whatever the flag.
		throw new IllegalStateException("Changing the Windows text suggestions setting is not supported in this app type.");
	}

	@Override
	public final boolean isFullScreen() throws ApplicationException {
		// Always throws; fullscreen state cannot be queried through this provider.
		throw new ApplicationException(1111, "Unable to check if app is fullscreen - method not implemented on this platform.");
	}

}
